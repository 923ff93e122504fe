/*
 * Maps one persistent object to a row of the jf_ClassId table, keyed by CID (the long from
 * pname.encodeLong()) and holding the class name in CN. read, write and exist first ask
 * PStateGraph.nextStatePBinding for the next status from the current status and an action code; if
 * the answer is 5 they throw, and status changes only after the work succeeds (exist changes it
 * before querying). write picks delete, insert or update from the current status. Each helper
 * returns null when exactly one row changed, and otherwise returns its SQL text, which write turns
 * into an exception. The accessor is either the typed IdClassAccessor or a generic PAccessorGen
 * using the "className" field. Naming operations are passed on to the mapping's PBinder. pname
 * must be set before any database access.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.mckoi;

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
import org.objectweb.jorm.facility.naming.polymorphid.IdClassAccessor;
import org.objectweb.jorm.mapper.rdb.lib.RdbConnectionWrapper;
import org.objectweb.jorm.naming.api.PName;
import org.objectweb.medor.api.MedorException;
import org.objectweb.medor.eval.prefetch.api.PrefetchCache;
import org.objectweb.medor.tuple.api.Tuple;
import org.objectweb.util.monolog.api.BasicLevel;

public class IdClassBinding
    implements PBindingCtrl
{
  /**
   * Changed only by init, setStatus, or a successful read, write or exist, which store the next
   * state computed by PStateGraph.
   */
  protected transient byte status;               // Status of current object
  public transient IdClassMapping pClassMapping;  // Current mapping of the persistent class
  protected transient PName pname;                 // PName associated to this object

  public IdClassBinding() {}

  public IdClassBinding(PClassMapping pcm) {
    pClassMapping = (IdClassMapping) pcm;
  }

  /**
   * Links this binding to its mapping and resets its status and name.
   */
  public void init(PClassMapping pcm) throws PException {
    pClassMapping = (IdClassMapping) pcm;
    // Resets the binding. pname becomes null, so read, write or exist called before setPName fails
    // on pname.encodeLong().
    status = 4;
    pname = null;
  }

  /**
   * Writes the state held by the accessor to the data store, according
   * to the current status (delete, insert or update).
   * @param conn current connection.
   * @param pa accessor of the object to be written.
   */
  public void write(Object conn, PAccessor pa) throws PException {
    // Exactly one of these two ends up non-null; the SQL helpers use whichever one is set.
    IdClassAccessor paccessor = null;
    PAccessorGen paccessorGen = null;
    if (pa == null) {
        throw new PExceptionProtocol("Accessor must not be null");
    }
    if (pa instanceof IdClassAccessor) {
        paccessor = (IdClassAccessor) pa;
    } else if (pa instanceof PAccessorGen) {
        paccessorGen = (PAccessorGen) pa;
    } else {
        throw new PExceptionProtocol("Wrong type of accessor: " + pa);
    }
    
/**
 * Check if the write access is authorized. If yes, get the
 * next state, else throw a PExceptionProtocol.
 */
byte nextState = PStateGraph.nextStatePBinding(status, (byte) 7);
// A refused transition throws before any SQL runs, so status is left unchanged.
if (nextState == 5)
    throw new PExceptionProtocol("Unauthorized WRITE operation, status=" + status);

/**
 * Get the connection object from the Generic Connection.
 */
  Connection connection = 
      RdbConnectionWrapper.narrow2SQL(conn);

  try {
    // The branch depends on the current status, not nextState. Any status other than 2, 3 or 1
    // writes nothing but still moves status to nextState.
    if (status == 2) {
    /**
     * Remove the corresponding element.
     */
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
							       pClassMapping.logger.log(BasicLevel.DEBUG, "Remove");
   String sqlquery = deletejf_ClassIdTable(connection, conn, paccessorGen, paccessor);
   // For example, deleting a CID that has no row affects 0 rows, so the helper returns its DELETE
   // text and this line throws.
   if (sqlquery != null) throw new PExceptionIO("Risk to loose modifications to class [IdClass]: problematic SQL query -> {" + sqlquery + "}");

    } else if (status == 3) {
    /**
     * Insert the corresponding element.
     */
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
							       pClassMapping.logger.log(BasicLevel.DEBUG, "Insert");
    String sqlquery = insertjf_ClassIdTable(connection, conn, paccessorGen, paccessor);
   if (sqlquery != null) throw new PExceptionIO("Risk to loose modifications to class [IdClass]: problematic SQL query -> {" + sqlquery + "}");

    } else if (status == 1) {

    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
							       pClassMapping.logger.log(BasicLevel.DEBUG, "Update");
    String sqlquery = updatejf_ClassIdTable(connection, conn, paccessorGen, paccessor);
    if (sqlquery != null) throw new PExceptionIO("Risk to loose modifications to class [IdClass]: problematic SQL query -> {" + sqlquery + "}");
    } // end Update
  } catch (SQLException se) {
    // SQL failures become PExceptionIO, and status is not advanced.
    throw new PExceptionIO(se, "SQL problem while writing the DSI.");
} catch (IOException ioe) {
    throw new PExceptionIO(ioe, "Stream IO problem while writing the DSI.");
} 

    // Reached only when the statement ran without an exception and affected exactly one row.
    status = nextState;
  };

  /**
   * Reads the persistent fields from the data store into the accessor.
   * @param conn current connection.
   * @param pa accessor of the object to be read.
   */
