/*
 * Persists the mapping between a class name and a numeric class id as one row of the jf_ClassId
 * table, with column CN holding the bound PName's encoded string and column CID holding a long.
 * Every data operation first asks PStateGraph.nextStatePBinding whether the current status permits
 * it, runs its SQL on the JDBC connection unwrapped by RdbConnectionWrapper, and stores the new
 * status only afterwards. write dispatches on status to private insert, update and delete helpers,
 * and the read methods fill either a ClassIdAccessor or a generic PAccessorGen. Naming operations
 * (bind, export, unbind) are forwarded to the PBinder held by the owning ClassIdMapping.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.postgres;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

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
   * Current binding state. write uses its value to choose DELETE (2), INSERT (3) or UPDATE (1),
   * and init resets it to 4.
   */
  protected transient byte status;
  public transient ClassIdMapping pClassMapping;
  /**
   * Name whose encodeString() value is the CN key of every query. It must be non-null before read,
   * write or exist are called.
   */
  protected transient PName pname;

  public ClassIdBinding() {
  }

  /**
   * Casts, so any PClassMapping that is not a ClassIdMapping throws ClassCastException. Unlike
   * init, it leaves status at its default 0.
   */
  public ClassIdBinding(PClassMapping pcm) {
    pClassMapping = (ClassIdMapping) pcm;
  }

  /**
   * Called by ClassIdMapping.createPBinding right after construction, so fresh bindings start at
   * status 4 with no name.
   */
  public void init(PClassMapping pcm) throws PException {
    this.pClassMapping = (ClassIdMapping) pcm;
    this.status = 4;
    this.pname = null;
  }

  public void write(Object conn, PAccessor pa) throws PException {
    ClassIdAccessor paccessor = null;
    PAccessorGen paccessorGen = null;

    if (pa == null) {
      throw new PExceptionProtocol("Accessor must not be null");
    }

    // A ClassIdAccessor takes precedence; exactly one of the two local references is non-null
    // after this check, and the helpers branch on which one.
    if (pa instanceof ClassIdAccessor) {
      paccessor = (ClassIdAccessor) pa;
    } else if (pa instanceof PAccessorGen) {
      paccessorGen = (PAccessorGen) pa;
    } else {
      throw new PExceptionProtocol("Wrong type of accessor: " + pa);
    }

    // Operation code 7 is submitted to the state graph; a result of 5 is treated as a refused
    // transition, and nothing is executed.
    byte nextState = PStateGraph.nextStatePBinding(this.status, (byte) 7);
    if (nextState == 5) {
      throw new PExceptionProtocol("Unauthorized WRITE operation, status=" + this.status);
    }

    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    try {
      if (this.status == 2) {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
          pClassMapping.logger.log(BasicLevel.DEBUG, "Remove");
        }
        // Each helper returns null when its statement changed exactly one row and otherwise
        // returns the SQL text. For example, deleting a CN that is absent gives executeUpdate 0,
        // so the DELETE text comes back and becomes this exception.
        String sqlquery = deletejf_ClassIdTable(connection,conn,paccessorGen,paccessor);
        if (sqlquery!=null) {
          throw new PExceptionIO("Risk to loose modifications to class [ClassId]: problematic SQL query -> {"+sqlquery+"}");
        }
      } else if (this.status == 3) {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
          pClassMapping.logger.log(BasicLevel.DEBUG, "Insert");
        }
        String sqlquery = insertjf_ClassIdTable(connection,conn,paccessorGen,paccessor);
        if (sqlquery!=null) {
          throw new PExceptionIO("Risk to loose modifications to class [ClassId]: problematic SQL query -> {"+sqlquery+"}");
        }
      } else if (this.status == 1) {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
          pClassMapping.logger.log(BasicLevel.DEBUG, "Update");
        }
        String sqlquery = updatejf_ClassIdTable(connection,conn,paccessorGen,paccessor);
        if (sqlquery!=null) {
          throw new PExceptionIO("Risk to loose modifications to class [ClassId]: problematic SQL query -> {"+sqlquery+"}");
        }
      }
    } catch (SQLException se) {
      throw new PExceptionIO(se, "SQL problem while writing the DSI.");
    } catch (java.io.IOException ioe) {
        throw new PExceptionIO(ioe, "Stream IO problem while writing the DSI.");
    }
    // Reached only when no exception was thrown, so a failed statement leaves status unchanged. A
    // status other than 1, 2 or 3 runs no SQL but still advances.
    this.status = nextState;
  }

  public void read(Object conn, PAccessor pa) throws PException {
    if (this.pClassMapping != null && this.pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
      this.pClassMapping.logger.log(BasicLevel.DEBUG, "Read");
    }

    ClassIdAccessor paccessor = null;
    PAccessorGen paccessorGen = null;

    if (pa == null) {
      throw new PExceptionProtocol("Accessor must not be null");
    }

    if (pa instanceof ClassIdAccessor) {
      paccessor = (ClassIdAccessor) pa;
    } else if (pa instanceof PAccessorGen) {
      paccessorGen = (PAccessorGen) pa;
    } else {
      throw new PExceptionProtocol("Wrong type of accessor: " + pa);
    }

    // Operation code 6 is the read transition, checked before any database access.
    byte nextState = PStateGraph.nextStatePBinding(this.status, (byte) 6);
    if (nextState == 5) {
      throw new PExceptionProtocol("Unauthorized READ operation, status=" + this.status);
    }

    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);

    PreparedStatement pstmt = null;
    ResultSet resultSet = null;

    PException e = null;

    try {
      pstmt = connection.prepareStatement(
        "SELECT jf_ClassId.CID, jf_ClassId.CN FROM jf_ClassId WHERE jf_ClassId.CN = ?");
      pstmt.setString(1, this.pname.encodeString());

      resultSet = pstmt.executeQuery();

      // Only the first matching row is used; column 1 is CID, the class id.
      if (resultSet.next()) {
        int index = 1;
        if (paccessor != null) {
          paccessor.paSetClassId(resultSet.getLong(index++));
        } else if (paccessorGen != null) {
          paccessorGen.paSetLongField(ClassIdMapping.classId_NAME, resultSet.getLong(index++));
        }
      } else {
        // Thrown inside the try so the PException catch records it and it is rethrown only after
        // the statement is closed.
        throw new PExceptionNoDSI("No entry matching with the following identifier: " + this.pname);
      }
    } catch (PException pe) {
      e = pe;
    } catch (Exception pe) {
      e = new PExceptionIO(pe, "Problem while reading the DSI.");
    } finally {
      // Cleanup runs before any rethrow. A close failure is reported only when no earlier error
      // was recorded, so the original cause is kept.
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

    // Status advances only after a row was found and copied into the accessor.
    this.status = nextState;
  }

  /**
   * Tries the mapper's prefetch cache first, and only when both the cache and a transaction
   * context exist. A missing tuple, or no cache, falls back to the two-argument read, which
   * queries the database and does its own accessor checks. MedorException from the cache is
   * rewrapped as a protocol error.
   */
  public void read(Object conn, PAccessor pa, Object txctx) throws PException {
    PrefetchCache pc = pClassMapping.getPMapper().getPrefetchCache();

    if (pc != null && txctx != null) {
      try {
        Tuple tuple = pc.getPrefetchTuple(pname, pClassMapping, txctx);
        if (tuple == null) {
          read(conn, pa);
        } else {
          ClassIdAccessor paccessor = null;
          PAccessorGen paccessorGen = null;

          if (pa == null) {
            throw new PExceptionProtocol("Accessor must not be null");
          }

          if (pa instanceof ClassIdAccessor) {
            paccessor = (ClassIdAccessor) pa;
          } else if (pa instanceof PAccessorGen) {
            paccessorGen = (PAccessorGen) pa;
          } else {
            throw new PExceptionProtocol("Wrong type of accessor: " + pa);
          }

          byte nextState = PStateGraph.nextStatePBinding(this.status, (byte) 6);
          if (nextState == 5) {
            throw new PExceptionProtocol("Unauthorized READ operation, status=" + this.status);
          }

          int index = 1;
          if (paccessor != null) {
            // Reads tuple index 1 as the class id, as the non-prefetch read does with result-set
            // column 1.
            paccessor.paSetClassId(tuple.getLong(index++));
          } else if (paccessorGen != null) {
            paccessorGen.paSetLongField(ClassIdMapping.classId_NAME, tuple.getLong(index++));
          }
          // Matches the database path: status changes only after the accessor has been filled.
          this.status = nextState;
        }
      } catch (MedorException me) {
        throw new PExceptionProtocol(me, "Problem while trying to prefetch data from Medor");
      }
    } else {
      read(conn, pa);
    }
  }

  public boolean exist(Object conn) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
      pClassMapping.logger.log(BasicLevel.DEBUG, "Exist");
    }

    // Operation code 5 for the existence check. Status is stored at once, before the query, so it
    // has advanced even when the SQL then fails.
    byte nextState = PStateGraph.nextStatePBinding(this.status, (byte) 5);
    if (nextState == 5) {
      throw new PExceptionProtocol("Unauthorized EXIST operation, status=" + this.status);
    }
    this.status = nextState;

    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    boolean exist = false;
    PExceptionIO io = null;
    try {
      pstmt = connection.prepareStatement(
        "SELECT jf_ClassId.CN FROM jf_ClassId WHERE jf_ClassId.CN = ?");
      pstmt.setString(1, this.pname.encodeString());

      rs = pstmt.executeQuery();

      // Any matching row counts. Unlike read, a missing row returns false rather than throwing.
      if (rs.next()) {
        exist = true;
      }
    } catch (SQLException se) {
      io = new PExceptionIO(se, "SQL problem while testing the existence of a DSI.");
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

  public PName export(Object conn) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
      pClassMapping.logger.log(BasicLevel.DEBUG, "Export");
    }
    // The binder receives this binding and produces the name.
    return pClassMapping.getPBinder().export(conn, this);
  }

  public PName export(Object conn, Object hints) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
      pClassMapping.logger.log(BasicLevel.DEBUG, "Export with hints");
    }
    return pClassMapping.getPBinder().export(conn, this, hints);
  }

  public void unexport(Object conn) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
      pClassMapping.logger.log(BasicLevel.DEBUG, "Unexport");
    }
    // Passes the currently held pname; it may be null if nothing was bound.
    pClassMapping.getPBinder().unexport(conn, this.pname, this);
  }

  public void bind(PName pn) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
      pClassMapping.logger.log(BasicLevel.DEBUG, "Bind");
    }
    // An existing name is released through the binder before the new one is bound, so a binding is
    // never registered under two names.
    if (this.pname != null) {
      pClassMapping.getPBinder().unbind(this);
    }
    pClassMapping.getPBinder().bind(pn, this);
  }

  public void unbind() throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
      pClassMapping.logger.log(BasicLevel.DEBUG, "Unbind");
    }
    pClassMapping.getPBinder().unbind(this);
  }

  public PClassMapping getPClassMapping() {
    return this.pClassMapping;
  }

  public PName getPName() {
    return this.pname;
  }

  public byte getStatus() {
    return this.status;
  }

  /**
   * Sets the field directly without consulting the state graph; the same holds for setStatus.
   */
  public void setPName(PName pn) {
    this.pname = pn;
  }

  public void setStatus(byte s) {
    this.status = s;
  }

