/*
 * Moves the class id of a ClassId object between an accessor and a row of table jf_ClassId, where
 * CN holds the encoded PName and CID holds the long id. Each read, write and exist call first asks
 * PStateGraph for the next status, given the current status and an action code. The call is
 * refused when the answer is 5, and the new status is stored only after the work succeeds, except
 * in exist. write picks DELETE, INSERT or UPDATE from the current status through three private
 * helpers. The mapping supplies the logger, the binder and the field name used with generic
 * accessors.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.firebird;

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

/**
 * Binds ClassId instances to their rows in the jf_ClassId table.
 */

public class ClassIdBinding implements PBindingCtrl {

    /**
     * Status of the binding.
     */
    protected transient byte status;

    /**
     * PClassMapping for the binding.
     */
    public transient ClassIdMapping pClassMapping;
    /**
     * Key of the row: its encodeString() value is bound to CN in every SELECT, INSERT, UPDATE and
     * DELETE below; init clears it and setPName or the binder sets it.
     */
    protected transient PName pname;

    /**
     *  Default constructor for the binding.
     */
    public ClassIdBinding() {
    }

    /**
     * @param pcm The PClassMapping of the managed object.
     */
    public ClassIdBinding(PClassMapping pcm) {
	// The cast makes any mapping other than a ClassIdMapping fail here with ClassCastException;
	// unlike init, this constructor leaves status at 0 and pname null.
	this.pClassMapping = (ClassIdMapping)pcm; 
    }

    /**
     * Initializes a binding with a PClassMapping.
     * @param pcm the PClassMapping of the managed object.
     */
    public void init(PClassMapping pcm) throws PException {
	this.pClassMapping = (ClassIdMapping)pcm; 
	// Resets the status to 4, the state the next PStateGraph transition starts from, and drops any
	// earlier name so a reused binding is not tied to an old row.
	status = 4;
	pname = null;
    }