public void read(Object conn, PAccessor pa) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
							       pClassMapping.logger.log(BasicLevel.DEBUG, "Read");

    IdClassAccessor paccessor = null;
    PAccessorGen paccessorGen = null;
    if (pa == null) {
        throw new PExceptionProtocol("Accessor must not be null");
    }
    if (pa instanceof IdClassAccessor) {
        paccessor = (IdClassAccessor) pa;
    } else if (pa instanceof PAccessorGen) {
        paccessorGen = (PAccessorGen) pa;
    } else {
        throw new PExceptionProtocol("Wrong type of accessor: " + pa);
    }
    
    /**
     * Check if the read access is authorized. If yes, get the
     * next state, else throw a PExceptionProtocol.
     */
    byte nextState = PStateGraph.nextStatePBinding(status, (byte) 6);
    if (nextState == 5)
        throw new PExceptionProtocol("Unauthorized READ operation, status=" + status);
    
    /**
     * Get the connection object from the Generic Connection.
     */
  Connection connection = 
      RdbConnectionWrapper.narrow2SQL(conn);

    /**
     * Read now the immediate class fields.
     */

  PreparedStatement pstmt = null;
  ResultSet resultSet = null;
  // Holds the first failure so that the finally block can close the statement before rethrowing
  // it; an error while closing is reported only if nothing failed earlier.
  PException e = null;
  try {

  pstmt = 
      connection.prepareStatement("SELECT jf_ClassId.CID, jf_ClassId.CN FROM jf_ClassId WHERE jf_ClassId.CID = ?");
      // The CID parameter comes from the bound name, so pname must not be null here.
      pstmt.setLong(1, pname.encodeLong());
  resultSet = pstmt.executeQuery();
    if (resultSet.next()) {
    Object fieldval;

    if (paccessor != null) {
    // Column 2 is CN, the class name. A SQL NULL becomes a null class name.
    fieldval = resultSet.getString(2);
    if (resultSet.wasNull()) { fieldval = null; }
      paccessor.paSetClassName((String) fieldval);
    } else if (paccessorGen != null) {
    fieldval = resultSet.getString(2);
    if (resultSet.wasNull()) { fieldval = null; }
      paccessorGen.paSetStringField("className",(String) fieldval);
    }
    }
    else {
      // Thrown inside the try, so the catch for PException keeps it and the finally block rethrows
      // it after closing resources.
      throw new PExceptionNoDSI("No entry matching with the following identifier: " + pname);
    } 
    
  }
  catch (PException pe)
      {
          e = pe;
      }
  catch (Exception pe)
      {
          e = new PExceptionIO(pe, "Problem while reading the DSI." );
      }
  finally
      {
          try {
              if (resultSet != null)
                  { resultSet.close(); resultSet = null; }
              if (pstmt != null)
                  { pstmt.close(); pstmt = null; }
          }
          
          catch (SQLException se)
              {
                  if (e == null)
                      {
                          e = new PExceptionIO(se, "Problem while closing ResultSet or Statment");
                      }
              }
          if (e != null) {
              throw e; 
          }
      }
  
    // Skipped whenever anything failed, because the finally block throws first.
    status = nextState;
};

    /**
     * Reads the persistent fields into the accessor, from the prefetch
     * cache when a tuple is available there, else from the data store.
     * @param conn current connection.
     * @param pa accessor of the object to be read.
     * @param txctx the current transaction context.
     */
    public void read(Object conn, PAccessor pa, Object txctx) throws PException {
	// Uses the prefetch cache only when one exists and a transaction context is given. If the
	// cache holds no tuple for pname, it falls back to the plain database read.
	PrefetchCache pc = pClassMapping.getPMapper().getPrefetchCache();
	if (pc != null && txctx != null) {
	    try {
		Tuple tuple =
		    pc.getPrefetchTuple(pname, pClassMapping, txctx);
		if (tuple != null) {
		    IdClassAccessor paccessor = null;
		    PAccessorGen paccessorGen = null;
		    if (pa == null) {
			throw new PExceptionProtocol("Accessor must not be null");
		    }
		    if (pa instanceof IdClassAccessor) {
			paccessor = (IdClassAccessor) pa;
		    } else if (pa instanceof PAccessorGen) {
			paccessorGen = (PAccessorGen) pa;
		    } else {
			throw new PExceptionProtocol("Wrong type of accessor: " + pa);
		    }
		    byte nextState = PStateGraph.nextStatePBinding(status, (byte) 6);
		    if (nextState == 5)
			throw new PExceptionProtocol("Unauthorized READ operation, status=" + status);
		    if (paccessor != null) {
							       // Tuple column 2 gives the class name, the same column position
							       // as CN in the SELECT of read(conn, pa).
							       paccessor.paSetClassName(tuple.getString(2));
		    } else if (paccessorGen != null) {
							       paccessorGen.paSetStringField("className",tuple.getString(2));
							   }
		    // The cache path makes the same state check as a database read but runs no SQL.
		    status = nextState;
		    return;
		}
	    } catch (MedorException me) {
		throw new PExceptionProtocol(me, "Problem while trying to prefetch data from Medor");
	    }
	}
	this.read(conn, pa);
    }

    /**
 * This method determines if the object mapped by this binding do
 * exist or not in the PDBMS.
 * @param conn current connection.
 * @return <code>true</code> if the object exists, <code>false</code>
 * otherwise.
 */
