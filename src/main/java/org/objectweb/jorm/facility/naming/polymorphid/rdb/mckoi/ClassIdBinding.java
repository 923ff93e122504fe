/*
 * Persists one class-identifier record in the jf_ClassId table, keyed by the encoded name of the
 * bound PName in column CN and holding a long identifier in column CID. Each operation first asks
 * PStateGraph for the next state from the current status and an operation code, and refuses the
 * call when that yields 5. Read and write store the new state only after their SQL work succeeds,
 * while exist stores it before querying. write picks DELETE, INSERT or UPDATE from the status, and
 * read copies CID into either a ClassIdAccessor or a generic PAccessorGen. Naming calls such as
 * export, bind and unbind are forwarded to the PBinder of the owning ClassIdMapping, which also
 * supplies the logger.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.mckoi;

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

/**
 * Binding class for the mapping facility jorm.rdb.mckoi.ClassId
 */
public class ClassIdBinding
    implements PBindingCtrl
{

    ///////////////////////////////////////////////
    // Attributes
    ///////////////////////////////////////////////

    protected transient byte status;
    /**
     * Public so code holding the binding can reach the mapping directly. The methods here use it
     * for its logger, its PBinder and the classId_NAME field name, so it must be set through the
     * constructor or init before most calls.
     */
    public transient ClassIdMapping pClassMapping;
    /**
     * The bound name. Its encodeString() result is the CN key in every query, so read, exist and
     * the SQL helpers need it set first, for example through setPName.
     */
    protected transient PName pname;

    ///////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////

    public ClassIdBinding() {
    }

    /**
     * Only casts and stores the mapping. Status and pname keep their defaults of 0 and null,
     * whereas init also sets the status.
     */
    public ClassIdBinding(PClassMapping pcm) {
        pClassMapping = (ClassIdMapping) pcm;
    }

    ///////////////////////////////////////////////
    // Public methods implementing the PBindingCtrl interface
    ///////////////////////////////////////////////

    /**
     *   @see PBindingCtrl#init(PClassMapping)
     */
    public void init(PClassMapping pcm)
        throws PException
    {
        // The cast throws ClassCastException for any mapping other than ClassIdMapping.
        this.pClassMapping = (ClassIdMapping) pcm;
        // Resets the lifecycle state so a reused binding starts again from status 4 at its next
        // PStateGraph transition.
        this.status = 4;
        // Drops any previous name, so a reused binding starts with no name.
        this.pname = null;
    }

    /**
     *   @see PBindingCtrl#write(Object connection, PAccessor a)
     */
    public void write(Object conn,
                      PAccessor pa)
        throws PException
    {
        // Exactly one of the two accessor variables ends up non-null, and the SQL helpers branch
        // on which one it is.
        ClassIdAccessor accessor = null;
        PAccessorGen genericAccessor = null;
        if (pa == null) {
            throw new PExceptionProtocol("Accessor must not be null");
        }
        // The typed accessor is checked first, so an object implementing both interfaces is used
        // through paGetClassId and paSetClassId.
        if (pa instanceof ClassIdAccessor) {
            accessor = (ClassIdAccessor) pa;
        } else if (pa instanceof PAccessorGen) {
            genericAccessor = (PAccessorGen) pa;
        } else {
            throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        }
        // Asks the state graph where a write leads from the current status. The result is stored
        // only at the end, so a write that throws leaves status unchanged.
        byte nextState = PStateGraph.nextStatePBinding(status,
                                                       (byte) 7);
        if (nextState == 5) {
            throw new
                PExceptionProtocol("Unauthorized WRITE operation, " +
                                   "status=" + status);
        }
        // Unwraps the caller's connection object into a JDBC Connection used by all three helpers.
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        try {
            // Status 2 deletes the row, 3 inserts it and 1 updates it. Any other status runs no
            // SQL but still advances to nextState.
            if (status == 2) {
                if (this.pClassMapping != null) {
                    if (this.pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
                        this.pClassMapping.logger.log(BasicLevel.DEBUG, "Remove");
                    }
                }
                // A non-null return is the SQL text of a statement that did not affect exactly one
                // row, for example a DELETE matching no CN. That case is raised as an error rather
                // than ignored.
                String sqlquery = deletejf_ClassIdTable(connection, conn, genericAccessor, accessor);
                if (sqlquery != null) {
                    throw new PExceptionIO("Risk to loose modifications to class " +
                                           "[ClassId]: problematic SQL query -> {" +
                                           sqlquery +
                                           "}");
                }
            } else if (status == 3) {
                if (this.pClassMapping != null) {
                    if (this.pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
                        this.pClassMapping.logger.log(BasicLevel.DEBUG, "Insert");
                    }
                }
                // An INSERT whose row count is not 1 hands back its SQL text here, which becomes a
                // PExceptionIO.
                String sqlquery = insertjf_ClassIdTable(connection, conn, genericAccessor, accessor);
                if (sqlquery != null) {
                    throw new PExceptionIO("Risk to loose modifications to class " +
                                           "[ClassId]: problematic SQL query -> {" +
                                           sqlquery +
                                           "}");
                }
            } else if (status == 1) {
                if (this.pClassMapping != null) {
                    if (this.pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
                        this.pClassMapping.logger.log(BasicLevel.DEBUG, "Update");
                    }
                }
                // If no row has this CN, the UPDATE counts 0 rows, the helper returns its SQL and
                // the write fails.
                String sqlquery = updatejf_ClassIdTable(connection, conn, genericAccessor, accessor);
                if (sqlquery != null) {
                    throw new PExceptionIO("Risk to loose modifications to class " +
                                           "[ClassId]: problematic SQL query -> {" +
                                           sqlquery +
                                           "}");
                }
            }
        } catch (SQLException se) {
            // JDBC errors, including a failure to close the statement inside a helper, become
            // PExceptionIO, and status is not advanced.
            throw new PExceptionIO(se, "SQL problem while writing the DSI.");
        } catch (IOException ioe) {
            throw new PExceptionIO(ioe, "Stream IO problem while writing the DSI.");
        }
        // Reached only when the chosen statement, if any, touched exactly one row.
        status = nextState;
    }

    /**
     *   @see PBindingCtrl#read(Object connection, PAccessor a)
     */
    public void read(Object conn,
                     PAccessor pa)
        throws PException
    {
        if (this.pClassMapping != null) {
            if (this.pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
                this.pClassMapping.logger.log(BasicLevel.DEBUG, "Read");
            }
        }


        ClassIdAccessor accessor = null;
        PAccessorGen genericAccessor = null;
        if (pa == null) {
            throw new PExceptionProtocol("Accessor must not be null");
        }
        if (pa instanceof ClassIdAccessor) {
            accessor = (ClassIdAccessor) pa;
        } else if (pa instanceof PAccessorGen) {
            genericAccessor = (PAccessorGen) pa;
        } else {
            throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        }
        // Uses the read operation code. A refusal (5) throws before any database access.
        byte nextState = PStateGraph.nextStatePBinding(status,
                                                       (byte) 6);
        if (nextState == 5) {
            throw new PExceptionProtocol("Unauthorized READ operation, status=" + status);
        }
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        RuntimeException e = null;
        try {
            // Looks the row up by class name. Only the first matching row is used.
            pstmt = connection.prepareStatement("SELECT jf_ClassId.CID, jf_ClassId.CN"+
                                                          " FROM jf_ClassId WHERE jf_ClassId.CN = ?");

            // The encoded bound name is the CN key, so pname must be set before reading.
            pstmt.setString(1, pname.encodeString());
            resultSet = pstmt.executeQuery();
            // No matching row means the record is absent from the store, which is reported as
            // PExceptionNoDSI.
            if (!resultSet.next()) {
                throw new PExceptionNoDSI("No entry matching with the following identifier: " + pname);
            }
            if (accessor != null) {
                accessor.paSetClassId(resultSet.getLong(1));
            } else if (genericAccessor != null) {
                // The generic accessor receives the CID value under the field name "classId".
                genericAccessor.paSetLongField(pClassMapping.classId_NAME, resultSet.getLong(1));
            }

        } catch (PException pe) {
            // PException is assigned to a RuntimeException variable, so it is unchecked. It is
            // kept as is and rethrown after closing.
            e = pe;
        } catch (Exception pe) {
            // Any other failure, SQL errors included, is wrapped as PExceptionIO.
            e = new PExceptionIO(pe, "Problem while reading the DSI.");
        } finally {
            // Closing always runs. A close failure is reported only if nothing failed earlier, so
            // the first error wins.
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
                // Thrown only after both the result set and the statement have been closed.
                throw e;
            }
        }
        // Reached only when no exception was raised, so a failed read leaves status unchanged.
        status = nextState;
    }
    
    /**
     * Compared to the normal <code>read()</code> method, this one
     * uses the JORM infrastructure to get prefetched data.
     */
    public void read(Object conn,
                     PAccessor pa,
                     Object txctx)
        throws PException
    {
        // pClassMapping and its mapper must be set. Prefetched data is used only when both a cache
        // and a transaction context exist.
        PrefetchCache pc = this.pClassMapping.getPMapper().getPrefetchCache();
        if (pc == null || txctx == null) {
            // Normal read
            this.read(conn, pa);
            return;
        }
        try {
            // Looks up a tuple cached for this name, this mapping and this transaction.
            Tuple t = pc.getPrefetchTuple(pname,
                                          this.pClassMapping,
                                          txctx);
            // A cache miss falls back to the SQL read, which performs its own accessor and state
            // checks.
            if (t == null) {
                this.read(conn, pa);
                return;
            }
            ClassIdAccessor accessor = null;
            PAccessorGen genericAccessor = null;
            if (pa == null) {
                throw new PExceptionProtocol("Accessor must not be null");
            }
            if (pa instanceof ClassIdAccessor) {
                accessor = (ClassIdAccessor) pa;
            } else if (pa instanceof PAccessorGen) {
                genericAccessor = (PAccessorGen) pa;
            } else {
                throw new PExceptionProtocol("Wrong type of accessor: " + pa);
            }
            // Same state check as the plain read, but it runs only after a cache hit.
            byte nextState = PStateGraph.nextStatePBinding(status,
                                                           (byte) 6);
            if (nextState == 5) {
                throw new PExceptionProtocol("Unauthorized READ operation, status=" + status);
            }

            if (accessor != null) {
                // The class id is taken from column 1 of the prefetched tuple as a long.
                accessor.paSetClassId(t.getLong(1));
            } else if (genericAccessor != null) {
                genericAccessor.paSetLongField(pClassMapping.classId_NAME, t.getLong(1));
            }

            // Only a completed cache hit advances the state. The fallback paths advance it inside
            // the SQL read instead.
            status = nextState;

        } catch (MedorException me) {
            throw new PExceptionProtocol(me,
                                         "Problem while trying to prefetch data from Medor");
        }
    }
    

    /**
     *   @see PBindingCtrl#exist(Object connection)
     */
    public boolean exist(Object conn)
        throws PException
    {
        if (pClassMapping != null) {
            if (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
                pClassMapping.logger.log(BasicLevel.DEBUG, "Exist");
            }
        }
        // Unlike read and write, status advances before the query runs, so it changes even if the
        // query then fails.
        byte nextState = PStateGraph.nextStatePBinding(status, (byte) 5);
        if (nextState == 5) {
            throw new PExceptionProtocol("Unauthorized EXIST operation, status=" + status);
        }
        status = nextState;
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PExceptionIO io = null;
        boolean exist = false;
        try {
            // Selects only CN. Existence is simply whether at least one row comes back.
            pstmt = connection.prepareStatement("SELECT jf_ClassId.CN"+
                                                          " FROM jf_ClassId WHERE jf_ClassId.CN = ?");

            pstmt.setString(1, pname.encodeString());
            rs = pstmt.executeQuery();
            exist = rs.next();

        } catch (SQLException se) {
            // The SQL error is held so the resources close first. A close failure takes its place
            // only when there was none.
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
        // False when no row has this CN.
        return exist;
    }

    /**
     *   @see PBindingCtrl#export(Object connection)
     */
    public PName export(Object conn)
        throws PException
    {
        if (pClassMapping != null) {
            if (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
                pClassMapping.logger.log(BasicLevel.DEBUG, "Export");
            }
        }
        // The null check above only guards logging. This line needs pClassMapping and its binder
        // to be set, and the PName returned comes from the binder.
        return pClassMapping.getPBinder().export(conn, this);
    }

    /**
     *   @see PBindingCtrl#export(Object connection, Object pnhints)
     */
    public PName export(Object conn, Object pnhints)
        throws PException
    {
        if (pClassMapping != null) {
            if (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
                pClassMapping.logger.log(BasicLevel.DEBUG, "Export with hints");
            }
        }
        // Same as export(conn), but forwards the naming hints to the binder.
        return pClassMapping.getPBinder().export(conn, this, pnhints);
    }

    /**
     *   @see PBindingCtrl#unexport(Object connection)
     */
    public void unexport(Object conn)
        throws PException
    {
        if (pClassMapping != null) {
            if (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
                pClassMapping.logger.log(BasicLevel.DEBUG, "Unexport");
            }
        }
        // Passes the current pname so the binder knows which name to withdraw for this binding.
        pClassMapping.getPBinder().unexport(conn, pname, this);
    }

    /**
     *   @see PBindingCtrl#bind(PName pn)
     */
    public void bind(PName pn)
        throws PException
    {
        if (pClassMapping != null) {
            if (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
                pClassMapping.logger.log(BasicLevel.DEBUG, "Bind");
            }
        }
        // A binding that already holds a name is first unbound, so the old name is released before
        // binding to pn.
        if (pname != null) {
            pClassMapping.getPBinder().unbind(this);
        }
        // Binding itself is done by the mapping's PBinder.
        pClassMapping.getPBinder().bind(pn, this);
    }

    /**
     *   @see PBindingCtrl#unbind()
     */
    public void unbind()
        throws PException
    {
        if (pClassMapping != null) {
            if (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
                pClassMapping.logger.log(BasicLevel.DEBUG, "Unbind");
            }
        }
        pClassMapping.getPBinder().unbind(this);
    }

    //////////////////////////////////////////////////////
    //
    // Methods to read and set internal attributes
    //
    //////////////////////////////////////////////////////

    /**
     *   @see PBinding#getPClassMapping()
     */
    public PClassMapping getPClassMapping() {
        return pClassMapping;
    }

    /**
     *   @see PBinding#getPName()
     */
    public PName getPName() {
        return pname;
    }

    /**
     *   @see PBinding#getStatus()
     */
    public byte getStatus() {
        return status;
    }

    /**
     *   @see PBindingCtrl#setPName(PName pn)
     */
    public void setPName(PName pn) {
        // Sets the key used for the CN column in every query, without any check.
        pname = pn;
    }

    /**
     *   @see PBindingCtrl#setStatus(byte s)
     */
    public void setStatus(byte s) {
        // Bypasses PStateGraph. The value is used as-is by the next operation's transition check.
        status = s;
    }

    //////////////////////////////////////////////////////
    //
    // SQL methods for the jf_ClassId table
    //
    //////////////////////////////////////////////////////

    /** Managed object field : "classId" */
    private String updatejf_ClassIdTable(Connection connection,
                                         Object conn,
                                         PAccessorGen genericAccessor,
                                         ClassIdAccessor accessor)
        throws PException,
            SQLException,
            IOException
    {
        Object nullField = null;

        // Returns null when the UPDATE changed exactly one row. Otherwise it returns the SQL text,
        // which write puts in its error message.
        String res = null;
        PreparedStatement pstmt = null;
        try {
            // Both branches bind the same two parameters: the class id as CID first, then the
            // encoded name as CN.
            if (accessor != null) {            
                res = "UPDATE jf_ClassId SET CID = ? WHERE CN = ?";
                pstmt = connection.prepareStatement("UPDATE jf_ClassId SET CID = ? WHERE CN = ?");

                pstmt.setLong(1, accessor.paGetClassId());
                // A null encoded name is bound as SQL NULL of type VARCHAR instead of as a string.
                nullField = this.pname.encodeString();
                if (nullField == null) {
                    pstmt.setNull(2, Types.VARCHAR);
                } else {
                    pstmt.setString(2, (String) nullField);
                }
            } else if (genericAccessor != null) {
                res = "UPDATE jf_ClassId SET CID = ? WHERE CN = ?";
                pstmt = connection.prepareStatement("UPDATE jf_ClassId SET CID = ? WHERE CN = ?");
 
                // The generic accessor is read through the field name "classId".
                pstmt.setLong(1, genericAccessor.paGetLongField(pClassMapping.classId_NAME));
                nullField = this.pname.encodeString();
                if (nullField == null) {
                    pstmt.setNull(2, Types.VARCHAR);
                } else {
                    pstmt.setString(2, (String) nullField);
                }
            }
            // Any count other than 1, for example 0 when no CN matches, keeps res set so write
            // throws.
            if (pstmt.executeUpdate() == 1) {
                        res = null;
                }
        } finally {
            // The statement is always closed. A close SQLException propagates up to write.
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }
        return res;
    }

    /** Managed object field : "classId" */
    private String insertjf_ClassIdTable(Connection connection,
                                         Object conn,
                                         PAccessorGen genericAccessor,
                                         ClassIdAccessor accessor)
        throws PException,
            SQLException,
            IOException
    {
        Object nullField = null;

        // Returns null when exactly one row was inserted. Otherwise it returns the INSERT text.
        String res = null;
        PreparedStatement pstmt = null;
        try {
            if (accessor != null) {            
                res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
                pstmt = connection.prepareStatement("INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");

                // Parameter order follows the column list of the statement: CID from the accessor,
                // then CN from the bound name.
                pstmt.setLong(1, accessor.paGetClassId());
                nullField = this.pname.encodeString();
                if (nullField == null) {
                    pstmt.setNull(2, Types.VARCHAR);
                } else {
                    pstmt.setString(2, (String) nullField);
                }
            } else if (genericAccessor != null) {
                res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
                pstmt = connection.prepareStatement("INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
 
                pstmt.setLong(1, genericAccessor.paGetLongField(pClassMapping.classId_NAME));
                nullField = this.pname.encodeString();
                if (nullField == null) {
                    pstmt.setNull(2, Types.VARCHAR);
                } else {
                    pstmt.setString(2, (String) nullField);
                }
            }
            // A count other than 1 keeps the query text for the error raised in write.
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

    /** Managed object field : "classId" */
    private String deletejf_ClassIdTable(Connection connection,
                                         Object conn,
                                         PAccessorGen genericAccessor,
                                         ClassIdAccessor accessor)
        throws PException,
        SQLException
    {

        Object nullField = null;

        // Returns null when exactly one row with this CN was deleted.
        String res = null;
        PreparedStatement pstmt = null;
	try {
            // Deletion is keyed on the encoded name alone.
            res = "DELETE FROM jf_ClassId WHERE CN = ?";
            pstmt = connection.prepareStatement("DELETE FROM jf_ClassId WHERE CN = ?");

            nullField = this.pname.encodeString();
            if (nullField == null) {
                    pstmt.setNull(1, Types.VARCHAR);
            } else {
                pstmt.setString(1, (String) nullField);
            }
            // If no row or several rows match, res keeps the query and write reports it.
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
