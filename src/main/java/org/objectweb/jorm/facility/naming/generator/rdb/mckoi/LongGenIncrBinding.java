/*
 * Keeps the counter of a named long id generator in one row of the jf_LongGen table, keyed by the
 * encoded name in Name, with the counter in Id. A binding is reset by init and given its name
 * through bind or setPName; read, write and exist then run SQL on a connection narrowed from the
 * caller's object. Each of these first asks PStateGraph for the next status and refuses the call
 * when the answer is 5. read and write store the new status only after the SQL succeeds, while
 * exist stores it before querying. Values move through either the typed LongGenIncrAccessor or a
 * generic PAccessorGen addressed by the nextId field name.
 */
package org.objectweb.jorm.facility.naming.generator.rdb.mckoi;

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
import org.objectweb.jorm.facility.naming.generator.LongGenIncr;
import org.objectweb.jorm.facility.naming.generator.LongGenIncrAccessor;
import org.objectweb.jorm.mapper.rdb.lib.RdbConnectionWrapper;
import org.objectweb.jorm.naming.api.PName;
import org.objectweb.medor.api.MedorException;
import org.objectweb.medor.eval.prefetch.api.PrefetchCache;
import org.objectweb.medor.tuple.api.Tuple;
import org.objectweb.util.monolog.api.BasicLevel;

/**
 *
 * <b>Short description</b>
 *    <i>The aim of this class is to have an incremental unique id generator implemented as a cache binding</i>
 *
 */

public class LongGenIncrBinding extends LongGenIncr implements PBindingCtrl {

/**
 * Lifecycle state fed to PStateGraph. write maps 2 to a delete, 3 to an insert and 1 to an update,
 * and init sets it to 4.
 */
protected transient byte status;
  public transient LongGenIncrMapping pClassMapping;
  /**
   * Identifier whose encoded string is the Name key in every query. It must be set before read,
   * write or exist, or the encodeString call throws NullPointerException.
   */
  protected transient PName pname;
  public LongGenIncrBinding () {
  }
  /**
   * Only stores the mapping. status stays 0 and pname null until init or the setters run; the cast
   * fails for any other mapping type.
   */
  public LongGenIncrBinding (PClassMapping pcm) {
    pClassMapping = (LongGenIncrMapping)pcm;
  }
  /**
   * Resets a binding to status 4 with no name, which is the state createPBinding hands out.
   */
  public void init (PClassMapping pcm) throws PException {
    pClassMapping = (LongGenIncrMapping)pcm;
    status = 4;
    pname = null;
  }
  /**
   * Deletes, inserts or updates the corresponding row of the database
   * depending on the current status.
   *
   * @param pa It contains or points the field values that must be written.
   */
  public void write (Object conn, PAccessor pa) throws PException {
    // Exactly one of these two ends non-null after the checks below, and the SQL helpers depend on
    // that.
    LongGenIncrAccessor paccessor = null;
    PAccessorGen paccessorGen = null;
    if (pa == null) {
      throw new PExceptionProtocol("Accessor must not be null");
    }
    if (pa instanceof LongGenIncrAccessor) {
      paccessor = (LongGenIncrAccessor) pa;
    } else if (pa instanceof PAccessorGen) {
      paccessorGen = (PAccessorGen) pa;
    } else {
      throw new PExceptionProtocol("Wrong type of accessor: "+pa);
    }

    // 7: write operation, 5: error status
    byte nextState = PStateGraph.nextStatePBinding(status, (byte) 7);
    // Checked before any SQL, so a refused write touches neither the database nor the status.
    if (nextState == 5) {
      throw new PExceptionProtocol("Unauthorized WRITE operation, status=" + status);
    }
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);