public boolean exist(Object conn) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
							       pClassMapping.logger.log(BasicLevel.DEBUG, "Exist");

  byte nextState = PStateGraph.nextStatePBinding(status, (byte) 5);
  if (nextState == 5)
      throw new PExceptionProtocol("Unauthorized EXIST operation, status=" + status);
  // Status moves forward before the query runs, so it stays changed even if the SELECT then
  // throws.
  status = nextState;

    /**
     * Get the connection object from the Generic Connection.
     */
  Connection connection = 
      RdbConnectionWrapper.narrow2SQL(conn);
  
  PreparedStatement pstmt=null;
  ResultSet rs = null;
  PExceptionIO io = null;
  boolean exist = false;
  try {
      
      pstmt = 
          connection.prepareStatement("SELECT jf_ClassId.CID FROM jf_ClassId WHERE jf_ClassId.CID = ?");
      pstmt.setLong(1, pname.encodeLong());
      rs = pstmt.executeQuery();
      // True when at least one row has this CID; the row's contents are not read.
      exist = rs.next();
  } catch (SQLException se) {
      io = new PExceptionIO(se, "SQL problem while testing the existence of a DSI.");
  } finally {
      try {
          if (rs != null)   {rs.close();    rs = null;}
          if (pstmt != null){pstmt.close(); pstmt = null;}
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
 * This method exports an object on a specified parent. If the
 * object was already exported on this parent, this call is
 * just a way to lookup this object. In the same way, if the
 * object was already exported somewhere else, this call has
 * the same effect as first un`export'ing the oject on its
 * first parent, and then export'ing it on the new parent.
 * @param conn current connection.
 * @return the name of the object in the new context
 */
public PName export(Object conn) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
							       pClassMapping.logger.log(BasicLevel.DEBUG, "Export");

  // The binder gets this binding and produces the resulting name.
  return pClassMapping.getPBinder().export(conn, this);
}

/**
 * This method exports an object on a specified parent. If the
 * object was already exported on this parent, this call is
 * just a way to lookup this object. In the same way, if the
 * object was already exported somewhere else, this call has
 * the same effect as first un`export'ing the oject on its
 * first parent, and then export'ing it on the new parent.
 * The hints parameter is there to tell the PBinder to use this
 * PName instead of generating a new one.
 * @param conn current connection.
 * @param hints hint
 * @return the name of the object in the new context
 */
public PName export(Object conn, Object hints) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
							       pClassMapping.logger.log(BasicLevel.DEBUG, "Export with hints");

  // The hints are passed to the binder unchanged.
  return pClassMapping.getPBinder().export(conn, this, hints);
}

/**
 * This method unexports an object from a specified parent. 
 * @param conn current connection.
 */
public void unexport(Object conn) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
							       pClassMapping.logger.log(BasicLevel.DEBUG, "Unexport");

  // The binder receives the current pname, which may be null if the binding was never named.
  pClassMapping.getPBinder().unexport(conn, pname, this);
}

public void bind(PName pn) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
							       pClassMapping.logger.log(BasicLevel.DEBUG, "Bind");

  // If the binding already has a name, it is unbound first so that the binder keeps it under one
  // name only. This method never assigns pname itself.
  if (pname != null) {
    pClassMapping.getPBinder().unbind(this);
  }
  pClassMapping.getPBinder().bind(pn, this);
}

public void unbind() throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
							       pClassMapping.logger.log(BasicLevel.DEBUG, "Unbind");

  pClassMapping.getPBinder().unbind(this);
}

