/*
 * Stores and loads one row of the jf_ClassId table, which pairs a numeric identifier (CID, taken
 * from pname.encodeLong()) with a class name (CN). Every data-store operation first asks
 * PStateGraph for the next binding status from the current one and refuses the call when that
 * yields 5. write then picks delete, insert or update from the current status and stores the new
 * status only after the SQL succeeded. The class name travels either through an IdClassAccessor or
 * through a generic PAccessorGen under the field name "className". Naming operations (export,
 * bind, unbind) are handed to the PBinder of the IdClassMapping.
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
import org.objectweb.jorm.facility.naming.polymorphid.IdClassAccessor;
import org.objectweb.jorm.mapper.rdb.lib.RdbConnectionWrapper;
import org.objectweb.jorm.naming.api.PName;
import org.objectweb.medor.api.MedorException;
import org.objectweb.medor.eval.prefetch.api.PrefetchCache;
import org.objectweb.medor.tuple.api.Tuple;
import org.objectweb.util.monolog.api.BasicLevel;

/**
 * Binding implementation for RDB mapper.
 */
public class IdClassBinding implements PBindingCtrl {

    /**
     * Binding status.
     */ 
    protected transient byte status;

    /**
     * Stores a reference to the corresponding PClassMapping object.
     */
    public transient IdClassMapping pClassMapping;

    /**
     * The DSI identifier.
     */
    protected transient PName pname;

    /**
     * Default constructor.
     */
    public IdClassBinding() {
    }

    /**
     * Contructor with the PClassMapping.
     * @param pcm The corresponding PClassMapping
     */
    public IdClassBinding(PClassMapping pcm) {
        // The cast requires an IdClassMapping; any other PClassMapping fails here with a
        // ClassCastException.
        pClassMapping = (IdClassMapping)pcm;
    }

    /**
     * Initialize the binding.
     * @param pcm The corresponding PClassMapping
     * @exception PException if the method call is not authorized in the 
     *                       current state
     */
    public void init(PClassMapping pcm) throws PException {
        pClassMapping = (IdClassMapping)pcm;
        // Resets the binding: status becomes 4 and the name is cleared, so a name must be set
        // again through setPName or bind before read, write or exist, all of which use
        // pname.encodeLong() as the CID.
        status = 4;
        pname = null;
    }