/**
 * res is preset to the SQL text and cleared only when executeUpdate reports exactly one row. Zero
 * rows, as with an unknown CN, and more than one row both make it non-null for write to report.
 */
private String updatejf_ClassIdTable(Connection connection,Object conn, PAccessorGen paccessorGen, ClassIdAccessor paccessor) throws PException,SQLException, java.io.IOException {
    Object encoded = null;
    int index = 1;
    String res=null;
    PreparedStatement pstmt=null;
    try {
      if (paccessor!=null) {
        res="UPDATE jf_ClassId SET CID = ? WHERE CN = ?";
        pstmt = connection.prepareStatement("UPDATE jf_ClassId SET CID = ? WHERE CN = ?");
        pstmt.setLong(index++,paccessor.paGetClassId());
        encoded=this.pname.encodeString();
        // A null encoding binds SQL NULL as VARCHAR. In SQL, "CN = NULL" matches no row, so that
        // update returns its SQL text.
        if (encoded==null) {
          pstmt.setNull(index++,java.sql.Types.VARCHAR);
        } else {
          pstmt.setString(index++,(String) encoded);
        }
      } else 
      if (paccessorGen!=null) {
        res = "UPDATE jf_ClassId SET CID = ? WHERE CN = ?";
        pstmt = connection.prepareStatement("UPDATE jf_ClassId SET CID = ? WHERE CN = ?");
        pstmt.setLong(index++, paccessorGen.paGetLongField(ClassIdMapping.classId_NAME));
        encoded=this.pname.encodeString();
        if (encoded==null) {
          pstmt.setNull(index++,java.sql.Types.VARCHAR);
        } else {
          pstmt.setString(index++,(String) encoded);
        }
      }
      if (pstmt.executeUpdate() == 1) {
        res=null;
      }
    } finally {
      if (pstmt!=null) {
        pstmt.close(); pstmt = null;
      }
    }
    return res;
  }

 /**
  * Builds the same parameter order as the update, CID then CN, and uses the same one-row rule for
  * success.
  */
 private String insertjf_ClassIdTable(Connection connection,Object conn, PAccessorGen paccessorGen, ClassIdAccessor paccessor) throws PException,SQLException, java.io.IOException {
    Object encoded = null;
    int index = 1;
    String res=null;
    PreparedStatement pstmt=null;

    try {
      if (paccessor!=null) {
        res="INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
        pstmt = connection.prepareStatement("INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
        pstmt.setLong(index++,paccessor.paGetClassId());
        encoded=this.pname.encodeString();
        if (encoded==null) {
          pstmt.setNull(index++,java.sql.Types.VARCHAR);
        } else {
          pstmt.setString(index++,(String) encoded);
        }
      } else 
      if (paccessorGen!=null) {
        res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
        pstmt = connection.prepareStatement("INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
        pstmt.setLong(index++, paccessorGen.paGetLongField(ClassIdMapping.classId_NAME));
        encoded=this.pname.encodeString();
        if (encoded==null) {
          pstmt.setNull(index++,java.sql.Types.VARCHAR);
        } else {
          pstmt.setString(index++,(String) encoded);
        }
      }
      if (pstmt.executeUpdate() == 1) {
        res=null;
      }
    } finally {
      if (pstmt!=null) {
        pstmt.close(); pstmt = null;
      }
    }
    return res;
  }

 /**
  * The accessors are not consulted, because the row is identified by CN alone.
  */
 private String deletejf_ClassIdTable(Connection connection,Object conn, PAccessorGen paccessorGen, ClassIdAccessor paccessor) throws PException,SQLException {
    Object encoded = null;
    int index = 1;
    String res=null;
    PreparedStatement pstmt=null;
    try {
      res = "DELETE FROM jf_ClassId WHERE CN = ?";
      pstmt = connection.prepareStatement("DELETE FROM jf_ClassId WHERE CN = ?");
      encoded=this.pname.encodeString();
      if (encoded==null) {
        pstmt.setNull(index++,java.sql.Types.VARCHAR);
      } else {
        pstmt.setString(index++,(String) encoded);
      }
      if (pstmt.executeUpdate() == 1) {
        res=null;
      }
    } finally {
      if (pstmt!=null) {
        pstmt.close(); pstmt = null;
      }
    }
    return res;
  }

}
