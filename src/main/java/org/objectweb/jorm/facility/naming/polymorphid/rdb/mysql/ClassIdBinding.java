/*
 * Persists one ClassId record in the jf_ClassId table over JDBC, linking the record's encoded name
 * (column CN) to its numeric class id (column CID). A binding holds a status, its owning
 * ClassIdMapping and a PName. Before doing any work, write, read and exist ask PStateGraph for the
 * next status and refuse the call when that next status is 5. write picks a DELETE, INSERT or
 * UPDATE helper from the current status, and read loads CID into either a typed ClassIdAccessor or
 * a generic PAccessorGen. Naming calls (bind, unbind, export, unexport) go to the mapping's
 * PBinder, so the mapping must be set, through the constructor or init, before they are used.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.mysql;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.objectweb.jorm.api.PAccessor;
import org.objectweb.jorm.api.PAccessorGen;
import org.objectweb.jorm.api.PBindingCtrl;
import org.objectweb.jorm.api.PClassMapping;
import org.objectweb.jorm.api.PException;
import org.objectweb.jorm.api.PExceptionIO;
import org.objectweb.jorm.api.PExceptionNoDSI;
import org.objectweb.jorm.api.PExceptionProtocol;
import org.objectweb.jorm.api.PStateGraph;
import org.objectweb.jorm.facility.naming.polymorphid.ClassIdAccessor;
import org.objectweb.jorm.mapper.rdb.lib.RdbConnectionWrapper;
import org.objectweb.jorm.naming.api.PName;
import org.objectweb.medor.api.MedorException;
import org.objectweb.medor.eval.prefetch.api.PrefetchCache;
import org.objectweb.medor.tuple.api.Tuple;
import org.objectweb.util.monolog.api.BasicLevel;

public class ClassIdBinding implements PBindingCtrl {

  /**
   * Lifecycle state passed to PStateGraph.nextStatePBinding. init sets it to 4, write maps 1, 2
   * and 3 to update, delete and insert, and setStatus overwrites it directly.
   */
  protected transient byte status;
  /**
   * Public, and this class reads it directly for its logger and binder. An argument to the
   * constructor or init that is not a ClassIdMapping fails with ClassCastException.
   */
  public transient ClassIdMapping pClassMapping;
  /**
   * Its encodeString() value is the CN key in every WHERE clause and INSERT, so read, exist and
   * write need a name set first; init clears it to null.
   */
  protected transient PName pname;

  public ClassIdBinding() {
    super();
  }

  public ClassIdBinding(PClassMapping pcm) {
    pClassMapping = (ClassIdMapping) pcm;
  }

  /**
   * Allow to initialize the binder.
   */
  public void init(PClassMapping pcm) throws PException {
    pClassMapping = (ClassIdMapping) pcm;
    // Resets the lifecycle, so a binding made by ClassIdMapping.createPBinding starts in status 4
    // with no name, whatever it held before.
    status = 4;
    pname = null;
  }

  /**
   * Write the DSI with values of the accessor's associated object.
   */
  public void write(Object conn, PAccessor pa) throws PException {
    ClassIdAccessor paccessor = null;
    PAccessorGen paccessorGen = null;

    if (pa == null) {
      throw new PExceptionProtocol("Accessor must not be null");
    }
    // The typed accessor is tried first and a generic one is accepted instead. Exactly one of the
    // two locals ends up non-null, and the SQL helpers rely on this when they choose how to read
    // CID.
    if (pa instanceof ClassIdAccessor) {
      paccessor = (ClassIdAccessor) pa;
    } else {
      if (pa instanceof PAccessorGen) {
        paccessorGen = (PAccessorGen) pa;
      } else {
        throw new PExceptionProtocol("Wrong type of accessor: " + pa);
      }
    }

    // The transition is computed before any SQL, so an illegal write fails without touching the
    // database. status changes only at the end, so a failed statement leaves the binding in its
    // old state.
    byte nextState = PStateGraph.nextStatePBinding(status, (byte) 7);

    if (nextState == 5) {
      throw new PExceptionProtocol("Unauthorized WRITE operation, status=" + status);
    }

    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    try {
      // Only statuses 2, 3 and 1 produce SQL. Any other allowed status runs no statement but still
      // moves to nextState.
      if (status == 2) {
        if ((pClassMapping != null) && (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)))
          pClassMapping.logger.log(BasicLevel.DEBUG, "Remove");
        String sqlquery = deletejf_ClassIdTable(connection, conn, paccessorGen, paccessor);
        // A non-null result means the statement did not change exactly one row. For example, an
        // UPDATE whose CN matches no row returns its SQL text, which is put in the exception
        // rather than ignored.
        if (sqlquery != null) {
          throw new PExceptionIO("Risk to loose modifications to class [ClassId]: "
              + "problematic SQL query -> {" + sqlquery + "}");
        }
      } else if (status == 3) {
        if ((pClassMapping != null) && (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)))
          pClassMapping.logger.log(BasicLevel.DEBUG, "Insert");
        String sqlquery = insertjf_ClassIdTable(connection, conn, paccessorGen, paccessor);
        if (sqlquery != null) {
          throw new PExceptionIO("Risk to loose modifications to class [ClassId]: "
              + "problematic SQL query -> {" + sqlquery + "}");
        }
      } else if (status == 1) {
        if ((pClassMapping != null) && (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)))
          pClassMapping.logger.log(BasicLevel.DEBUG, "Update");
        String sqlquery = updatejf_ClassIdTable(connection, conn, paccessorGen, paccessor);
        if (sqlquery != null) {
          throw new PExceptionIO("Risk to loose modifications to class [ClassId]: "
              + "problematic SQL query -> {" + sqlquery + "}");
        }
      }
    } catch (SQLException se) {
      // JDBC and stream failures are both wrapped as PExceptionIO, and the status assignment below
      // is skipped, so status stays unchanged.
      throw new PExceptionIO(se, "SQL problem while writing the DSI.");
    } catch (IOException ioe) {
      throw new PExceptionIO(ioe, "Stream IO problem while writing the DSI.");
    }
    status = nextState;
  }

  /**
   * Read the DSI corresponding to the name of the object associated to the binder.
   */
  public void read(Object conn, PAccessor pa) throws PException {
    if ((pClassMapping != null) && (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)))
      pClassMapping.logger.log(BasicLevel.DEBUG, "Read");

    ClassIdAccessor paccessor = null;
    PAccessorGen paccessorGen = null;

    if (pa == null) {
      throw new PExceptionProtocol("Accessor must not be null");
    }
    if (pa instanceof ClassIdAccessor) {
      paccessor = (ClassIdAccessor) pa;
    } else {
      if (pa instanceof PAccessorGen) {
        paccessorGen = (PAccessorGen) pa;
      } else {
        throw new PExceptionProtocol("Wrong type of accessor: " + pa);
      }
    }

    byte nextState = PStateGraph.nextStatePBinding(status, (byte) 6);

    if (nextState == 5) {
      throw new PExceptionProtocol("Unauthorized READ operation, status=" + status);
    }

    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    // Holds the first failure so the finally block can close the result set and statement before
    // rethrowing it. A close error is reported only when nothing failed earlier.
    RuntimeException e = null;
    try {
      pstmt = connection.prepareStatement("SELECT jf_ClassId.CID, jf_ClassId.CN "
          + "FROM jf_ClassId WHERE jf_ClassId.CN = ?");
      // The lookup key is the encoded PName string. Only the first matching row is used, with CID
      // read from column 1.
      pstmt.setString(1, pname.encodeString());
      resultSet = pstmt.executeQuery();
      // A missing row is raised as PExceptionNoDSI, and the PException catch keeps it as is
      // instead of wrapping it as an I/O problem.
      if (!resultSet.next()) {
        throw new PExceptionNoDSI("No entry matching with the following" + " identifier: "
            + pname);
      }
      if (paccessor != null) {
        paccessor.paSetClassId(resultSet.getLong(1));
      } else {
        if (paccessorGen != null) {
          paccessorGen.paSetLongField(
              ClassIdMapping.classId_NAME, resultSet.getLong(1));
        }
      }
    } catch (PException pe) {
      e = pe;
    } catch (Exception pe) {
      // Any other exception, including runtime ones from an accessor, is wrapped, so callers only
      // see PException subtypes.
      e = new PExceptionIO(pe, "Problem while reading the DSI.");
    } finally {
      try {
        if (resultSet != null) {
          resultSet.close();
          resultSet = null;
        }
        if (pstmt != null) {
          pstmt.close();
          pstmt = null;
        }
      } catch (SQLException se) {
        if (e == null) {
          e = new PExceptionIO(se, "Problem while closing ResultSet or Statment");
        }
      }
      if (e != null) {
        throw e;
      }
    }
    // Reached only when nothing was thrown, so a missing row or an SQL error leaves status
    // unchanged.
    status = nextState;
  }

  /**
   * Same as read() except that we use the prefetching of Medor.
   */
  public void read(Object conn, PAccessor pa, Object txctx) throws PException {
    // Without a prefetch cache or a transactional context, fall back to read().
    PrefetchCache pc = pClassMapping.getPMapper().getPrefetchCache();
    if ((pc == null) || (txctx == null)) {
      read(conn, pa);
      return;
    }
    try {
      // The cache is keyed by the bound PName, this mapping and the transaction context. A miss
      // falls back to the JDBC read.
      Tuple tuple = pc.getPrefetchTuple(pname, pClassMapping, txctx);
      if (tuple == null) {
        read(conn, pa);
        return;
      }
      // No more call to pc : only one tuple for all fields
      ClassIdAccessor paccessor = null;
      PAccessorGen paccessorGen = null;

      if (pa == null) {
        throw new PExceptionProtocol("Accessor must not be null");
      }
      if (pa instanceof ClassIdAccessor) {
        paccessor = (ClassIdAccessor) pa;
      } else {
        if (pa instanceof PAccessorGen) {
          paccessorGen = (PAccessorGen) pa;
        } else {
          throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        }
      }

      // Unlike the two-argument read, the accessor and state checks here run only after a tuple
      // was found, because every fallback path repeats them inside read.
      byte nextState = PStateGraph.nextStatePBinding(status, (byte) 6);

      if (nextState == 5) {
        throw new PExceptionProtocol("Unauthorized READ operation, status=" + status);
      }

      if (paccessor != null) {
        // Column 1 of the prefetched tuple supplies the class id, the same position CID has in the
        // JDBC query.
        paccessor.paSetClassId(tuple.getLong(1));
      } else {
        if (paccessorGen != null) {
          paccessorGen.paSetLongField(
              ClassIdMapping.classId_NAME, tuple.getLong(1));
        }
      }
      status = nextState;
    } catch (MedorException me) {
      // Medor failures while fetching or reading the tuple are reported as PExceptionProtocol.
      throw new PExceptionProtocol(me, "Problem while trying to prefetch data from Medor");
    }
  }

  /**
   * Return true in the case the DSI corresponding of the identity object exist.
   */
  public boolean exist(Object conn) throws PException {
    if ((pClassMapping != null) && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
      pClassMapping.logger.log(BasicLevel.DEBUG, "Exist");
    byte nextState = PStateGraph.nextStatePBinding(status, (byte) 5);

    if (nextState == 5) {
      throw new PExceptionProtocol("Unauthorized EXIST operation, status=" + status);
    }
    // Unlike read and write, the new status is stored before the query runs, so it stays changed
    // even if the query then fails.
    status = nextState;

    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    PExceptionIO io = null;
    boolean exist = false;
    try {
      pstmt = connection.prepareStatement("SELECT jf_ClassId.CN FROM jf_ClassId "
          + "WHERE jf_ClassId.CN = ?");
      pstmt.setString(1, pname.encodeString());
      rs = pstmt.executeQuery();
      // True when at least one row carries the encoded name. The CN value itself is never read.
      exist = rs.next();
    } catch (SQLException se) {
      io = new PExceptionIO(se, "SQL problem while testing the existence of" + " a DSI.");
      // Because the finally block throws io, this return never completes, and the SQLException
      // reaches the caller wrapped in PExceptionIO.
      return exist;
    } finally {
      try {
        if (rs != null) {
          rs.close();
          rs = null;
        }
        if (pstmt != null) {
          pstmt.close();
          pstmt = null;
        }
      } catch (SQLException se) {
        if (io == null) {
          io = new PExceptionIO(se, "Problem while closing ResultSet or Statment");
        }
      }
      if (io != null) {
        throw io;
      }
    }
    return exist;
  }

  /**
   * Ask for the PName of the object associated to this binder.
   */
  public PName export(Object conn) throws PException {
    if ((pClassMapping != null) && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
      pClassMapping.logger.log(BasicLevel.DEBUG, "Export");

    // The PBinder does the export and receives this binding as its argument.
    return pClassMapping.getPBinder().export(conn, this);
  }

  /**
   * Ask for the PName of the object associated to this binder.
   */
  public PName export(Object conn, Object hints) throws PException {
    if ((pClassMapping != null) && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
      pClassMapping.logger.log(BasicLevel.DEBUG, "Export with hints");

    return pClassMapping.getPBinder().export(conn, this, hints);
  }

  /**
   * Remove the DSI corresponding to the PName of the object associated to the binder.
   */
  public void unexport(Object conn) throws PException {
    if ((pClassMapping != null) && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
      pClassMapping.logger.log(BasicLevel.DEBUG, "Unexport");

    // Passes the current pname, so the binding needs a name before unexport.
    pClassMapping.getPBinder().unexport(conn, pname, this);
  }

  /**
   * Associate a name to the accessor's object.
   */
  public void bind(PName pn) throws PException {
    if ((pClassMapping != null) && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
      pClassMapping.logger.log(BasicLevel.DEBUG, "Bind");
    // When a name is already held, the binder's unbind is called before bind, so a rebind is
    // always an unbind followed by a bind.
    if (pname != null) {
      pClassMapping.getPBinder().unbind(this);
    }
    pClassMapping.getPBinder().bind(pn, this);
  }

  /**
   * Notify the pbinding to forget its relation to a PName and accessor's object.
   */
  public void unbind() throws PException {
    if ((pClassMapping != null) && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
      pClassMapping.logger.log(BasicLevel.DEBUG, "Unbind");

    pClassMapping.getPBinder().unbind(this);
  }

  /**
   * Return the mapping of the accessor's class.
   */
  public PClassMapping getPClassMapping() {
    return pClassMapping;
  }

  /**
   * Return the identifier of the object associated to the binder.
   */
  public PName getPName() {
    return pname;
  }

  /**
   * Get the status of the binder.
   *
   * @return binder status (up to date, deleted, modified, created)
   */
  public byte getStatus() {
    return status;
  }

  /**
   * Associate a name to the binder.
   */
  public void setPName(PName pn) {
    // Stores the name directly, without calling the binder as bind does.
    pname = pn;
  }

  /**
   * Set the status of the binder.
   */
  public void setStatus(byte s) {
    // Bypasses PStateGraph; the value is stored as given.
    status = s;
  }

  /**
   * Returns null when the UPDATE changed exactly one row, otherwise the SQL text for write's error
   * message. JDBC errors propagate after the statement is closed.
   */
  private String updatejf_ClassIdTable(Connection connection, Object conn,
      PAccessorGen paccessorGen,
      ClassIdAccessor paccessor) throws PException, SQLException, IOException {
    String res = null;
    PreparedStatement pstmt = null;
    try {
      // Update class ClassId, table jf_ClassId :
      if (paccessor != null) {
        pstmt = connection.prepareStatement("UPDATE jf_ClassId SET CID = ? WHERE CN = ?");
        res = "UPDATE jf_ClassId SET CID = ? WHERE CN = ?";
        // CID comes from the typed getter, or from the long field named classId_NAME for a generic
        // accessor. pstmt would stay null if neither accessor were set, which write rules out by
        // throwing first.
        pstmt.setLong(1, paccessor.paGetClassId());
      } else {
        if (paccessorGen != null) {
          pstmt = connection.prepareStatement("UPDATE jf_ClassId SET CID = ? WHERE CN = ?");
          res = "UPDATE jf_ClassId SET CID = ? WHERE CN = ?";
          pstmt.setLong(1, paccessorGen.paGetLongField(
              ClassIdMapping.classId_NAME));
        }
      }

      // A null encoded name is bound as an SQL NULL of type VARCHAR; otherwise the string is bound
      // as the CN key.
      if (paccessor != null) {
        Object f = pname.encodeString();
        if (f == null) {
          pstmt.setNull(2, Types.VARCHAR);
        } else {
          pstmt.setString(2, (String) f);
        }
      } else {
        if (paccessorGen != null) {
          Object f = pname.encodeString();
          if (f == null) {
            pstmt.setNull(2, Types.VARCHAR);
          } else {
            pstmt.setString(2, (String) f);
          }
        }
      }
      // The row count decides success. Zero rows or more than one keeps res, so a CN that matches
      // nothing returns the UPDATE text.
      if (pstmt.executeUpdate() == 1) {
        res = null;
      }
    } finally {
      if (pstmt != null) {
        pstmt.close();
        pstmt = null;
      }
    }
    return res;
  }

  /**
   * Same contract as the update helper: null when exactly one row was inserted, the INSERT text
   * otherwise. JDBC errors propagate after the statement is closed.
   */
  private String insertjf_ClassIdTable(Connection connection, Object conn,
      PAccessorGen paccessorGen,
      ClassIdAccessor paccessor) throws PException, SQLException, IOException {

    String res = null;
    PreparedStatement pstmt = null;
    try {

      // Insert class ClassId, table jf_ClassId :
      if (paccessor != null) {
        pstmt = connection.prepareStatement("INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
        res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
        pstmt.setLong(1, paccessor.paGetClassId());
      } else {
        if (paccessorGen != null) {
          pstmt = connection.prepareStatement("INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
          res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
          pstmt.setLong(1, paccessorGen.paGetLongField(
              ClassIdMapping.classId_NAME));
        }
      }

      if (paccessor != null) {
        Object f = pname.encodeString();
        if (f == null) {
          pstmt.setNull(2, Types.VARCHAR);
        } else {
          pstmt.setString(2, (String) f);
        }
      } else {
        if (paccessorGen != null) {
          Object f = pname.encodeString();
          if (f == null) {
            pstmt.setNull(2, Types.VARCHAR);
          } else {
            pstmt.setString(2, (String) f);
          }
        }
      }

      if (pstmt.executeUpdate() == 1) {
        res = null;
      }
    } finally {
      if (pstmt != null) {
        pstmt.close();
        pstmt = null;
      }
    }
    return res;
  }

  /**
   * Deletes by the encoded name alone and returns null only when exactly one row was removed, so
   * deleting an absent record yields the DELETE text.
   */
  private String deletejf_ClassIdTable(Connection connection, Object conn,
      PAccessorGen paccessorGen,
      ClassIdAccessor paccessor) throws PException, SQLException {
    String res = null;
    PreparedStatement pstmt = null;
    try {
      // Delete class ClassId, table jf_ClassId :
      pstmt = connection.prepareStatement("DELETE FROM jf_ClassId WHERE CN = ?");
      res = "DELETE FROM jf_ClassId WHERE CN = ?";
      Object f = pname.encodeString();
      if (f == null) {
        pstmt.setNull(1, Types.VARCHAR);
      } else {
        pstmt.setString(1, (String) f);
      }
      if (pstmt.executeUpdate() == 1) {
        res = null;
      }
    } finally {
      if (pstmt != null) {
        pstmt.close();
        pstmt = null;
      }
    }
    return res;
  }
}