    /**
     * Write a DSI instance into the underlying data store.
     * @param conn A connection object
     * @param pa A PAccessor or PAccessorGen instance
     * @exception PException if the method call is not authorized in the 
     *                       current state
     */  
    public void write(Object conn, PAccessor pa) throws PException {
        org.objectweb.jorm.facility.naming.polymorphid.IdClassAccessor paccessor = null;
        PAccessorGen paccessorGen = null;
        // IdClassAccessor is tested first, so an object implementing both interfaces is handled
        // through its typed methods; after this chain exactly one of paccessor and paccessorGen is
        // non-null, or an exception was thrown.
        if (pa == null) {
            throw new PExceptionProtocol("Accessor must not be null");
        } else if (pa instanceof org.objectweb.jorm.facility.naming.polymorphid.IdClassAccessor) {
            paccessor  = (org.objectweb.jorm.facility.naming.polymorphid.IdClassAccessor)pa;
        } else if (pa instanceof PAccessorGen) {
            paccessorGen = (PAccessorGen)pa;
        } else {
            throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        }
        // 7: write control, 5: error state
        byte nextState = PStateGraph.nextStatePBinding(status, (byte)7);
        // The state check runs before any SQL, so a refused write leaves both the table and status
        // untouched.
        if (nextState == 5) {
            throw new PExceptionProtocol(
                    "Unauthorized WRITE operation, status=" + status);
        }
        // narrow2SQL turns the caller's connection object into the JDBC Connection the helper
        // below runs its statement on.
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        try {
            // Status 2 deletes the row, 3 inserts it and 1 updates it; any other permitted status
            // runs no SQL but still moves to nextState.
            if (status == 2) {
                if (pClassMapping != null && pClassMapping.logger.isLoggable(
                        BasicLevel.DEBUG)) {
                    pClassMapping.logger.log(BasicLevel.DEBUG, "Remove");
                }
                String sqlquery = deletejf_ClassIdTable(connection, conn, paccessorGen, paccessor);
                // Each helper returns null when exactly one row was affected and its SQL text
                // otherwise; for example, an update whose CID matches no row returns "UPDATE
                // jf_ClassId SET CN = ? WHERE CID = ?", which ends up in this exception message.
                if (sqlquery != null) {
                    throw new PExceptionIO("Risk to loose modifications to class " +
                        "[IdClass]: problematic SQL query -> {" + sqlquery + 
                        "}");
                } 
            } else if (status == 3) {
                if (pClassMapping != null && pClassMapping.logger.isLoggable(
                        BasicLevel.DEBUG)) {
                    pClassMapping.logger.log(BasicLevel.DEBUG, "Insert");
                }
                String sqlquery = insertjf_ClassIdTable(connection, conn, paccessorGen, paccessor);
                if (sqlquery != null) {
                    throw new PExceptionIO("Risk to loose modifications to class " +
                        "[IdClass]: problematic SQL query -> {" + sqlquery + 
                        "}");
                }
            } else if (status == 1) {
                if (pClassMapping != null && pClassMapping.logger.isLoggable(
                        BasicLevel.DEBUG)) {
                    pClassMapping.logger.log(BasicLevel.DEBUG, "Update");
                }
                String sqlquery = updatejf_ClassIdTable(connection, conn, paccessorGen, paccessor);
                if (sqlquery != null) {
                    throw new PExceptionIO("Risk to loose modifications to class " +
                        "[IdClass]: problematic SQL query -> {" + sqlquery + 
                        "}");
                }
            }
        } catch (SQLException se) {
            throw new PExceptionIO(se, "SQL problem while writing the DSI.");
        } catch (IOException ioe) {
            throw new PExceptionIO(ioe, "Stream IO problem while writing the DSI.");
        }
        // Reached only when the SQL succeeded, so a failed write keeps the old status.
        status = nextState;
    }      

