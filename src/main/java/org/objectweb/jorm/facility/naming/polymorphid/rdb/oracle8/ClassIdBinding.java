/*
 * Stores and loads one ClassId record in the jf_ClassId table over JDBC: a long class id, looked
 * up by the encoded string of the bound PName. Each operation first asks PStateGraph for the next
 * status, given the current status byte and an operation code. It refuses the call when that
 * returns 5, then runs its SQL, and only afterwards stores the new status. write picks DELETE,
 * INSERT or UPDATE from the current status, read and exist query by CN, and export, bind and
 * unbind delegate to the mapping's PBinder. The accessor may be a ClassIdAccessor or a generic
 * PAccessorGen addressed by the classId field name.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.oracle8;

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

    // current state of the persistent binder
    protected transient byte status;

    /**
     * Cast to ClassIdMapping in the constructor and in init, so any other PClassMapping throws
     * ClassCastException; its logger, binder and mapper are used by the operations.
     */
    public transient ClassIdMapping pClassMapping;

    /**
     * Its encodeString() value is the CN used in every query, so a name must be set before read,
     * exist or write.
     */
    protected transient PName pname;

    /**
     * Leaves mapping, status and name unset; init must run before use, as
     * ClassIdMapping.createPBinding does.
     */
    public ClassIdBinding() {
    }

    public ClassIdBinding(PClassMapping pcm) {
	this.pClassMapping = (ClassIdMapping) pcm;
    }

    /**
     * Resets the binding for reuse: status goes back to 4 and the name is cleared, so bind or
     * setPName is needed before any SQL operation.
     */
    public void init(PClassMapping pcm) throws PException {
	pClassMapping = (ClassIdMapping) pcm;
	status = 4;
	pname = null;
    }

    public void write(Object conn, PAccessor pa) throws PException {
	// Only one of paccessor and paccessorGen ends up non-null; the helpers read the class id from
	// whichever one is set.
	ClassIdAccessor paccessor = null;
	PAccessorGen paccessorGen = null;
	if (null == pa) {
	    throw new PExceptionProtocol("Accessor must not be null");
	} else if (pa instanceof ClassIdAccessor) {
	    paccessor = (ClassIdAccessor) pa;
	} else if (pa instanceof PAccessorGen) {
	    paccessorGen = (PAccessorGen) pa;
	} else {
	    throw new PExceptionProtocol("Wrong type of accessor: " + pa);
	}

	// Asks where operation code 7 leads from the current status; a result of 5 rejects the call
	// before any SQL runs.
	byte nextState = PStateGraph.nextStatePBinding(status, (byte) 7);

	// 5 marks a transition that is not allowed
	if (nextState == 5) {
	    throw new PExceptionProtocol("Unauthorized WRITE operation, status=" + status);
	}

	Connection connection = RdbConnectionWrapper.narrow2SQL(conn);

	try {
	    // The current status, not the next one, picks the statement: 2 deletes the row, 3 inserts
	    // it and 1 updates it; any other status writes nothing but still advances the status.
	    if (status == 2) {
		if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
		    pClassMapping.logger.log(BasicLevel.DEBUG, "Remove");
		}

		String sqlquery = deletejf_ClassIdTable(connection, conn, paccessorGen, paccessor);

		// A non-null result means the statement affected something other than exactly one row. For
		// example, a DELETE whose CN matches nothing returns its own SQL text, which is put into
		// this exception, and the status stays unchanged.
		if (null != sqlquery) {
		    throw new PExceptionIO("Risk to loose modifications to class [ClassId]: problematic SQL query -> {" + sqlquery + '}');
		}
	    } else if (status == 3) {
		if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
		    pClassMapping.logger.log(BasicLevel.DEBUG, "Insert");
		}

		String sqlquery = insertjf_ClassIdTable(connection, conn, paccessorGen, paccessor);

		if (null != sqlquery) {
		    throw new PExceptionIO("Risk to loose modifications to class [ClassId]: problematic SQL query -> {" + sqlquery + '}');
		}
	    } else if (status == 1) {
		if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
		    pClassMapping.logger.log(BasicLevel.DEBUG, "Update");
		}

		String sqlquery = updatejf_ClassIdTable(connection, conn, paccessorGen, paccessor);

		if (null != sqlquery) {
		    throw new PExceptionIO("Risk to loose modifications to class [ClassId]: problematic SQL query -> {" + sqlquery + '}');
		}
	    }
	} catch (SQLException se) {
	    throw new PExceptionIO(se, "SQL problem while writing the DSI.");
	} catch (IOException ioe) {
	    throw new PExceptionIO(ioe, "Stream IO problem while writing the DSI.");
	}
	status = nextState;
    }

    public void read(Object conn, PAccessor pa) throws PException {
	if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
	    pClassMapping.logger.log(BasicLevel.DEBUG, "Read");
	}
	ClassIdAccessor paccessor = null;
	PAccessorGen paccessorGen = null;
	if (null == pa) {
	    throw new PExceptionProtocol("Accessor must not be null");
	} else if (pa instanceof ClassIdAccessor) {
	    paccessor = (ClassIdAccessor) pa;
	} else if (pa instanceof PAccessorGen) {
	    paccessorGen = (PAccessorGen) pa;
	} else {
	    throw new PExceptionProtocol("Wrong type of accessor: " + pa);
	}

	// Read uses operation code 6; a refused transition is reported before the connection is
	// touched.
	byte nextState = PStateGraph.nextStatePBinding(status, (byte) 6);

	if (nextState == 5) {
	    throw new PExceptionProtocol("Unauthorized READ operation, status=" + status);
	}

	Connection connection = RdbConnectionWrapper.narrow2SQL(conn);

	PreparedStatement pstmt = null;
	ResultSet resultSet = null;
	PException e = null;
	try {
	    // Selects CID and CN for the row whose CN equals the encoded name; only the first row is
	    // used, and its CID (column 1) is copied into the accessor.
	    pstmt = connection.prepareStatement("SELECT jf_ClassId.CID, jf_ClassId.CN FROM jf_ClassId WHERE jf_ClassId.CN = ?");
	    pstmt.setString(1, pname.encodeString());
	    resultSet = pstmt.executeQuery();
	    // No row means nothing is stored under this name, which is reported as PExceptionNoDSI
	    // rather than as an IO error.
	    if (!resultSet.next()) {
		throw new PExceptionNoDSI("No entry matching with the following identifier: " +
			pname);
	    }
	    if (null != paccessor) {
		paccessor.paSetClassId(resultSet.getLong(1));
	    } else if (null != paccessorGen) {
		paccessorGen.paSetLongField(ClassIdMapping.classId_NAME, resultSet.getLong(1));
	    }
	} catch (PException pe) {
	    e = pe;
	} catch (Exception pe) {
	    e = new PExceptionIO(pe, "Problem while reading the DSI.");
	}
	finally {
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
		// A close failure is reported only when nothing failed earlier, so it never replaces the
		// original cause.
		if (e == null) {
		    e = new PExceptionIO(se, "Problem while closing ResultSet or Statment");
		}
	    }
	    if (e != null) {
		throw e;
	    }
	}
	// Reached only when no exception was thrown, so a failed read leaves the status unchanged.
	status = nextState;
    }

    /**
     * Tries the mapper's prefetch cache for this name and transaction context, and fills the
     * accessor from the cached tuple, reading column 1 as the long class id. With no cache, no
     * context or no cached tuple it falls back to the two-argument read, which runs the SELECT.
     */
    public void read(Object conn, PAccessor pa, Object txctx) throws PException {
        PrefetchCache pc = pClassMapping.getPMapper().getPrefetchCache();
        if ((pc != null) && (txctx != null)) {
            try {
                Tuple tuple = pc.getPrefetchTuple(pname, pClassMapping, txctx);
                // Falls back before the accessor and state checks, because the plain read performs
                // both itself.
                if (tuple == null) {
                    read(conn, pa);
                    return;
                }
                ClassIdAccessor paccessor = null;
                PAccessorGen paccessorGen = null;
                /* Accessor sanity checks */
                if (null == pa) {
                    throw new PExceptionProtocol("Accessor must not be null");
                } else if (pa instanceof ClassIdAccessor) {
                    paccessor = (ClassIdAccessor) pa;
                } else if (pa instanceof PAccessorGen) {
                    paccessorGen = (PAccessorGen) pa;
                } else {
                    throw new PExceptionProtocol("Wrong type of accessor: " +
                            pa);
                }
                byte nextState = PStateGraph.nextStatePBinding(status, (byte) 6);
                if (nextState == 5) {
                    throw new PExceptionProtocol("Unauthorized READ operation, status=" +
                            status);
                }
                if (null != paccessor) {
                    paccessor.paSetClassId(tuple.getLong(1));
                } else if (paccessorGen != null) {
                    paccessorGen.paSetLongField(ClassIdMapping.classId_NAME,
                            tuple.getLong(1));
                }
                status = nextState;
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
	// Uses operation code 5; the status is stored before the query runs, so it changes even when
	// the query then fails.
	byte nextState = PStateGraph.nextStatePBinding(status, (byte) 5);
	if (nextState == 5) {
	    throw new PExceptionProtocol("Unauthorized EXIST operation, status=" + status);
	}
	status = nextState;
	Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
	PreparedStatement pstmt = null;
	ResultSet rs = null;
	PException io = null;
	boolean exist = false;
	try {
	    pstmt = connection.prepareStatement("SELECT jf_ClassId.CN FROM jf_ClassId WHERE jf_ClassId.CN = ?")	;
	    pstmt.setString(1, pname.encodeString());
	    rs = pstmt.executeQuery();
	    // True when at least one row has this CN; the row's content is not read.
	    exist = rs.next();
	} catch(SQLException se) {
	    io = new PExceptionIO(se, "SQL problem while testing the existence of a DSI.");
	} 
	finally {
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
	// Delegates to the binder, passing this binding; the returned name comes from the binder, and
	// this method does not set pname itself.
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
	// Passes the current pname to the binder, so a name should be bound before this is called.
	pClassMapping.getPBinder().unexport(conn, pname, this);
    }

    public void bind(PName pn) throws PException {
	if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
	    pClassMapping.logger.log(BasicLevel.DEBUG, "Bind");
	}
	// A binding that already has a name is first released through the binder, then bound to pn
	// through it.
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

    public PClassMapping getPClassMapping() {
	return pClassMapping;
    }

    public PName getPName() {
	return this.pname;
    }

    public byte getStatus() {
	return status;
    }

    /**
     * Sets the name directly, without going through the binder as bind does.
     */
    public void setPName(PName pn) {
	pname = pn;
    }

    /**
     * Overrides the status with no check; the next operation computes its transition from this
     * value.
     */
    public void setStatus(byte s) {
	status = s;
    }

    // SQL queries
    // ------------------------------------------------------------ 

    private String updatejf_ClassIdTable(Connection connection,
	    Object conn,
	    PAccessorGen paccessorGen,
	    ClassIdAccessor paccessor)
    throws PException, SQLException, IOException {
	Object nullField = null;
	// res holds the statement text from the start and is cleared only when executeUpdate returns
	// 1, so 0 or 2 affected rows both return the SQL text for write to report.
	String res = null;
	PreparedStatement pstmt = null;
	try {
	    if (null != paccessor) {
		res = "UPDATE jf_ClassId SET CID = ? WHERE CN = ?";
		pstmt = connection.prepareStatement(
			"UPDATE jf_ClassId SET CID = ? "
			+ "WHERE CN = ?");
		// Set the fields value in the statement
		pstmt.setLong(1, paccessor.paGetClassId());
		// Set the PName fields value in the statement
		nullField = pname.encodeString();
		// A null encoded name is bound as a VARCHAR SQL NULL; CN = NULL matches no row in SQL, so
		// the update then returns its SQL text.
		if (null == nullField) {
		    pstmt.setNull(2, Types.VARCHAR);
		} else {
		    pstmt.setString(2, (String)nullField);
		}
	    } else if (null != paccessorGen) {
		res = "UPDATE jf_ClassId SET CID = ? WHERE CN = ?";
		pstmt = connection.prepareStatement(
			"UPDATE jf_ClassId SET CID = ? "
			+ "WHERE CN = ?");
		// Set the fields value in the statement
		pstmt.setLong(1, paccessorGen.paGetLongField(ClassIdMapping.classId_NAME));
		// Set the PName fields value in the statement
		nullField = pname.encodeString();
		if (null == nullField) {
		    pstmt.setNull(2, Types.VARCHAR);
		} else {
		    pstmt.setString(2, (String)nullField);
		}
	    }
	    // Example: an update whose CN matches a single row returns 1, so res becomes null and
	    // write goes on to advance the status.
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

    private String insertjf_ClassIdTable(Connection connection,
	    Object conn,
	    PAccessorGen paccessorGen,
	    ClassIdAccessor paccessor)
    throws PException, SQLException, IOException {
	Object nullField = null;
	// Same contract as the update: the INSERT text is returned unless exactly one row was
	// inserted, with CID taken from the accessor and CN from the encoded name.
	String res = null;
	PreparedStatement pstmt = null;
	try {
	    if (null != paccessor) {
		res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
		pstmt = connection.prepareStatement(
			"INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
		// Set the fields value in the statement
		pstmt.setLong(1, paccessor.paGetClassId());
		// Set the PName fields value in the statement
		nullField = pname.encodeString();
		if (null == nullField) {
		    pstmt.setNull(2, Types.VARCHAR);
		} else {
		    pstmt.setString(2, (String)nullField);
		}
	    } else if (null != paccessorGen) {
		res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
		pstmt = connection.prepareStatement(
			"INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
		// Set the fields value in the statement
		pstmt.setLong(1, paccessorGen.paGetLongField(ClassIdMapping.classId_NAME));
		// Set the PName fields value in the statement
		nullField = pname.encodeString();
		if (null == nullField) {
		    pstmt.setNull(2, Types.VARCHAR);
		} else {
		    pstmt.setString(2, (String)nullField);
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

    private String deletejf_ClassIdTable(Connection connection,
	    Object conn,
	    PAccessorGen paccessorGen,
	    ClassIdAccessor paccessor)
    throws PException, SQLException {
	Object nullField = null;
	// Only the encoded name is needed here, so both accessors are ignored; the DELETE text is
	// returned unless exactly one row was removed.
	String res = null;
	PreparedStatement pstmt = null;
	try {
	    res = "DELETE FROM jf_ClassId WHERE CN = ?";
	    pstmt = connection.prepareStatement(
		    "DELETE FROM jf_ClassId "
		    + "WHERE CN = ?");
	    // Set the PName fields value in the statement
	    nullField = pname.encodeString();
	    if (null == nullField) {
		pstmt.setNull(1, Types.VARCHAR);
	    } else {
		pstmt.setString(1, (String)nullField);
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