public PClassMapping getPClassMapping() {
  return pClassMapping;
}

public PName getPName() {
  return pname;
}

public byte getStatus() {
  return status;
}

/**
 * No checks: the name and status can be set directly, skipping the PStateGraph transition rules.
 */
public void setPName(PName pn) {
    pname = pn;
}

public void setStatus(byte s) {
    status = s;
}
    
private String updatejf_ClassIdTable(Connection connection, Object conn,
                               PAccessorGen paccessorGen, 
				  IdClassAccessor paccessor)
		throws PException, SQLException,
	       IOException {
      Object nullField = null;
      // Holds the SQL text and is reset to null only on success; the caller treats a non-null
      // result as a failed write.
      String res = null;
      
      PreparedStatement pstmt=null;
      try {
	  if (paccessor != null) {
	      res = "UPDATE jf_ClassId SET CN = ? "+
                  "WHERE CID = ?";
	      pstmt = connection.prepareStatement("UPDATE jf_ClassId SET CN = ? "+
                                                  "WHERE CID = ?");
	      nullField = paccessor.paGetClassName();
	      if (nullField == null) {
		  // A null class name is written as a VARCHAR NULL.
		  pstmt.setNull(1, java.sql.Types.VARCHAR);
	      } else {
		  pstmt.setString(1, (String) nullField);
	      }  
	      // SET CN is parameter 1 and WHERE CID is parameter 2, so the key is bound last.
	      pstmt.setLong(2, pname.encodeLong());
          } else if (paccessorGen != null) {
	      res = "UPDATE jf_ClassId SET CN = ? "+
                  "WHERE CID = ?";
	      pstmt = connection.prepareStatement("UPDATE jf_ClassId SET CN = ? "+
                                                  "WHERE CID = ?");
	      nullField = paccessorGen.paGetStringField("className");
	      if (nullField == null) {
		  pstmt.setNull(1, java.sql.Types.VARCHAR);
	      } else {
		  pstmt.setString(1, (String) nullField);
	      }
	      pstmt.setLong(2, pname.encodeLong());
          } // end paccess
	  // Exactly one updated row counts as success. With 0 rows, for example when the CID is
	  // missing, the UPDATE text is returned.
	  if (pstmt.executeUpdate() == 1) res = null;
      } finally {
          if (pstmt != null) {
              pstmt.close(); pstmt = null;                                }
      } 
      return res;
  }

private String insertjf_ClassIdTable(Connection connection, Object conn,
                               PAccessorGen paccessorGen, 
				  IdClassAccessor paccessor)
		throws PException, SQLException,
	       IOException { 
      Object nullField = null;
      String res = null;
      
      PreparedStatement pstmt=null;
      try {
	  if (paccessor != null) {
	      res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
	      pstmt = connection.prepareStatement("INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
	      // Here CID is parameter 1 and CN parameter 2, the reverse of the UPDATE.
	      pstmt.setLong(1, pname.encodeLong());
	      nullField = paccessor.paGetClassName();
	      if (nullField == null) {
		  pstmt.setNull(2, java.sql.Types.VARCHAR);
	      } else {
		  pstmt.setString(2, (String) nullField);
	      }  
          } else if (paccessorGen != null) {
	      res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
	      pstmt = connection.prepareStatement("INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
	      pstmt.setLong(1, pname.encodeLong());
	      nullField = paccessorGen.paGetStringField("className");
	      if (nullField == null) {
		  pstmt.setNull(2, java.sql.Types.VARCHAR);
	      } else {
		  pstmt.setString(2, (String) nullField);
	      }
          } // end paccess
	  // An insert that runs without error normally affects one row. A duplicate key usually raises
	  // SQLException instead, which write wraps in PExceptionIO.
	  if (pstmt.executeUpdate() == 1) res = null;
      } finally {
          if (pstmt != null) {
              // The statement is closed even when executeUpdate throws.
              pstmt.close(); pstmt = null;                                                                                }
      } 
      return res;
  }

private String deletejf_ClassIdTable(Connection connection, Object conn,
                                     PAccessorGen paccessorGen, 
				  IdClassAccessor paccessor)
		throws PException, SQLException { 
Object nullField = null;
String res = null;

  PreparedStatement pstmt=null;
  try {
      // Deletion uses only pname; neither accessor is read.
      res = "DELETE FROM jf_ClassId WHERE CID = ?";
      pstmt = connection.prepareStatement("DELETE FROM jf_ClassId WHERE CID = ?");
	pstmt.setLong(1, pname.encodeLong());
      // Exactly one deleted row counts as success, otherwise the DELETE text is returned.
      if (pstmt.executeUpdate() == 1) res = null;
  } finally {
      if (pstmt != null) {
          pstmt.close(); pstmt = null;                                }
  } 
  return res;
}
}