    /**
     * Read the DSI into a PAccessor or PAccessorGen instance.
     * @param conn A connection object
     * @param pa A PAccessor or PAccessorGen instance
     * @exception PException if the method call is not authorized in the 
     *                       current state
     */
    public void read(Object conn, PAccessor pa) throws PException {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(
                BasicLevel.DEBUG)) {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Read");
        }
        org.objectweb.jorm.facility.naming.polymorphid.IdClassAccessor paccessor = null;
        PAccessorGen paccessorGen = null;
        if (pa == null) {
            throw new PExceptionProtocol("Accessor must not be null");
        } else if (pa instanceof org.objectweb.jorm.facility.naming.polymorphid.IdClassAccessor) {
            paccessor  = (org.objectweb.jorm.facility.naming.polymorphid.IdClassAccessor)pa;
        } else if (pa instanceof PAccessorGen) {
            paccessorGen = (PAccessorGen)pa;
        } else {
            throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        }
        // 6: read control, 5: error state
        byte nextState = PStateGraph.nextStatePBinding(status, (byte)6);
        if (nextState == 5) {
            throw new PExceptionProtocol(
                    "Unauthorized READ operation, status=" + status);
        }

        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        // Statement and result set are declared outside the try so the finally block can close
        // whichever of them was opened.
        PreparedStatement pstmt = null;
	ResultSet resultSet = null;
        Object fieldval = null;
        // Holds the first failure so the finally block can close resources before rethrowing it;
        // since a PException is stored here, PException is an unchecked exception.
        RuntimeException e = null;
        try {
            {
                pstmt = connection.prepareStatement( 
            "SELECT jf_ClassId.CID, jf_ClassId.CN FROM jf_ClassId WHERE jf_ClassId.CID = ?");
			// set the identifier parameter
            pstmt.setLong(1,pname.encodeLong());
			resultSet = pstmt.executeQuery();
			// one tuple expected
			if (resultSet.next()) {

						// class name column
						if (paccessor != null) {
							// Column 2 is CN in the SELECT list; an SQL NULL reaches the accessor
							// as a null class name.
							fieldval = resultSet.getString(2);
                            if (resultSet.wasNull()) {
                                fieldval = null;
                            }
                            paccessor.paSetClassName((String)fieldval);
						} else if (paccessorGen != null) {
							fieldval = resultSet.getString(2);
                            if (resultSet.wasNull()) {
                                fieldval = null;
                            }
                            paccessorGen.paSetStringField("className", (String)fieldval);
						}
			} else { //resultset.next
				// A missing row raises PExceptionNoDSI, which the PException catch below keeps as
				// it is instead of wrapping it as an IO error.
				throw new PExceptionNoDSI(
						        "No entry matching with the following identifier: " +
						        pname);
			}


            }
        } catch (PException pe) {
            e = pe;
        } catch (Exception pe) {
            // Any other failure, from JDBC or from the accessor, is wrapped in PExceptionIO.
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
				// A close failure is reported only when nothing failed earlier, so the first error
				// is the one the caller sees.
				if (e == null) {
					e = new PExceptionIO(se, "Problem while closing ResultSet or Statment");
				}
			}
			// Throwing here skips the status update below, so a failed read keeps the old status.
			if (e != null) {
				throw e;
			}
		}
		status = nextState;
    }   

    /**
     * Read the DSI into a PAccessor or PAccessorGen instance.
     * @param conn A connection object
     * @param pa A PAccessor or PAccessorGen instance
     * @exception PException if the method call is not authorized in the 
     *                       current state
     */
    public void read(Object conn, PAccessor pa, Object txctx) 
        throws PException {
        // Uses the mapper's prefetch cache only when both a cache and a transaction context exist;
        // the cached tuple for pname then supplies the class name without a query.
        PrefetchCache pc = pClassMapping.getPMapper().getPrefetchCache();
        if (pc == null || txctx == null) {
            read(conn, pa);
        } else {
            try {
                Tuple t = pc.getPrefetchTuple(pname, pClassMapping, txctx);
                // No prefetched tuple for this name falls back to the SQL read, which does its own
                // accessor and state checks.
                if (t == null) {
                    read(conn, pa);
                    return;
                }
                // This path repeats the accessor dispatch and state check of the SQL read, because
                // it replaces that read entirely.
                IdClassAccessor paccessor = null;
                PAccessorGen paccessorGen = null;
                if (pa == null) {
                    throw new PExceptionProtocol("Accessor must not be null");
                } else if (pa instanceof IdClassAccessor) {
                    paccessor  = (IdClassAccessor)pa;
                } else if (pa instanceof PAccessorGen) {
                    paccessorGen = (PAccessorGen)pa;
                } else {
                    throw new PExceptionProtocol("Wrong type of accessor: " + pa);
                }
                byte nextState = PStateGraph.nextStatePBinding(status, (byte)6);
                if (nextState == 5) {
                    throw new PExceptionProtocol(
                        "Unauthorized READ operation, status=" + status);
                }
                if (paccessor != null) {
                    // The class name comes from position 2 of the prefetched tuple, the same
                    // position the SQL read takes CN from.
                    paccessor.paSetClassName(t.getString(2));
                } else if (paccessorGen != null) {
                    paccessorGen.paSetStringField("className", 
                        t.getString(2));
                }
                status = nextState;
            } catch (MedorException me) {
                // Errors while reading the tuple are reported as protocol exceptions, unlike SQL
                // read failures, which become PExceptionIO.
                throw new PExceptionProtocol(me, 
                    "Problem while trying to prefetch data from Medor");
            }
        }
    }   

    /**
     * Test the existence of a DSI within the underlying data store.
     * @param conn A connection object
     * @return true if the state is present into the underlying data store
     * @exception PException if the method call is not authorized in the 
     *                       current state
     */
    public boolean exist(Object conn) 
        throws PException {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(
                BasicLevel.DEBUG)) {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Exist");
        }
        // 5: exist control, 5: error state
        byte nextState = PStateGraph.nextStatePBinding(status, 
                (byte)5);
        if (nextState == 5) {
            throw new PExceptionProtocol(
                    "Unauthorized EXIST operation, status=" + status);
        }
        // Unlike read and write, the status advances before the query runs, so it stays advanced
        // even if the query fails.
        status = nextState;

        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        PreparedStatement pstmt = null;
        boolean exist = false;
	ResultSet rs = null;
        PExceptionIO io = null;
        try {
            {
                pstmt = connection.prepareStatement( 
                        "SELECT jf_ClassId.CID FROM jf_ClassId WHERE jf_ClassId.CID = ?");
           // set the value of the primary key field.
           pstmt.setLong(1, pname.encodeLong());
           rs = pstmt.executeQuery();
	   // Existence means at least one row with this CID; only the presence of a row is checked,
	   // and no column is read.
	   exist = rs.next();
            }
        } catch (SQLException se) {
            io = new PExceptionIO(se, 
                    "SQL problem while testing the existence of a DSI.");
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
                // A close failure is reported only when the query itself succeeded, so the
                // original SQL error is not replaced.
                if (io == null) {
                    io = new PExceptionIO(se, 
                            "Problem while closing ResultSet or Statment");
                }
            }
            if (io != null) {
                throw io;
            }
        }
        return exist;
    }   



    /**
     * Export the current binding and returns the PName object corresponding
     * to the exported binding.
     * @param conn A connection object
     * @return The PName object corresponding to the exported binding
     * @exception PException if the method call is not authorized in the 
     *                       current state
     */
    public PName export(Object conn) 
            throws PException {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(
                BasicLevel.DEBUG)) {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Export");
        }
        // The binder produces the resulting name; this method only passes itself and the
        // connection along.
        return pClassMapping.getPBinder().export(conn, this);
    }  



    /**
     * Export the current binding and returns the PName object corresponding
     * to the exported binding. Such a call passes some meta information
     * coded within hints to the binder.
     * @param conn A connection object
     * @param hints Some meta information
     * @return The PName object corresponding to the exported binding
     * @exception PException if the method call is not authorized in the 
     *                       current state
     */
    public PName export(Object conn, Object hints)
            throws PException {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(
                BasicLevel.DEBUG)) {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Export with hints");
        }
        // hints are handed to the binder unchanged.
        return pClassMapping.getPBinder().export(conn, this, hints);
    }



    /**
     * Destroy the binding on the binder, i.e. call
     * PBinder.unexport(conn, pname, this).
     * @param conn A connection object
     * @exception PException if the method call is not authorized in the 
     *                       current state
     */
    public void unexport(Object conn) 
            throws PException {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(
                BasicLevel.DEBUG)) {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Unexport");
        }
        // Passes the current pname, which is null after init until a name is set.
        pClassMapping.getPBinder().unexport(conn, pname, this);
    }



    /**
     * Bind the current binding with a specified PName, in case where the user
     * explicitly wants to do it. If the binding is already bound, it is
     * unbound first.
     * @param pn A PName object corresponding to the name used to bind the
     *        data element.
     * @exception PException if the method call is not authorized in the 
     *                       current state
     */
    public void bind(PName pn) 
            throws PException {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(
                BasicLevel.DEBUG)) {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Bind");
        }
        // Any name already held is released first, so the binder receives an unbind for the old
        // name before the bind for the new one.
        if (pname != null) {
            pClassMapping.getPBinder().unbind(this);
        }
        pClassMapping.getPBinder().bind(pn, this);
    }



    /**
     * Unbind the current binding, in case where the user
     * explicitly wants to do it.
     * @exception PException if the method call is not authorized in the 
     *                       current state
     */
    public void unbind() 
            throws PException {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(
                BasicLevel.DEBUG)) {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Unbind");
        }
        pClassMapping.getPBinder().unbind(this);
    }   

    /**
     * Retrieve the PClassMapping object corresponding to the current 
     * binding object.
     * @return The PClassMapping object corresponding to the current binding
     *         object
     */
    public PClassMapping getPClassMapping() {
        return pClassMapping;
    }

    /**
     * Get the PName object corresponding to the current binding.
     * @return The PName object corresponding to the current binding
     */
    public PName getPName() {
        return pname;
    }

    public byte getStatus() {
        return status;
    }

    /**
     * Set the PName object corresponding to the current binding.
     * @param pn A PName object
     */
    public void setPName(PName pn) {
        // Only stores the name; unlike bind, it does not involve the binder.
        pname = pn;
    }

    /**
     * Sets the status directly, bypassing the PStateGraph check that read, write and exist
     * perform.
     */
    public void setStatus(byte s) {
        status = s;
    }

    // Internal methods

    private String updatejf_ClassIdTable(Connection connection, Object conn, 
            PAccessorGen paccessorGen, IdClassAccessor paccessor) throws PException, 
            SQLException, IOException {
        // Both accessor branches prepare the same statement, binding CN as parameter 1 and CID as
        // parameter 2; a null class name is sent as SQL NULL of type VARCHAR.
        Object nullField = null;
        String res = null;
        PreparedStatement pstmt = null;
            try {
                if (paccessor != null) {
                    // res holds the SQL text before execution, so any row count other than 1, such
                    // as 0 when no row has this CID, leaves the text as the result for write to
                    // report.
                    res = "UPDATE jf_ClassId SET CN = ? WHERE CID = ?";
                    pstmt = connection.prepareStatement(
                            "UPDATE jf_ClassId SET CN = ? WHERE CID = ?");
                    nullField = 
                                    paccessor.paGetClassName();
                    if (nullField == null) {
                                    pstmt.setNull(1, java.sql.Types.VARCHAR);
                                } else {
                                    pstmt.setString(1, 
                                (String)nullField);
                                }
                    pstmt.setLong(2, pname.encodeLong());
                } else if (paccessorGen != null) {
                    res = "UPDATE jf_ClassId SET CN = ? WHERE CID = ?";
                    pstmt = connection.prepareStatement(
                            "UPDATE jf_ClassId SET CN = ? WHERE CID = ?");
                    nullField = paccessorGen.paGetStringField(
                            "className");
                    if (nullField == null) {
                                    pstmt.setNull(1, java.sql.Types.VARCHAR);
                                } else {
                                    pstmt.setString(1, 
                                (String)nullField);
                                }
                    pstmt.setLong(2, pname.encodeLong());
                }
                // A count of 1 is the only success case; the finally block closes the statement
                // whether or not execution throws.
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
     * Inserts the row with CID as parameter 1 and CN as parameter 2, returning null only when
     * exactly one row was inserted and the INSERT text otherwise.
     */
    private String insertjf_ClassIdTable(Connection connection, Object conn, 
            PAccessorGen paccessorGen, IdClassAccessor paccessor) throws PException, 
            SQLException, IOException {
        Object nullField = null;
        String res = null;
        PreparedStatement pstmt = null;
            try {
                if (paccessor != null) {
                    res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
                    pstmt = connection.prepareStatement(
                    "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
                pstmt.setLong(1, pname.encodeLong());
                nullField = 
                                    paccessor.paGetClassName();
                    if (nullField == null) {
                                    pstmt.setNull(2, java.sql.Types.VARCHAR);
                                } else {
                                    pstmt.setString(2, 
                                (String)nullField);
                                }
                } else if (paccessorGen != null) {
                    res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
                    pstmt = connection.prepareStatement(
                    "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
                pstmt.setLong(1, pname.encodeLong());
                nullField = paccessorGen.paGetStringField(
                            "className");
                    if (nullField == null) {
                                    pstmt.setNull(2, java.sql.Types.VARCHAR);
                                } else {
                                    pstmt.setString(2, 
                                (String)nullField);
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
     * Deletes by CID alone, so neither accessor is read; when no row has this CID the count is 0
     * and the DELETE text is returned instead of null.
     */
    private String deletejf_ClassIdTable(Connection connection, Object conn, 
            PAccessorGen paccessorGen, IdClassAccessor paccessor) throws PException, 
            SQLException {
        Object nullField = null;
        String res = null;
        PreparedStatement pstmt = null;
            try {
					res = "DELETE FROM jf_ClassId WHERE CID = ?";
					pstmt = connection.prepareStatement(
							"DELETE FROM jf_ClassId WHERE CID = ?");
				pstmt.setLong(1,pname.encodeLong());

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
