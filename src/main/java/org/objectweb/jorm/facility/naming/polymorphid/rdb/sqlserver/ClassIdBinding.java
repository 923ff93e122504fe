/*
 * Keeps one row of the jf_ClassId table in step with an accessor that carries a long class id, the
 * row being keyed by the CN column, which holds the bound name's encoded string. Every read, write
 * and existence check first asks PStateGraph for the next status from the current status and an
 * action code, and rejects the call when the answer is 5. read and write store the new status only
 * after their SQL succeeds, while exist stores it before querying. write picks delete, insert or
 * update from the status, and the private table helpers return their SQL text whenever the
 * affected row count is not exactly one. Naming calls (bind, export, unexport) go to the binder
 * held by the ClassIdMapping, so that mapping must be set first.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.sqlserver;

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
   * Current binding state fed to PStateGraph. init sets it to 4, and write chooses its statement
   * by whether it is 2, 3 or 1.
   */
  protected transient byte status;
  /**
   * Supplies the logger, binder and mapper. It is null after the no-argument constructor until
   * init runs; the logging guards tolerate that, but export, bind and the prefetch read do not.
   */
  public transient ClassIdMapping pClassMapping;
  /**
   * encodeString() of this name is the CN key in every statement, so it must be set before read,
   * write or exist run, or a NullPointerException follows.
   */
  protected transient PName pname;

  public ClassIdBinding() {
  }

  public ClassIdBinding(PClassMapping pcm) {
    this.pClassMapping = (ClassIdMapping) pcm;
  }

  /**
   * Called by ClassIdMapping.createPBinding, so every new binding starts with status 4 and no
   * name.
   */
  public void init(PClassMapping pcm) throws PException {
    this.pClassMapping = (ClassIdMapping) pcm;
    status = 4;
    pname = null;
  }

  public void write(Object conn, PAccessor pa) throws PException {
        ClassIdAccessor paccessor = null;
        PAccessorGen paccessorGen = null;
        String query = null;
    if (pa == null) {
      throw new PExceptionProtocol("Accessor must not be null");
    } else {
      // Exactly one of the two locals ends non-null; the table helpers branch on which one it is.
      if (pa instanceof ClassIdAccessor) {
        paccessor = (ClassIdAccessor) pa;
      } else {
        if (pa instanceof PAccessorGen) {
          paccessorGen = (PAccessorGen) pa;
        } else {
          throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        }
      }
    }
        // Action code 7 is the write transition. The new state is computed now but assigned only
        // at the end, so a failed statement leaves status unchanged.
        byte nextState = PStateGraph.nextStatePBinding(status, (byte) 7);
        if (nextState == 5) {
          throw new PExceptionProtocol("Unauthorized WRITE operation, status=" + status);
        }
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        try {
          // A status other than 2, 3 or 1 runs no SQL, but the status still advances to nextState.
          if (status == 2) {
            if ((this.pClassMapping != null) && (this.pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
              this.pClassMapping.logger.log(BasicLevel.DEBUG, "Remove");
            }
            query = deletejf_ClassIdTable(connection, conn, paccessorGen, paccessor);
          // A non-null result means the DELETE matched zero or several rows. For example, a row
          // already gone gives a count of 0, so the DELETE text is put into the exception.
          if (query != null) throw new PExceptionIO("Risk to loose modifications to class [ClassId]: problematic SQL query -> {" + query + "}");
          } else if (status == 3) {
            if ((this.pClassMapping != null) && (this.pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
              this.pClassMapping.logger.log(BasicLevel.DEBUG, "Insert");
            }
            query = insertjf_ClassIdTable(connection, conn, paccessorGen, paccessor);
          if (query != null) throw new PExceptionIO("Risk to loose modifications to class [ClassId]: problematic SQL query -> {" + query + "}");
          } else if (status == 1) {
            if ((this.pClassMapping != null) && (this.pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
              this.pClassMapping.logger.log(BasicLevel.DEBUG, "Update");
            }
            query = updatejf_ClassIdTable(connection, conn, paccessorGen, paccessor);
          if (query != null) throw new PExceptionIO("Risk to loose modifications to class [ClassId]: problematic SQL query -> {" + query + "}");
          }
        } catch (SQLException se) {
          // Only SQLException and IOException from the helpers are wrapped here. The PExceptionIO
          // thrown above for a bad row count leaves the method as it is.
          throw new PExceptionIO(se, "SQL problem while writing the DSI.");
        } catch (java.io.IOException ioe) {
          throw new PExceptionIO(ioe, "Stream IO problem while writing the DSI.");
        }
        status = nextState;
  }

  /**
   * Selects the row whose CN equals the bound name's encoded string and copies its CID into
   * whichever accessor kind was given.
   */
  public void read(Object conn, PAccessor pa) throws PException {
    if ((this.pClassMapping != null) && (this.pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
      this.pClassMapping.logger.log(BasicLevel.DEBUG, "Read");
    }
        ClassIdAccessor paccessor = null;
        PAccessorGen paccessorGen = null;
    if (pa == null) {
      throw new PExceptionProtocol("Accessor must not be null");
    } else {
      if (pa instanceof ClassIdAccessor) {
        paccessor = (ClassIdAccessor) pa;
      } else {
        if (pa instanceof PAccessorGen) {
          paccessorGen = (PAccessorGen) pa;
        } else {
          throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        }
      }
    }
        // Action code 6 is the read transition; status changes only once the row has been copied.
        byte nextState = PStateGraph.nextStatePBinding(status, (byte) 6);
        if (nextState == 5) {
          throw new PExceptionProtocol("Unauthorized READ operation, status=" + status);
        }
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // Holds the first failure so the finally block can close the result set and statement
        // before rethrowing. A close error is recorded only when nothing failed earlier, so the
        // original cause wins.
        RuntimeException e = null ;
        try {
      pstmt = connection.prepareStatement("SELECT jf_ClassId.CID, jf_ClassId.CN FROM jf_ClassId WHERE jf_ClassId.CN = ?");
          pstmt.setString(1, this.pname.encodeString());
          resultSet = pstmt.executeQuery();
          // Only the first matching row is used. No row raises PExceptionNoDSI, which the
          // PException catch below keeps unchanged and rethrows after cleanup.
          if (resultSet.next()) {
            if (paccessor != null) {
              paccessor.paSetClassId(resultSet.getLong(1));
            } else if (paccessorGen != null) {
              paccessorGen.paSetLongField(ClassIdMapping.classId_NAME, resultSet.getLong(1));
            }
          } else {
            throw new PExceptionNoDSI("No entry matching with the following identifier: " + this.pname);
          }
        } catch (PException pe) {
          e = pe ;
        } catch (Exception ce) {
          // Any other failure, including a NullPointerException from an unset name, is wrapped as
          // PExceptionIO.
          e = new PExceptionIO(ce, "Problem while reading the DSI.");
        }finally {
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
        status = nextState;
  }

  /**
   * Uses the tuple prefetched for this name and transaction context when one exists. It falls back
   * to the plain read when there is no cache, no context or no tuple. getPMapper() is called
   * before any check, so pClassMapping must be set.
   */
  public void read(Object conn, PAccessor pa, Object txctx) throws PException {
    PrefetchCache pc = pClassMapping.getPMapper().getPrefetchCache();
    if (pc == null || txctx == null) {
      read(conn, pa);
      return;
    }
    try {
      Tuple tuple = pc.getPrefetchTuple(pname, pClassMapping, txctx);
      if (tuple == null) {
        read(conn, pa);
        return;
      }
        ClassIdAccessor paccessor = null;
        PAccessorGen paccessorGen = null;
        byte nextState;
      if (pa == null) throw new PExceptionProtocol("Accessor must not be null");
      if (pa instanceof ClassIdAccessor) { paccessor = (ClassIdAccessor) pa; } else { if (pa instanceof PAccessorGen) paccessorGen = (PAccessorGen) pa; else throw new PExceptionProtocol("Wrong type of accessor: " + pa); }
        nextState = PStateGraph.nextStatePBinding(status, (byte) 6);
        if (nextState == 5) throw new PExceptionProtocol("Unauthorized READ operation, status=" + status);
        // Column 1 of the tuple is taken as the class id, just as column 1 of the result set is in
        // the plain read.
        if (paccessor != null) paccessor.paSetClassId(tuple.getLong(1));
        else if (paccessorGen != null) paccessorGen.paSetLongField(ClassIdMapping.classId_NAME, tuple.getLong(1));
        status = nextState;
    } catch (MedorException me) {
      // Failures from the prefetch cache or from tuple access surface as PExceptionProtocol, not
      // PExceptionIO.
      throw new PExceptionProtocol(me, "Problem while trying to prefetch data from Medor");
    }
  }

  /**
   * Advances status with action code 5 before querying, so the status changes even if the SELECT
   * then fails. The result is true when at least one row has CN equal to the encoded name.
   */
  public boolean exist(Object conn) throws PException {
    if ((this.pClassMapping != null) && (this.pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
      this.pClassMapping.logger.log(BasicLevel.DEBUG, "Exist");
    }
        byte nextState = PStateGraph.nextStatePBinding(status, (byte) 5);
        if (nextState == 5) {
          throw new PExceptionProtocol("Unauthorized EXIST operation, status=" + status);
        }
        status = nextState;
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        PreparedStatement pstmt = null;
    ResultSet rs = null;
    // Keeps the first SQL error so the finally block can close resources. A close failure is
    // reported only when the query itself succeeded.
    PExceptionIO io = null;
    boolean exist = false;
        try {
      pstmt = connection.prepareStatement("SELECT jf_ClassId.CN FROM jf_ClassId WHERE jf_ClassId.CN = ?");
          pstmt.setString(1, this.pname.encodeString());
          rs = pstmt.executeQuery();
          exist = rs.next();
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
      if (io != null) throw io;
        }
    return exist;
  }

  public PName export(Object conn) throws PException {
    if ((this.pClassMapping != null) && (this.pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
      this.pClassMapping.logger.log(BasicLevel.DEBUG, "Export");
    }
    // The binder receives this binding and produces the name; this method does not assign pname
    // itself.
    return this.pClassMapping.getPBinder().export(conn, this);
  }

  public PName export(Object conn, Object hints) throws PException {
    if ((this.pClassMapping != null) && (this.pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
      this.pClassMapping.logger.log(BasicLevel.DEBUG, "Export with hints");
    }
    return this.pClassMapping.getPBinder().export(conn, this, hints);
  }

  public void unexport(Object conn) throws PException {
    if ((this.pClassMapping != null) && (this.pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
      this.pClassMapping.logger.log(BasicLevel.DEBUG, "Unexport");
    }
    this.pClassMapping.getPBinder().unexport(conn, this.pname, this);
  }

  public void bind(PName pn) throws PException {
    if ((this.pClassMapping != null) && (this.pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
      this.pClassMapping.logger.log(BasicLevel.DEBUG, "Bind");
    }
    // A binding that already has a name is unbound from the binder first, so the binder does not
    // keep the old association.
    if (this.pname != null) this.pClassMapping.getPBinder().unbind(this);
    this.pClassMapping.getPBinder().bind(pn, this);
  }

  public void unbind() throws PException {
    if ((this.pClassMapping != null) && (this.pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
      this.pClassMapping.logger.log(BasicLevel.DEBUG, "Unbind");
    }
    this.pClassMapping.getPBinder().unbind(this);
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
   * These setters bypass PStateGraph, so any status or name can be forced without a transition
   * check.
   */
  public void setPName(PName pn) {
    this.pname = pn;
  }

  public void setStatus(byte s) {
    this.status = s;
  }

  /**
   * Sets CID from the accessor on the row keyed by the encoded name. It returns null when exactly
   * one row changed and the UPDATE text otherwise, and the statement is closed in every case.
   */
  private String updatejf_ClassIdTable(Connection connection, Object conn, PAccessorGen paccessorGen, ClassIdAccessor paccessor) throws PException, SQLException, java.io.IOException {
        PreparedStatement pstmt = null;
        Object nullField = null;
    String res = null;
        try {
          if (paccessor != null) {
        res = "UPDATE jf_ClassId SET CID = ? WHERE CN = ?";
        pstmt = connection.prepareStatement(res);
            pstmt.setLong(1, paccessor.paGetClassId());
            nullField = this.pname.encodeString();
            // A null encoded name is bound as SQL NULL. Under standard SQL, CN = NULL matches no
            // row, so the count is 0 and write reports the query.
            if (nullField == null) {
              pstmt.setNull(2, java.sql.Types.VARCHAR);
            } else {
              pstmt.setString(2, (String) nullField);
            }
          } else if (paccessorGen != null) {
        res = "UPDATE jf_ClassId SET CID = ? WHERE CN = ?";
        pstmt = connection.prepareStatement(res);
            pstmt.setLong(1, paccessorGen.paGetLongField(ClassIdMapping.classId_NAME));
            nullField = this.pname.encodeString();
            if (nullField == null) {
              pstmt.setNull(2, java.sql.Types.VARCHAR);
            } else {
              pstmt.setString(2, (String) nullField);
            }
          }
      // For example, if 0 rows are updated, res keeps the SQL text and write turns it into a
      // PExceptionIO.
      if (pstmt.executeUpdate() == 1) res = null;
        } finally {
          if (pstmt != null) {
            pstmt.close();
            pstmt = null;
          }
        }
    return res;
  }

  /**
   * Inserts one row with CID from the accessor and CN from the encoded name. It returns null only
   * when exactly one row was inserted.
   */
  private String insertjf_ClassIdTable(Connection connection, Object conn, PAccessorGen paccessorGen, ClassIdAccessor paccessor) throws PException, SQLException, java.io.IOException {
        PreparedStatement pstmt = null;
        Object nullField = null;
    String res = null;
        try {
          if (paccessor != null) {
        res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
        pstmt = connection.prepareStatement(res);
            pstmt.setLong(1, paccessor.paGetClassId());
            nullField = this.pname.encodeString();
            if (nullField == null) {
              pstmt.setNull(2, java.sql.Types.VARCHAR);
            } else {
              pstmt.setString(2, (String) nullField);
            }
          } else if (paccessorGen != null) {
        res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
        pstmt = connection.prepareStatement(res);
            pstmt.setLong(1, paccessorGen.paGetLongField(ClassIdMapping.classId_NAME));
            nullField = this.pname.encodeString();
            if (nullField == null) {
              pstmt.setNull(2, java.sql.Types.VARCHAR);
            } else {
              pstmt.setString(2, (String) nullField);
            }
          }
      if (pstmt.executeUpdate() == 1) res = null;
        } finally {
          if (pstmt != null) {
            pstmt.close();
            pstmt = null;
          }
        }
    return res;
  }

  /**
   * The accessors are ignored here because deletion needs only the CN key taken from the bound
   * name.
   */
  private String deletejf_ClassIdTable(Connection connection, Object conn, PAccessorGen paccessorGen, ClassIdAccessor paccessor) throws PException, SQLException {
        PreparedStatement pstmt = null;
        Object nullField = null;
    String res = null;
        try {
      res = "DELETE FROM jf_ClassId WHERE CN = ?";
      pstmt = connection.prepareStatement(res);
          nullField = this.pname.encodeString();
          if (nullField == null) {
            pstmt.setNull(1, java.sql.Types.VARCHAR);
          } else {
            pstmt.setString(1, (String) nullField);
          }
      if (pstmt.executeUpdate() == 1) res = null;
        } finally {
          if (pstmt != null) {
            pstmt.close();
            pstmt = null;
          }
        }
    return res;
  }
}
