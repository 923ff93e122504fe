/*
 * Persists one LongGenIncr generator's state as a row of table jf_LongGen, keyed by the encoded
 * PName in the Name column, with the counter held in Id. The read, write and exist methods first
 * ask PStateGraph for the next status from the current status and an operation code, and refuse
 * the call when the answer is 5. write picks DELETE, INSERT or UPDATE from the current status. The
 * private statement helpers return the SQL text unless exactly one row changed, and write turns
 * that into an error. Accessors are either the typed LongGenIncrAccessor or a generic PAccessorGen
 * addressed by the nextId field name, and the naming operations delegate to the PBinder held by
 * the class mapping.
 */
package org.objectweb.jorm.facility.naming.generator.rdb.db2;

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

public class LongGenIncrBinding extends LongGenIncr
  implements PBindingCtrl
{
  /**
   * Constructs a <code>LongGenIncrBinding</code> instance.
   */
  public LongGenIncrBinding(){}
      
  /**
   * Constructs a <code>LongGenIncrBinding</code> instance.
   * @param pcm is the <code>PClassMapping</code> with which this binding is associated.
   */
  public LongGenIncrBinding(PClassMapping pcm){
    // The cast throws ClassCastException for any PClassMapping that is not a LongGenIncrMapping;
    // the logger and nextId_NAME lookups below rely on that concrete type.
    this.pClassMapping = (LongGenIncrMapping)pcm;
  }

  /**
   * Initializes the binding.
   * @param pcm is the <code>PClassMapping</code> with which this binding is associated.
   * @exception PException is thrown if an error occurs during a binding intialization.
   */
  public void init(PClassMapping pcm) throws PException {
    pClassMapping = (LongGenIncrMapping)pcm;
    // Puts the FSM back to status 4 and forgets any earlier name, so a reused binding starts
    // unnamed and the next operation's transition is computed from 4.
    status = 4;
    pname = null;
  }

  /**
   * Writes the DSI.
   */
  public void write(Object conn, PAccessor pa) throws PException {
    LongGenIncrAccessor paccessor = null;
    PAccessorGen paccessorGen = null;
    // The typed accessor is tested before the generic one, so an object implementing both is
    // handled through paGetNextId rather than the generic long field.
    if (pa == null) {
      throw new PExceptionProtocol("Accessor must not be null");
    } else if (pa instanceof LongGenIncrAccessor) {
      paccessor = (LongGenIncrAccessor)pa;
    } else if (pa instanceof PAccessorGen) {
      paccessorGen = (PAccessorGen)pa;
    } else {
      throw new PExceptionProtocol("Wrong type of accessor: " + pa);
    }
    // FSM: 7 is the write operation, 5 the failure state
    byte nextState = PStateGraph.nextStatePBinding(status, (byte) 7);
    // nextState is computed before any SQL but only assigned at the end, so a failing statement
    // leaves status unchanged and the write can be retried.
    if (nextState == 5) {
      throw new PExceptionProtocol("Unauthorized WRITE operation, status=" + 
				   status);
    }
    // WRITE
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    try {
      // Status 2 deletes the row, 3 inserts it and 1 updates it; any other allowed status runs no
      // SQL but still advances the FSM below.
      if (status == 2) {
	if ((pClassMapping != null) && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
	    pClassMapping.logger.log(BasicLevel.DEBUG, "Remove");
	String sqlquery = deletejf_LongGenTable(connection,conn,paccessorGen,paccessor);
	// A non-null result means the DELETE did not affect exactly one row; for example, if the row
	// is already gone, 0 rows are deleted and the query text is quoted in the error.
	if (sqlquery != null) throw new PExceptionIO("Risk to loose modifications to class [LongGenIncr]: problematic SQL query -> {" + sqlquery + "}");
      } else if (status == 3) {
	if ((pClassMapping != null) && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
	    pClassMapping.logger.log(BasicLevel.DEBUG, "Insert");
	String sqlquery = insertjf_LongGenTable(connection,conn,paccessorGen,paccessor);
	if (sqlquery != null) throw new PExceptionIO("Risk to loose modifications to class [LongGenIncr]: problematic SQL query -> {" + sqlquery + "}");
      } else if (status == 1) {
	if ((pClassMapping != null) && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
	    pClassMapping.logger.log(BasicLevel.DEBUG, "Update");
	String sqlquery = updatejf_LongGenTable(connection,conn,paccessorGen,paccessor);
	if (sqlquery != null) throw new PExceptionIO("Risk to loose modifications to class [LongGenIncr]: problematic SQL query -> {" + sqlquery + "}");
      }
    } catch (SQLException se) {
      // Wrapped SQL and stream failures skip the status assignment, so the binding keeps its
      // previous state.
      throw new PExceptionIO(se, "SQL problem while writing the DSI.");
    } catch (IOException ioe) {
      throw new PExceptionIO(ioe, "Stream IO problem while writing the DSI.");
    }
    // FSM
    status = nextState;
  }

  /**
   * Reads the DSI.
   */
  public void read(Object conn, PAccessor pa) throws PException {
    if ((pClassMapping != null) && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
	pClassMapping.logger.log(BasicLevel.DEBUG, "Read");
    LongGenIncrAccessor paccessor = null;
    PAccessorGen paccessorGen = null;
    if (pa == null) {
      throw new PExceptionProtocol("Accessor must not be null");
    } else if (pa instanceof LongGenIncrAccessor) {
      paccessor = (LongGenIncrAccessor)pa;
    } else if (pa instanceof PAccessorGen) {
      paccessorGen = (PAccessorGen)pa;
    } else {
      throw new PExceptionProtocol("Wrong type of accessor: " + pa);
    }
    // FSM: 6 is the read operation, 5 the failure state
    byte nextState = PStateGraph.nextStatePBinding(status, (byte) 6);
    if (nextState == 5) {
      throw new PExceptionProtocol("Unauthorized READ operation, status=" + 
				   status);
    }
    // READ
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    RuntimeException e = null;
    try {
      // pname must already be set through setPName or the binder, since its encoded string is the
      // lookup key. Only column 2, Id, is used; Name is selected but not read.
      pstmt = connection.prepareStatement("SELECT jf_LongGen.Name, jf_LongGen.Id FROM jf_LongGen WHERE jf_LongGen.Name = ?");
      pstmt.setString(1, pname.encodeString());
      resultSet = pstmt.executeQuery();
      // A missing row becomes PExceptionNoDSI, which the first catch keeps as is and rethrows
      // after cleanup, leaving status unchanged.
      if (!resultSet.next()) {throw new PExceptionNoDSI("No entry matching with the following identifier: " + pname);}
      if (paccessor != null) {
	paccessor.paSetNextId(resultSet.getLong(2));
      } else if (paccessorGen != null) {
	paccessorGen.paSetLongField(pClassMapping.nextId_NAME, resultSet.getLong(2));
      }
    } catch (PException pe) {
      // Errors are held rather than thrown at once so the finally block can close the result set
      // and statement first. A close failure is reported only when no earlier error is pending.
      e = pe;
    } catch (Exception pe) {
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
	if (e == null) e = new PExceptionIO(se, "Problem while closing ResultSet or Statment");
      }
      if (e != null) throw e;
    }
    // FSM
    status = nextState;
  }

  /**
   * Reads the DSI using caching mechanism.
   */
  public void read(Object conn, PAccessor pa, Object txctx) throws PException {
    // The prefetch cache is used only when the mapper has one and a transaction context is given;
    // otherwise this is the plain database read.
    PrefetchCache pc = pClassMapping.getPMapper().getPrefetchCache();
    if (pc != null && txctx != null) {
      try {
	Tuple tuple = pc.getPrefetchTuple(pname, pClassMapping, txctx);
	// A null tuple means nothing was prefetched for this name in this context; the database read
	// then does its own accessor and FSM checks.
	if (tuple == null) {
	  read(conn, pa);
	  return;
	}
	LongGenIncrAccessor paccessor = null;
	PAccessorGen paccessorGen = null;
	if (pa == null) {
	  throw new PExceptionProtocol("Accessor must not be null");
	} else if (pa instanceof LongGenIncrAccessor) {
	  paccessor = (LongGenIncrAccessor)pa;
	} else if (pa instanceof PAccessorGen) {
	  paccessorGen = (PAccessorGen)pa;
	} else {
	  throw new PExceptionProtocol("Wrong type of accessor: " + pa);
	}
	// FSM: 6 is the read operation, 5 the failure state
	byte nextState = PStateGraph.nextStatePBinding(status, (byte) 6);
	if (nextState == 5) {
	  throw new PExceptionProtocol("Unauthorized READ operation, status=" + 
				       status);
	}
	if (paccessor != null) {
	  // The counter comes from the prefetched tuple's field at index 1, and no SQL runs on this
	  // path.
	  paccessor.paSetNextId(tuple.getLong(1));
	} else if (paccessorGen != null) {
	  paccessorGen.paSetLongField(pClassMapping.nextId_NAME, tuple.getLong(1));
	}
	status = nextState;
      } catch (MedorException me) {
	// Medor failures are reported as protocol errors, and status is not advanced because the
	// assignment above was not reached.
	throw new PExceptionProtocol(me, "Problem while trying to prefetch data from Medor");
      }
    } else {
      read(conn, pa);
    }
  }

  /**
   * Tests if a DSI corresponding to this binding exists.
   */
  public boolean exist(Object conn) throws PException {
    if ((pClassMapping != null) && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
	pClassMapping.logger.log(BasicLevel.DEBUG, "Exist");
    // FSM: 5 is the exist operation, 5 the failure state
    byte nextState = PStateGraph.nextStatePBinding(status, (byte) 5);
    if (nextState == 5) {
      throw new PExceptionProtocol("Unauthorized EXIST operation, status=" +
				   status);
    }
    // Unlike read and write, status advances before the query runs, so an SQL failure here still
    // leaves the binding in the new state.
    status = nextState;
    // EXIST
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    PExceptionIO io = null;
    boolean exist = false;
    try {
      pstmt = connection.prepareStatement("SELECT jf_LongGen.Name FROM jf_LongGen WHERE jf_LongGen.Name = ?");
      pstmt.setString(1, pname.encodeString());
      rs = pstmt.executeQuery();
      // True when at least one row carries this name; the row contents are not read.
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
	if (io == null) io = new PExceptionIO(se, "Problem while closing ResultSet or Statment");
      }
      if (io != null) throw io;
    }
    return exist;
  }

  /**
   * Exports this binding on the naming service.
   */
  public PName export(Object conn) throws PException {
    if ((pClassMapping != null) && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
	pClassMapping.logger.log(BasicLevel.DEBUG, "Export");
    // Delegates to the class mapping's binder with this binding. getPBinder returns whatever was
    // passed to setPBinder, so the mapping must have received a binder first.
    return pClassMapping.getPBinder().export(conn, this);
  }

  /**
   * Exports this binding on the naming service, the identities the binding is
   * exported under depends on the given hints.
   */
  public PName export(Object conn, Object hints) throws PException {
    if ((pClassMapping != null) && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
	pClassMapping.logger.log(BasicLevel.DEBUG, "Export with hints");
    return pClassMapping.getPBinder().export(conn, this, hints);
  }

  /**
   * Removes this binding from the naming service.
   */
  public void unexport(Object conn) throws PException {
    if ((pClassMapping != null) && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
	pClassMapping.logger.log(BasicLevel.DEBUG, "Unexport");
    // Passes the current pname, which is null if the binding was never named.
    pClassMapping.getPBinder().unexport(conn, pname, this);
  }

  /**
   * Binds this binding under the given <code>PName</code>.
   */
  public void bind(PName pn) throws PException {
    if ((pClassMapping != null) && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
	pClassMapping.logger.log(BasicLevel.DEBUG, "Bind");
    // A binding that already has a name is first unbound through the binder, so rebinding drops
    // the previous association before the new one is made.
    if (pname != null) pClassMapping.getPBinder().unbind(this);
    pClassMapping.getPBinder().bind(pn, this);
  }

  /**
   * Removes this binding record from the name <code>PService</code>.
   */
  public void unbind() throws PException {
    if ((pClassMapping != null) && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
	pClassMapping.logger.log(BasicLevel.DEBUG, "Unbind");
    pClassMapping.getPBinder().unbind(this);
  }

  /**
   * Accesses the <code>PClassMapping</code> associated with this binding.
   */
  public PClassMapping getPClassMapping(){
    return pClassMapping;
  }

  /**
   * Accesses the <code>PName</code> associated with this binding.
   */
  public PName getPName(){
    return pname;
  }

  /**
   * Accesses the status of this binding within the binding'FSM.
   */
  public byte getStatus(){
    return status;
  }

  /**
   * Modifies the <code>PName</code> associated with this binding.
   */
  public void setPName(PName pn){
    pname = pn;
  }

  /**
   * Modifies the status of this binding within the binding's FSM.
   */
  public void setStatus(byte s){
    // Any byte is accepted without checks and becomes the input to the next PStateGraph
    // transition.
    status = s;
  }

  // Statements management....
  private  String updatejf_LongGenTable(Connection connection,Object conn,PAccessorGen paccessorGen,LongGenIncrAccessor paccessor)
      throws PException,SQLException,IOException {
    // The encoded name is held as an Object so that a null encoding is bound as SQL NULL of type
    // VARCHAR rather than through setString.
    Object nullField = null;
    // res carries the SQL text until the update count proves exactly one row changed; write treats
    // a non-null result as a failed write.
    String res = null;
    PreparedStatement pstmt = null;
    try{
      // Both branches run the same UPDATE and differ only in how the new Id is obtained:
      // paGetNextId, or the generic long field named nextId.
      if (paccessor!=null){
	res = "UPDATE jf_LongGen SET Id = ? WHERE Name = ?";
	pstmt = connection.prepareStatement("UPDATE jf_LongGen SET Id = ? WHERE Name = ?");
	pstmt.setLong(1,paccessor.paGetNextId());
	nullField = pname.encodeString();
	if (nullField == null) {
	  pstmt.setNull(2,java.sql.Types.VARCHAR);
	} else {
	  pstmt.setString(2,(String)nullField);
	}
      }else if (paccessorGen!=null){
	res = "UPDATE jf_LongGen SET Id = ? WHERE Name = ?";
	pstmt = connection.prepareStatement("UPDATE jf_LongGen SET Id = ? WHERE Name = ?");
	pstmt.setLong(1,paccessorGen.paGetLongField(pClassMapping.nextId_NAME));
	nullField = pname.encodeString();
	if (nullField == null) {
	  pstmt.setNull(2,java.sql.Types.VARCHAR);
	} else {
	  pstmt.setString(2,(String)nullField);
	}
      }
      // Example: if no row has this Name, executeUpdate returns 0, res keeps the UPDATE text and
      // write throws PExceptionIO quoting it.
      if (pstmt.executeUpdate()==1) res = null;
    } finally {
      // The statement is closed whether execution succeeded or threw.
      if(pstmt != null){pstmt.close(); pstmt = null;}
      }
    return res;
    }
  private  String insertjf_LongGenTable(Connection connection,Object conn,PAccessorGen paccessorGen,LongGenIncrAccessor paccessor)
      throws PException,SQLException,IOException {
    Object nullField = null;
    String res = null;
    PreparedStatement pstmt = null;
    try{
      if (paccessor!=null){
	// Parameter order is the reverse of UPDATE: Name is parameter 1 and Id is parameter 2.
	res = "INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)";
	pstmt = connection.prepareStatement("INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)");
	nullField = pname.encodeString();
	if (nullField == null) {
	  pstmt.setNull(1,java.sql.Types.VARCHAR);
	} else {
	  pstmt.setString(1,(String)nullField);
	}
	pstmt.setLong(2,paccessor.paGetNextId());
      }else if (paccessorGen!=null){
	res = "INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)";
	pstmt = connection.prepareStatement("INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)");
	nullField = pname.encodeString();
	if (nullField == null) {
	  pstmt.setNull(1,java.sql.Types.VARCHAR);
	} else {
	  pstmt.setString(1,(String)nullField);
	}
	pstmt.setLong(2,paccessorGen.paGetLongField(pClassMapping.nextId_NAME));
      }
      // Only an insert count of exactly 1 clears res; any other count makes write report the
      // INSERT text.
      if (pstmt.executeUpdate()==1) res = null;
    } finally {
      if(pstmt != null){pstmt.close(); pstmt = null;}
      }
    return res;
    }
  private  String deletejf_LongGenTable(Connection connection,Object conn,PAccessorGen paccessorGen,LongGenIncrAccessor paccessor)
      throws PException,SQLException {
    Object nullField = null;
    String res = null;
    PreparedStatement pstmt = null;
    try{
      // Deletion needs only the name, so neither accessor is consulted here.
      res = "DELETE FROM jf_LongGen WHERE Name = ?";
      pstmt = connection.prepareStatement("DELETE FROM jf_LongGen WHERE Name = ?");
      nullField = pname.encodeString();
      if (nullField == null) {
	pstmt.setNull(1,java.sql.Types.VARCHAR);
      } else {
	pstmt.setString(1,(String)nullField);
      }
      if (pstmt.executeUpdate()==1) res = null;
    } finally {
      if(pstmt != null){pstmt.close(); pstmt = null;}
      }
    return res;
    }

  // -------------------------------
  // Fields
  // -------------------------------

  /**
   * Stores the status of this <code>LongGenIncrBinding</code>.
   */
  protected transient byte status;
  /**
   * Stores the name of the <code>LongGenIncr</code> instance corresponding to this
   * <code>LongGenIncrBinding</code>.
   */
  protected transient PName pname;
  /** 
   * Defines the LongGenIncr binding's class mapping.
   */
  public transient LongGenIncrMapping pClassMapping;

}