    /**
     * Writes the data from the accessor into the DSI.
     * @param conn Database connection.
     * @param pa Instance contenning the data to write in the DSI.
     * @throw PException if an exception occurs while writing the DSI.
     */
    public void write(Object conn, PAccessor pa) throws PException {
	ClassIdAccessor pacc = null;
	PAccessorGen paGen = null;
	if (pa == null) {
	    throw new PExceptionProtocol("Accessor must not be null");        
	}
	// Two accessor kinds are accepted: a typed ClassIdAccessor, or a generic PAccessorGen
	// addressed by field name; afterwards exactly one of pacc and paGen is non-null and the
	// helpers branch on which one.
	if (pa instanceof ClassIdAccessor) {
	    pacc = (ClassIdAccessor)pa;
	} else  if (pa instanceof PAccessorGen) {
	    paGen = (PAccessorGen)pa;
	} else { 
	    throw new PExceptionProtocol("Wrong type of accessor: " + pa);
	}
	// 7: write action; 5: forbidden transition
	byte ret = PStateGraph.nextStatePBinding(status, (byte) 7);
	// The transition is checked before the connection is touched, so a forbidden write changes
	// neither the database nor status.
	if (ret == 5) {
	    throw new PExceptionProtocol("Unauthorized WRITE operation, status=" + status);
	}
	Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
	try {
	    // The current status, not the new one, selects the SQL: 2 deletes, 3 inserts, 1 updates;
	    // any other allowed status runs no statement but still moves to ret.
	    if (status == 2) {
		if ((pClassMapping != null) && 
		    (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)))
		    pClassMapping.logger.log(BasicLevel.DEBUG, "Remove"); 
		String outstandingQuery = deletejf_ClassIdTable(connection, conn, paGen, pacc);
		// A non-null result is the text of a statement that did not change exactly one row, for
		// example an UPDATE whose CN matched nothing; it becomes a PExceptionIO and status keeps
		// its old value.
		if (outstandingQuery != null) {
		    throw new PExceptionIO("Risk to loose modifications to class " +
						"[ClassId]: problematic SQL query -> {" + 
						outstandingQuery + "}");
		}
	    } else if (status == 3) {
		if ((pClassMapping != null) && 
		    (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)))
		    pClassMapping.logger.log(BasicLevel.DEBUG, "Insert"); 
		String outstandingQuery = insertjf_ClassIdTable(connection, conn, paGen, pacc);
		if (outstandingQuery != null) {
		    throw new PExceptionIO("Risk to loose modifications to class " +
						"[ClassId]: problematic SQL query -> {" + 
						outstandingQuery + "}");
		}
	    } else if (status == 1) {
		if ((pClassMapping != null) && 
		    (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)))
		    pClassMapping.logger.log(BasicLevel.DEBUG, "Update"); 
		String outstandingQuery = updatejf_ClassIdTable(connection, conn, paGen, pacc);
		if (outstandingQuery != null) {
		    throw new PExceptionIO("Risk to loose modifications to class " +
						"[ClassId]: problematic SQL query -> {" + 
						outstandingQuery + "}");
		}
	    }
	} catch (SQLException se) {
	    // SQL and stream failures are wrapped as PExceptionIO; the status assignment below is
	    // skipped, so the binding stays in its previous state.
	    throw new PExceptionIO(se, "SQL problem while writing the DSI.");
	} catch (IOException ioe) {
	    throw new PExceptionIO(ioe, "Stream IO problem while writing the DSI.");
	}
	// Reached only when the chosen statement, if any, changed exactly one row.
	status = ret;
    }

    /**
     * Reads the data in the DSI to the accessor.
     * @param conn Database connection.
     * @param pa Instance to load with data from the DSI.
     * @throw PException if an exception occurs while reading the DSI.
     */ 
    public void read(Object conn, PAccessor pa) 
	throws PException {
	if ((pClassMapping != null) && 
	    (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)))
	    pClassMapping.logger.log(BasicLevel.DEBUG, "Read"); 
	ClassIdAccessor pacc = null;
	PAccessorGen paGen = null;
	if (pa == null) {
	    throw new PExceptionProtocol("Accessor must not be null");        
	}
	if (pa instanceof ClassIdAccessor) {
	    pacc = (ClassIdAccessor)pa;
	} else  if (pa instanceof PAccessorGen) {
	    paGen = (PAccessorGen)pa;
	} else { 
	    throw new PExceptionProtocol("Wrong type of accessor: " + pa);
	}
	// 6: read action; 5: forbidden transition
	byte ret = PStateGraph.nextStatePBinding(status, (byte) 6);
	if (ret == 5) {
	    throw new PExceptionProtocol("Unauthorized READ operation, status=" + status);
	}
	Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
	PreparedStatement pstmt = null;
	ResultSet rs = null;
	PException pe = null;
	try {
	    pstmt = 
		connection.prepareStatement("SELECT jf_ClassId.CID, jf_ClassId.CN " +
		    "FROM jf_ClassId " +
		    "WHERE jf_ClassId.CN = ?");
	    // Matches on the encoded name, so pname must have been set through bind or setPName before
	    // reading.
	    pstmt.setString(1, pname.encodeString()); 
	    rs = pstmt.executeQuery();
	    // Only the first row is used; CID is column 1 of the SELECT and is copied as a long into
	    // whichever accessor was given.
	    if (rs.next()) { 
		int i = 1;
		if (pacc != null) {
		    pacc.paSetClassId(rs.getLong(i));
		    i++;
		} else if (paGen != null) {
		    paGen.paSetLongField(ClassIdMapping.classId_NAME, rs.getLong(i));
		    i++;
		}
	    } else {
		// A missing row gives PExceptionNoDSI, which the first catch keeps unchanged instead of
		// wrapping it as an IO problem.
		throw new PExceptionNoDSI("No entry matching with the following " + 
					       "identifier: " + pname);
	    }
	} catch (PException pex) {
	    // Failures are held in pe so the finally block can close the result set and statement
	    // before rethrowing.
	    pe = pex;
	} catch (Exception se) {
	    pe = new PExceptionIO(se, "Problem while reading the DSI.");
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
		// A close failure is reported only when nothing failed earlier, so the first error is the
		// one thrown.
		if (pe == null) {
		    pe = new PExceptionIO(se, "Problem while closing " +
					       "ResultSet or Statment");
		}
	    }
	    if (pe != null) {
		throw pe;
	    }
	}
        // Status advances only after a row was found and copied.
        status = ret;
    }
    /**
     * Reads data from the prefetch cache of the given transaction context when
     * a prefetched tuple is available, otherwise from the DSI.
     * @param conn Database connection.
     * @param pa Instance to load with data.
     * @param txctx The transaction context used to look up the prefetch cache.
     * @throw PException if an exception occurs while reading the data.
     */
    public void read(Object conn, PAccessor pa, Object txctx) throws PException {
      // The prefetch cache comes from the mapping's mapper; without a cache or a transaction
      // context, the else branch does the plain database read.
      PrefetchCache pc = pClassMapping.getPMapper().getPrefetchCache();
      if (pc != null && txctx != null) {
	try {
	  Tuple pt = pc.getPrefetchTuple(pname, pClassMapping, txctx);

	  // No tuple was prefetched for this name in this transaction, so the SELECT path runs and
	  // does its own accessor and status checks.
	  if(pt == null) {
	    read(conn, pa);
	    return;
	  }

	  ClassIdAccessor pacc = null;
	  PAccessorGen paGen = null;
	  if (pa == null) {
	    throw new PExceptionProtocol("Accessor must not be null");        
	  }
	  if (pa instanceof ClassIdAccessor) {
	    pacc = (ClassIdAccessor) pa;
	  } else  if (pa instanceof PAccessorGen) {
	    paGen = (PAccessorGen)pa;
	  } else { 
	    throw new PExceptionProtocol("Wrong type of accessor: " + pa);
	  }
	  // Verify the status
	  byte ret = PStateGraph.nextStatePBinding(status, (byte) 6);
	  if (ret == 5) {
	    throw new PExceptionProtocol("Unauthorized READ operation, status=" + status);
	  }
	  {
	    int i = 1;
	    if(pacc != null) {
	      // Index 1 of the tuple holds the class id, the same position CID has in the SELECT of
	      // the plain read.
	      pacc.paSetClassId(pt.getLong(i));
	      i++;
	    } else if(paGen != null) {
	      paGen.paSetLongField(ClassIdMapping.classId_NAME, pt.getLong(i));
	      i++;
	    }
	  }
	  status = ret;
	} catch (MedorException me) {
	  // Only Medor errors raised by the cache are wrapped here; PExceptions from the fallback read
	  // pass through unchanged.
	  throw new PExceptionProtocol(me, "Problem while trying to prefetch data from Medor");
	}
      } else {
	read(conn, pa);
      }
    }

    /**
     * Tests whether the data exists in the DSI.
     * @param conn Database connection.
     * @throw PException if an exception occurs while querying the DSI.
     */
    public boolean exist(Object conn) throws PException {
	if ((pClassMapping != null) && 
	    (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)))
	    pClassMapping.logger.log(BasicLevel.DEBUG, "Exist"); 
        // 5: exist action, and also the forbidden transition
        byte ret = PStateGraph.nextStatePBinding(status, (byte) 5);
        if (ret == 5) {
	    throw new PExceptionProtocol("Unauthorized EXIST operation, status=" + status);
        }
        // Unlike read and write, the new status is stored before the query runs, so it stays
        // changed even when the query throws.
        status = ret;
	Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
	PreparedStatement pstmt = null;
	boolean res = false;
	ResultSet rs = null;
	PException pe = null;
	try {
	    pstmt = 
		connection.prepareStatement("SELECT jf_ClassId.CN " +
		    "FROM jf_ClassId " +
		    "WHERE jf_ClassId.CN = ?");
	    pstmt.setString(1, pname.encodeString()); 
	    rs = pstmt.executeQuery();
	    // Any matching row makes the result true; the CN value itself is never read.
	    if (rs.next()) { 
		res = true;
	    } else {
		res = false;
	    }
	} catch (SQLException se) {
	    pe = new PExceptionIO(se, "SQL problem while testing the existence " +
				       "of a DSI.");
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
		if (pe == null) {
		    pe = new PExceptionIO(se, "Problem while closing " +
					       "ResultSet or Statment");
		}
	    }
	    if (pe != null) {
		throw pe;
	    }
	}
	return res;
    }

    /**
     * Exports the bound object.
     * @return The PName of the exported object.
     */
    public PName export(Object conn) throws PException {
	if ((pClassMapping != null) && 
	    (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)))
	    pClassMapping.logger.log(BasicLevel.DEBUG, "Export"); 
	// Delegates to the mapping's binder, passing this binding; the returned PName comes from the
	// binder.
	return pClassMapping.getPBinder().export(conn, this);
    }

    public PName export(Object conn, Object hints) throws PException {
	if ((pClassMapping != null) && 
	    (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)))
	    pClassMapping.logger.log(BasicLevel.DEBUG, "Export with hints");
	return pClassMapping.getPBinder().export(conn, this, hints);
    }

    /**
     * Unexports the bound object.
     */
    public void unexport(Object conn) throws PException {
	if ((pClassMapping != null) && 
	    (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)))
	    pClassMapping.logger.log(BasicLevel.DEBUG, "Unexport"); 
	// Unexports by the current pname, so the binding is expected to be bound at this point.
	pClassMapping.getPBinder().unexport(conn, pname, this);
    }

    /**
     * Binds this binding to the given PName.
     */
    public void bind(PName pname) throws PException {
	if ((pClassMapping != null) && 
	    (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)))
	    pClassMapping.logger.log(BasicLevel.DEBUG, "Bind"); 
	// A binding that already holds a name is first unbound through the binder; this method never
	// assigns this.pname itself.
	if (this.pname != null) {
	    pClassMapping.getPBinder().unbind(this);
	}
	pClassMapping.getPBinder().bind(pname, this);
    }

    /**
     * Unbinds this binding.
     */
    public void unbind() throws PException {
	if ((pClassMapping != null) && 
	    (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)))
	    pClassMapping.logger.log(BasicLevel.DEBUG, "Unbind"); 
	pClassMapping.getPBinder().unbind(this);
    }

    /**
     * Returns the PClassMapping.
     */
    public PClassMapping getPClassMapping() {
	return pClassMapping;
    }

    /**
     * Returns the PName of the entry.
     */
    public PName getPName() {
	return pname;
    }

    /**
     * Returns the status of the binding.
     */
    public byte getStatus() {
	return status;
    }

    /**
     * Sets the key used by the SQL statements directly, without going through the binder.
     */
    public void setPName(PName pname) {
	this.pname = pname;
    }

    public void setStatus(byte s) {
	// Overrides the status directly, bypassing the PStateGraph checks made by read, write and
	// exist.
	this.status = s;
    }

    /**
     * Runs the UPDATE for the current pname and returns null when exactly one row changed,
     * otherwise the SQL text so write can report it; res is filled before executing, so a count of
     * 0 for a missing row leaves it set.
     */
    private String updatejf_ClassIdTable(Connection connection, 
				Object conn,
				PAccessorGen paGen,
				ClassIdAccessor pacc)
							throws PException,
								SQLException,
								IOException {
	Object obj = null;
	String res = null;

	PreparedStatement pstmt = null;
	try {
	    if (pacc != null) {
			res = "UPDATE jf_ClassId " +
			    "SET CID = ? " +
			    "WHERE CN = ?";
		pstmt = connection.prepareStatement("UPDATE jf_ClassId " +
					    "SET CID = ? " +
					    "WHERE CN = ?");

			// CID comes from the typed getter here, and from the classId field of the generic
			// accessor in the branch below.
			pstmt.setLong(1, pacc.paGetClassId());

					obj = pname.encodeString();
					// A null encoded name is bound as SQL NULL of type VARCHAR rather than passed
					// to setString.
					if (obj == null) {
							pstmt.setNull(2, java.sql.Types.VARCHAR);
					} else {
							pstmt.setString(2,(String) obj);
					}


	    } else if (paGen != null) {
			res = "UPDATE jf_ClassId " +
			    "SET CID = ? " +
			    "WHERE CN = ?";
		pstmt = connection.prepareStatement("UPDATE jf_ClassId " +
					    "SET CID = ? " +
					    "WHERE CN = ?");

			pstmt.setLong(1, paGen.paGetLongField(ClassIdMapping.classId_NAME));

					obj = pname.encodeString();
					if (obj == null) {
							pstmt.setNull(2, java.sql.Types.VARCHAR);
					} else {
							pstmt.setString(2,(String) obj);
					}

	    }

	    if (pstmt.executeUpdate() == 1) {
		res = null;
	    }
	} finally  {
 	    // Closing in finally releases the statement also when executeUpdate throws; the exception
 	    // then propagates to write.
 	    if (pstmt != null) {
		pstmt.close();
		pstmt = null;
	    }
	}
	return res;
    }


    /**
     * Same pattern as the update helper, with an INSERT of CID and CN; an update count of 1 clears
     * the returned query text.
     */
    private String insertjf_ClassIdTable(Connection connection, 
				Object conn,
				PAccessorGen paGen,
				ClassIdAccessor pacc)
							throws PException,
								SQLException,
								IOException {
	Object obj = null;
	String res = null;

	PreparedStatement pstmt = null;
	try {
	    if (pacc != null) {
			res = "INSERT INTO jf_ClassId " +
			    "(CID, CN) " +
			    "VALUES (?, ?)";
	        pstmt = connection.prepareStatement("INSERT INTO jf_ClassId " +
					    "(CID, CN) " +
					    "VALUES (?, ?)");

			pstmt.setLong(1, pacc.paGetClassId());

					obj = pname.encodeString();
					if (obj == null) {
							pstmt.setNull(2, java.sql.Types.VARCHAR);
					} else {
							pstmt.setString(2,(String) obj);
					}


	    } else if (paGen != null) {
			res = "INSERT INTO jf_ClassId " +
			    "(CID, CN) " +
			    "VALUES (?, ?)";
	        pstmt = connection.prepareStatement("INSERT INTO jf_ClassId " +
					    "(CID, CN) " +
					    "VALUES (?, ?)");

			pstmt.setLong(1, paGen.paGetLongField(ClassIdMapping.classId_NAME));

					obj = pname.encodeString();
					if (obj == null) {
							pstmt.setNull(2, java.sql.Types.VARCHAR);
					} else {
							pstmt.setString(2,(String) obj);
					}

	    }

	    if (pstmt.executeUpdate() == 1) {
		res = null;
	    }
	} finally  {
 	    if (pstmt != null) {
		pstmt.close();
		pstmt = null;
	    }
	}
	return res;
    }


    /**
     * Deletes the row whose CN equals the encoded pname; neither accessor is read since only the
     * key is needed, and a count other than 1 returns the SQL text.
     */
    private String deletejf_ClassIdTable(Connection connection, 
				Object conn,
				PAccessorGen paGen,
				ClassIdAccessor pacc)
		throws PException,
		    SQLException {
	Object obj = null;
	String res = null;
	PreparedStatement pstmt = null;
	try {
				res = "DELETE " +
			    "FROM jf_ClassId " +
			    "WHERE CN = ?";
 	    pstmt = connection.prepareStatement("DELETE " +
					    "FROM jf_ClassId " +
					    "WHERE CN = ?");

			obj = pname.encodeString();
			if (obj == null) {
					pstmt.setNull(1, java.sql.Types.VARCHAR);
			} else {
					pstmt.setString(1, (String) obj);
			}

	    if (pstmt.executeUpdate() == 1) {
		res = null;
	    }
 	} finally  {
 	    if (pstmt != null) {
		pstmt.close();
		pstmt = null;
	    }
	}
	return res;
    }

}