    // A status other than 2, 3 or 1 passes the state check but issues no SQL, and the status still
    // advances.
    try {
      if (status == 2) {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
          pClassMapping.logger.log(BasicLevel.DEBUG, "Remove");
        }
        // Each helper returns null when exactly one row changed, and otherwise returns its query
        // text. For example, deleting a name that has no row changes 0 rows, so the text comes
        // back, PExceptionIO is thrown and status keeps its old value.
        String sqlquery = deletejf_LongGenTable(connection, conn, paccessorGen, paccessor);
        if (sqlquery != null) {
          throw new PExceptionIO("Risk to loose modifications to class [LongGenIncr]: problematic SQL query -> {"+sqlquery+"}");
        }
      } else if (status == 3) {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
          pClassMapping.logger.log(BasicLevel.DEBUG, "Insert");
        }
        String sqlquery = insertjf_LongGenTable(connection, conn, paccessorGen, paccessor);
        if (sqlquery != null) {
          throw new PExceptionIO("Risk to loose modifications to class [LongGenIncr]: problematic SQL query -> {"+sqlquery+"}");
        }
      } else if (status == 1) {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
          pClassMapping.logger.log(BasicLevel.DEBUG, "Update");
        }
        String sqlquery = updatejf_LongGenTable(connection, conn, paccessorGen, paccessor);
        if (sqlquery != null) {
          throw new PExceptionIO("Risk to loose modifications to class [LongGenIncr]: problematic SQL query -> {"+sqlquery+"}");
        }
      }
    } catch (SQLException se) {
      // SQL failures are wrapped and status is left unchanged, because the assignment below is
      // never reached.
      throw new PExceptionIO(se, "SQL problem while writing the DSI.");
    } catch (IOException ioe) {
      throw new PExceptionIO(ioe, "Stream IO problem while writing the DSI.");
    }
    // The status must change at the end
    this.status = nextState;
  }

  /**
   * @param pa It contains or points to the field values corresponding to the
   *        content of the retrieved DSI. It must not be <i>null</i>.
   */
  public void read (Object conn, PAccessor pa) throws PException {
	if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
          pClassMapping.logger.log(BasicLevel.DEBUG, "Read");
        }
    LongGenIncrAccessor paccessor = null;
    PAccessorGen paccessorGen = null;
    if (pa == null) {
      throw new PExceptionProtocol("Accessor must not be null");
    }
    if (pa instanceof LongGenIncrAccessor) {
      paccessor = (LongGenIncrAccessor) pa;
    } else if (pa instanceof PAccessorGen) {
      paccessorGen = (PAccessorGen) pa;
    } else {
      throw new PExceptionProtocol("Wrong type of accessor: "+pa);
    }

    // 6: read operation, 5: error status
    byte nextState = PStateGraph.nextStatePBinding(status, (byte) 6);
    if (nextState == 5) {
      throw new PExceptionProtocol("Unauthorized READ operation, status=" + status);
    }

    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);

    // The first failure is kept in e and thrown only after both resources are closed, so cleanup
    // always runs.
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    RuntimeException e = null;
    try {
      pstmt = connection.prepareStatement("SELECT jf_LongGen.Name, jf_LongGen.Id FROM jf_LongGen WHERE jf_LongGen.Name = ?");
      // A null pname makes this throw NullPointerException, which the generic catch below wraps as
      // PExceptionIO.
      pstmt.setString(1, pname.encodeString());
      resultSet = pstmt.executeQuery();
      // No matching row raises PExceptionNoDSI. The PException catch keeps it unwrapped for the
      // caller.
      if (!resultSet.next()) {
	// This exception contains the PName of the DSI that was not found
	throw new PExceptionNoDSI("No entry matching with the following identifier: "+pname);
      }

      // Column 2 is Id, selected after Name in the query above.
      if (paccessor != null) {
	paccessor.paSetNextId(resultSet.getLong(2));
      } else if (paccessorGen != null) {
	paccessorGen.paSetLongField(pClassMapping.nextId_NAME, resultSet.getLong(2));
      }

    } catch (PException pe) {
      e = pe;
    } catch (Exception pe) {
      // Exception thrown if a problem occurs while getting an element.
      e = new PExceptionIO(pe, "Problem while reading the DSI.");
    } finally {
      try {
	if (resultSet != null) {
	  resultSet.close(); resultSet = null;
	}
	if (pstmt != null) {
	  pstmt.close(); pstmt = null;
	}
      } catch (SQLException se) {
	// A close failure is reported only when nothing failed earlier, so the first error is never
	// hidden.
	if (e == null)
	  e = new PExceptionIO(se, "Problem while closing ResultSet or Statment");
      }
      if (e != null)
        throw e;
    }

    // The status changes at the end.
    this.status = nextState;
  }

  //Prefetching
  public void read(Object conn, PAccessor pa, Object txctx) throws PException {
    // pClassMapping is used here without a null check, unlike the logging guards elsewhere.
    PrefetchCache pc = pClassMapping.getPMapper().getPrefetchCache();
    // Without a prefetch cache or a transaction context, the method falls back to the plain SQL
    // read.
    if ((pc != null) && (txctx != null))
      {
	try {
	  Tuple tuple = pc.getPrefetchTuple(pname, pClassMapping, txctx);
	  // No prefetched tuple for this name also falls back to SQL. The accessor checks below run
	  // only once a tuple is found.
	  if (tuple == null)
	    {
	      read(conn, pa);
	      return;
	    }
	  LongGenIncrAccessor paccessor = null;
	  PAccessorGen paccessorGen = null;
	  if (pa == null)
	    {
	      throw new PExceptionProtocol("Accessor must not be null");
	    }
	  if (pa instanceof LongGenIncrAccessor)
	    {
	      paccessor = (LongGenIncrAccessor) pa;
	    }
	  else if (pa instanceof PAccessorGen)
	    {
	      paccessorGen = (PAccessorGen) pa;
	    }
	else
	  {throw new PExceptionProtocol("Wrong type of accessor: "+pa);}

	// The same state rule as the plain read. The status is stored only after the value has been
	// copied.
	byte nextState = PStateGraph.nextStatePBinding(status, (byte) 6);
	if (nextState == 5)
	  {throw new
	   PExceptionProtocol("Unauthorized READ operation, status=" + status);}

	// The prefetched tuple carries the Id at index 1, whereas the SQL result set carries it in
	// column 2.
	if (paccessor != null)
	  {paccessor.paSetNextId(tuple.getLong(1));}
	else if (paccessorGen != null)
          {paccessorGen.paSetLongField(pClassMapping.nextId_NAME, tuple.getLong(1));}

	// The status changes at the end.
	this.status = nextState;
	}
	catch (MedorException me)
	  {
	    // Medor errors from the cache lookup or the tuple access become protocol exceptions.
	    throw new PExceptionProtocol(me, "Problem while trying to prefetch data from Medor");
	  }
      }
    else
      {
	read(conn, pa);
      }
  }

  public boolean exist(Object conn) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
      pClassMapping.logger.log(BasicLevel.DEBUG, "Exist");
    }
    // 5: test operation, 5: error status
    byte nextState = PStateGraph.nextStatePBinding(status, (byte) 5);
    if (nextState == 5) {
      throw new PExceptionProtocol("Unauthorized EXIST operation, status=" + status);
    }
    // The status advances before the query, so it changes even when the SQL then fails.
    this.status = nextState;

    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    PExceptionIO io = null;
    boolean exist = false;
    try {
      pstmt = connection.prepareStatement("SELECT jf_LongGen.Name FROM jf_LongGen WHERE jf_LongGen.Name = ?");
      pstmt.setString(1, pname.encodeString());
      rs = pstmt.executeQuery();
      // true when at least one row holds this name.
      exist = rs.next();
    } catch (SQLException se) {
      io = new PExceptionIO(se, "SQL problem while testing the existence of a DSI.");
    } finally {
      try {
	if (rs != null) {
	  rs.close(); rs = null;
	}
	if (pstmt != null) {
	  pstmt.close(); pstmt = null;
	}
      } catch (SQLException se) {
	if (io == null)
	  io = new PExceptionIO(se, "Problem while closing ResultSet or Statment");
      }
      if (io != null)
	throw io;
    }
    return exist;
  }

  public PName export (Object conn) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
      pClassMapping.logger.log(BasicLevel.DEBUG, "Export");
    }
    // The binder does the export and receives this binding itself.
    return pClassMapping.getPBinder().export(conn, this);
  }

  public PName export (Object conn, Object hints) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
      pClassMapping.logger.log(BasicLevel.DEBUG, "Export with hints");
    }
    return pClassMapping.getPBinder().export(conn, this, hints);
  }

  public void unexport (Object conn) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
      pClassMapping.logger.log(BasicLevel.DEBUG, "Unexport");
    }
    // Passes the current pname, so the binder knows which name to release.
    pClassMapping.getPBinder().unexport(conn, pname, this);
  }

  public void bind (PName pn) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
      pClassMapping.logger.log(BasicLevel.DEBUG, "Bind");
    }
    // An already set name is first released through the binder before the new name is bound.
    if (pname != null) {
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

  public PClassMapping getPClassMapping() { return pClassMapping; }

  public PName getPName() { return pname; }

  public byte getStatus() { return status; }

  public void setPName(PName pn) { pname = pn; }

  /**
   * Sets the status directly, skipping the PStateGraph check that read, write and exist apply.
   */
  public void setStatus(byte s) { status = s; }

  /**
   * res starts as the query text and is cleared only when exactly one row was updated, which gives
   * write its success signal.
   */
  private String updatejf_LongGenTable(Connection connection, Object conn, PAccessorGen paccessorGen, LongGenIncrAccessor paccessor) throws PException, SQLException, IOException {
    Object nullField = null;
    String res = null;
    PreparedStatement pstmt = null;
    try {
      if (paccessor != null) {
        res = "UPDATE jf_LongGen SET Id = ? WHERE Name = ?";
        pstmt = connection.prepareStatement("UPDATE jf_LongGen SET Id = ? WHERE Name = ?");
        pstmt.setLong(1, paccessor.paGetNextId());
        nullField = pname.encodeString();
        // A null encoded name is bound as SQL NULL of type VARCHAR rather than passed to
        // setString.
        if (nullField == null)
          pstmt.setNull(2, java.sql.Types.VARCHAR);
        else
          pstmt.setString(2, (String) nullField);
      } else if (paccessorGen != null) {
        res = "UPDATE jf_LongGen SET Id = ? WHERE Name = ?";
        pstmt = connection.prepareStatement("UPDATE jf_LongGen SET Id = ? WHERE Name = ?");
        // The generic accessor is read by the mapping's nextId field name.
        pstmt.setLong(1, paccessorGen.paGetLongField(pClassMapping.nextId_NAME));
        nullField = pname.encodeString();
        if (nullField == null)
          pstmt.setNull(2, java.sql.Types.VARCHAR);
        else
          pstmt.setString(2, (String) nullField);
      }
      // Statements that don't get any ResultSet can execute an update.
      int nbcols_modifes = pstmt.executeUpdate();
      // If there is no exception thrown warm the bynding manager that
      // everything has been done well.
      if(nbcols_modifes == 1)
        res = null;
    } finally {
      // The statement is closed even when executeUpdate throws, and the SQLException still reaches
      // write.
      if (pstmt != null) {
        pstmt.close();
        pstmt = null;
      }
    }
    return res;
  }

  /**
   * Same null-on-one-row contract as the update. Here Name is parameter 1 and Id parameter 2, the
   * reverse of the update's order.
   */
  private String insertjf_LongGenTable(Connection connection, Object conn, PAccessorGen paccessorGen, LongGenIncrAccessor paccessor) throws PException, SQLException, IOException {
    Object nullField = null;
    String res = null;
    PreparedStatement pstmt = null;
    try {
      if (paccessor != null) {
        res = "INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)";
        pstmt = connection.prepareStatement("INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)");
        nullField = pname.encodeString();
        if (nullField == null)
          pstmt.setNull(1, java.sql.Types.VARCHAR);
        else
          pstmt.setString(1, (String) nullField);
        pstmt.setLong(2, paccessor.paGetNextId());
      } else if (paccessorGen != null) {
        res = "INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)";
        pstmt = connection.prepareStatement("INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)");
        nullField = pname.encodeString();
        if (nullField == null)
          pstmt.setNull(1, java.sql.Types.VARCHAR);
        else
          pstmt.setString(1, (String) nullField);
        // Takes the Id from the generic accessor by the nextId field name.
        pstmt.setLong(2, paccessorGen.paGetLongField(pClassMapping.nextId_NAME));
      }
      // Statements that don't get any ResultSet can execute an update.
      int nbcols_modifes = pstmt.executeUpdate();
      // If there is no exception thrown warm the bynding manager that
      // everything has been done well.
      if(nbcols_modifes == 1)
        res = null;
    } finally {
      if (pstmt != null) {
        pstmt.close();
        pstmt = null;
      }
    }
    return res;
  }

  /**
   * The accessors are not used: the row is matched by Name alone.
   */
  private String deletejf_LongGenTable(Connection connection, Object conn, PAccessorGen paccessorGen, LongGenIncrAccessor paccessor) throws PException, SQLException {
    Object nullField = null;
    String res = null;
    PreparedStatement pstmt = null;
    try {
        res = "DELETE FROM jf_LongGen WHERE Name = ?";
        pstmt = connection.prepareStatement("DELETE FROM jf_LongGen WHERE Name = ?");
        nullField = pname.encodeString();
        if (nullField == null)
          pstmt.setNull(1, java.sql.Types.VARCHAR);
        else
          pstmt.setString(1, (String) nullField);
      // Statements that don't get any ResultSet can execute an update.
      int nbcols_modifes = pstmt.executeUpdate();
      // If there is no exception thrown warm the bynding manager that
      // everything has been done well.
      if(nbcols_modifes == 1)
        res = null;
    } finally {
      if (pstmt != null) {
        pstmt.close();
        pstmt = null;
      }
    }
    return res;
  }

}
