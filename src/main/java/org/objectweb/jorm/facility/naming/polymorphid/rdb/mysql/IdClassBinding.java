/*
 * Persists one row of table jf_ClassId through JDBC. The row is keyed by the long encoding of the
 * bound PName in column CID and holds a class-name string in column CN. Each data operation first
 * requires the accessor to be an IdClassAccessor or a PAccessorGen. It then asks PStateGraph for
 * the status that the action leads to, and refuses the call when the answer is 5. write picks
 * DELETE, INSERT or UPDATE from the current status, and read copies CN into the accessor, from a
 * prefetch tuple when one is available. Naming calls (export, unexport, bind, unbind) are passed
 * to the mapping's PBinder together with this binding.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.mysql;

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
  * Standard (RDB) <code>PBinding</code>.
  * All the operations of this <code>PBindingCtrl</code> interface take the
  * <i>SQL</i> <code>Connection</code> taken care by an RDB instance of
  * <code>PMapper</code>.
  */

public class IdClassBinding
        implements  PBindingCtrl {

    /**
     * Status of this <code>PBindingCtrl</code>.
     * @see PClassMapping
     */
    protected transient byte status;

    /**
     * Associated <code>PClassMapping</code>.
     */
    public transient IdClassMapping pClassMapping;

    /**
     * Associated <code>PName</code>.
     */
    protected transient PName pname;

    /**
     * Default constructor.
     */
    public IdClassBinding() {}

    /**
     * Constructor of the <code>PBinding</code>.
     * @param pcm <code>IdClassMapping</code> associated to this method.
     */
    public IdClassBinding(PClassMapping pcm) {
        // The cast means a mapping of any other type fails here with a ClassCastException.
        pClassMapping = (IdClassMapping)pcm;
    }

    /**
     * Initialize a <code>PBinding</code>.
     * @param pcm <code>IdClassMapping</code> associated to this method.
     * @exception PException if an exception is raised.
     */
    public void init(PClassMapping pcm)
            throws PException {
        // Reuses the constructor's cast and also resets the binding, so no earlier PName or status
        // survives reuse through init.
        pClassMapping = (IdClassMapping)pcm;
        // initial (unknown) binding status
        status = 4;
        // read, write and exist all call pname.encodeLong(), so they cannot run until bind or
        // setPName supplies a name.
        pname = null;
     }

    /**
     * Write the DSI associated with this binding.
     * @param conn <code>SQL Connection</code> where to write.
     * @param pa <code>PAccessor</code> where to get the value to write.
     * @exception PException if an exception is raised.
     */
    public void write(Object conn, PAccessor pa)
            throws PException {

        IdClassAccessor paccessor = null;
        PAccessorGen paccessorGen = null;

        // accessor type:
        if (pa == null) {
            throw new PExceptionProtocol("Accessor must not be null");
        } else if (pa instanceof IdClassAccessor) {
            // Exactly one of paccessor and paccessorGen ends up non-null. The private helpers
            // below branch on which one it is and rely on that.
            paccessor = (IdClassAccessor)pa;
        } else if (pa instanceof PAccessorGen) {
            paccessorGen = (PAccessorGen)pa;
        } else {
            throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        }

        // 7: write action, 5: error state
        byte nextState = PStateGraph.nextStatePBinding(status,
                                                     (byte) 7);
        
        // The state graph is checked before any SQL runs, so a refused write leaves both the table
        // and status unchanged.
        if (nextState == 5) {
            throw new PExceptionProtocol("Unauthorized WRITE operation, status=" + status);
        }
        // Converts the opaque conn object into a JDBC Connection through RdbConnectionWrapper;
        // conn itself is passed along to the helpers unchanged.
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        try {
            // real writing:
            // first, we consider status:
            if (status == 2) {
                // Remove
                if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
                    pClassMapping.logger.log(BasicLevel.DEBUG,"Remove");
                }

                // Attempt to delete from the table "jf_ClassId"
                String sqlquery = deletejf_ClassIdTable(connection, conn, paccessorGen, paccessor);
                // Each helper returns null when exactly one row changed and returns its SQL text
                // otherwise. For example, a DELETE that matches 0 rows because CID 42 is already
                // gone returns "DELETE FROM jf_ClassId WHERE CID = ?", and that text ends up in
                // the message here.
                if (sqlquery != null) {
                    throw new PExceptionIO("Risk to loose modifications to class [IdClass]: problematic SQL query -> {" + sqlquery + "}");
                }
            } else if (status == 3) {
                // Insert
                if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
                    pClassMapping.logger.log(BasicLevel.DEBUG,"Insert");
                }

                // Attempt to insert into the table "jf_ClassId"
                String sqlquery = insertjf_ClassIdTable(connection, conn, paccessorGen, paccessor);
                // Same contract as the delete: an INSERT counts as done only if executeUpdate
                // reports exactly one row.
                if (sqlquery != null) {
                    throw new PExceptionIO("Risk to loose modifications to class [IdClass]: problematic SQL query -> {" + sqlquery + "}");
                }
            } else if (status == 1) {
                // Update
                if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
                    pClassMapping.logger.log(BasicLevel.DEBUG,"Update");
                }

                // Attempt to update the table "jf_ClassId"
                String sqlquery = updatejf_ClassIdTable(connection, conn, paccessorGen, paccessor);
                // An UPDATE that finds no row with this CID affects 0 rows and is reported here,
                // rather than being treated as a no-op.
                if (sqlquery != null) {
                    throw new PExceptionIO("Risk to loose modifications to class [IdClass]: problematic SQL query -> {" + sqlquery + "}");
                }
            }
        } catch (SQLException se) {
            // This also covers SQLExceptions thrown while a helper closes its statement in its
            // finally block.
            throw new PExceptionIO(se,"SQL problem while writing the DSI.");
        } catch (IOException ioe) {
            throw new PExceptionIO(ioe,"Stream IO problem while writing the DSI.");
        }
        // Reached only when nothing has thrown. For any status other than 2, 3 or 1, no SQL runs,
        // but the status still moves to nextState.
        status = nextState;
    }

    /**
     * Read the DSI associated with this binding.
     * @param conn <code>SQL Connection</code> where to read.
     * @param pa <code>PAccessor</code> where to put the read value.
     * @exception PException if an exception is raised.
     */
    public void read(Object conn, PAccessor pa)
            throws PException {
        if (this.pClassMapping != null && this.pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
            this.pClassMapping.logger.log(BasicLevel.DEBUG,"Read");
        }

        IdClassAccessor paccessor = null;
        PAccessorGen paccessorGen = null;

        // accessor type:
        if (pa == null) {
            throw new PExceptionProtocol("Accessor must not be null");
        } else if (pa instanceof IdClassAccessor) {
            paccessor = (IdClassAccessor)pa;
        } else if (pa instanceof PAccessorGen) {
            paccessorGen = (PAccessorGen)pa;
        } else {
            throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        }

        // 6: read action, 5: error state
        byte nextState = PStateGraph.nextStatePBinding(status,
                                                     (byte) 6);
        
        // The refusal happens before the connection is touched, so status stays as it was.
        if (nextState == 5) {
            throw new PExceptionProtocol("Unauthorized READ operation, status=" + status);
        }

        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // Keeps the first failure so that the finally block can close the resources before
        // rethrowing it. A failure while closing is reported only when nothing failed earlier.
        RuntimeException e = null;

        try {
            // Select for rows of the table "jf_ClassId" satisfying the expression
            pstmt =
                connection.prepareStatement(
                    "SELECT jf_ClassId.CID, jf_ClassId.CN " +
                    "FROM jf_ClassId WHERE jf_ClassId.CID = ?"
                    );
            // If pname is null, the resulting NullPointerException is caught by the generic
            // handler below and wrapped as a PExceptionIO.
            pstmt.setLong(1, pname.encodeLong());
            resultSet = pstmt.executeQuery();

            // Only the first matching row is used. Column 1 (CID) is selected but never read.
            if (!resultSet.next()) {
                throw new PExceptionNoDSI("No entry matching with the following identifier: " + pname);
            }

            Object fieldval = null;

            if (paccessor != null) {
                // Affect the column into the field "className" of the accessor.
                fieldval = resultSet.getString(2);
                // getString is followed by wasNull, so an SQL NULL in CN reaches the accessor as a
                // null class name.
                if (resultSet.wasNull()) {
                    fieldval = null;
                }
                paccessor.paSetClassName( (String)fieldval );
            } else if (paccessorGen != null) {
                // Affect the column into the field "className" of the accessor.
                fieldval = resultSet.getString(2);
                if (resultSet.wasNull()) {
                    fieldval = null;
                }
                paccessorGen.paSetStringField( "className", (String)fieldval );
            }
        } catch (PException pe) {
            // The assignment shows that PException is a RuntimeException, so it is rethrown
            // unchanged; for example, PExceptionNoDSI for a missing row keeps its type.
            e = pe;
        } catch (Exception pe) {
            e = new PExceptionIO(pe,"Problem while reading the DSI.");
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
                if (e == null)
                    e = new PExceptionIO(se,"Problem while closing ResultSet or Statment");
            }
            if (e != null)
                throw e;
        }
        // Status moves on only after the row was read and both the result set and the statement
        // closed without error.
        status = nextState;
    }

    /**
     * Read the DSI associated with this binding.
     * @param conn <code>SQL Connection</code> where to read.
     * @param pa <code>PAccessor</code> where to put the read value.
     * @param txctx The transaction context for prefetching purpose.
     * @exception PException if an exception is raised.
     */
    public void read(Object conn, PAccessor pa, Object txctx)
            throws PException {

        // The cache is used only when both it and txctx are non-null; otherwise the plain JDBC
        // read below does all the work.
        PrefetchCache pc = pClassMapping.getPMapper().getPrefetchCache();
        if (pc != null && txctx != null) {
            try {
                // Attempt to get a tuple from the prefetch cache.
                Tuple tuple = pc.getPrefetchTuple(pname, pClassMapping, txctx);

                // On a cache miss, the plain read runs its own accessor and state checks and
                // updates status itself.
                if (tuple == null) {
                    this.read(conn, pa);
                } else {

                    IdClassAccessor paccessor = null;
                    PAccessorGen paccessorGen = null;

                    if (pa == null) {
                        throw new PExceptionProtocol("Accessor must not be null");
                    } else if (pa instanceof IdClassAccessor) {
                        paccessor = (IdClassAccessor)pa;
                    } else if (pa instanceof PAccessorGen) {
                        paccessorGen = (PAccessorGen)pa;
                    } else {
                        throw new PExceptionProtocol("Wrong type of accessor: " + pa);
                    }

                    // 6: read action, 5: error state
                    byte nextState = PStateGraph.nextStatePBinding(
                            status, (byte) 6);

                    // On a cache hit, the state check runs only after the tuple was fetched, but
                    // nothing is written before the check passes.
                    if (nextState == 5) {
                        throw new PExceptionProtocol("Unauthorized READ " +
                                "operation, status=" + status);
                    }

                    if (paccessor != null) {
                        // The class name comes from tuple position 2, and the tuple's string goes
                        // into the accessor as is, without the wasNull step of the JDBC path.
                        paccessor.paSetClassName(tuple.getString(2));
                    } else if (paccessorGen != null) {
                        paccessorGen.paSetStringField(
                                "className",
                                tuple.getString(2));
                    }
                    // Only the hit path sets status here, because on a miss the nested read has
                    // already done it.
                    status = nextState;
                }
            } catch (MedorException me) {
                // Failures from the prefetch cache become PExceptionProtocol. PExceptions thrown
                // in this block are not caught here and pass through unchanged.
                throw new PExceptionProtocol(me,
"Problem while trying to prefetch data from Medor");
            }

        } else {
            this.read(conn, pa);
        }
    }

    /**
     * Testes the existence of a DSI associated to this binding in the <code>SQL Connection</code>.
     * @param conn <code>SQL Connection</code> where to test.
     * @return <code>true</code> if the entity exists, <code>false</code> otherwise.
     * @exception PException if an exception is raised.
     */
    public boolean exist(Object conn)
            throws PException {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
            pClassMapping.logger.log(BasicLevel.DEBUG,"Exist");
        }
        // 5: exist action, 5: error state
        byte nextState = PStateGraph.nextStatePBinding(status,
                                                     (byte) 5);
        if (nextState == 5) {
            throw new PExceptionProtocol("Unauthorized EXIST operation, status=" + status);
        }
        // Unlike read and write, exist advances the status before querying, so a failed query
        // still leaves the new status in place.
        status = nextState;

        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        PExceptionIO io = null;
        boolean exist = false;

        try {
            pstmt =
                connection.prepareStatement(
                    "SELECT jf_ClassId.CID FROM jf_ClassId WHERE jf_ClassId.CID = ?");
            pstmt.setLong(1, pname.encodeLong());
            rs = pstmt.executeQuery();
            // Any row carrying this CID counts as existing; the selected column is never read.
            exist = rs.next();
            return exist;
        } catch (SQLException se) {
            io = new PExceptionIO(se,"SQL problem while testing the existence of a DSI.");
            // This return value never reaches the caller, because the finally block then throws
            // io. A failed query therefore surfaces as a PExceptionIO, not as false.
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
                if (io == null)
                    io = new PExceptionIO(se,"Problem while closing ResultSet or Statment");
            }
            if (io != null)
                throw io;
        }
    }

    /**
     * Associated a new <code>PName</code> to this binding based on its DSI identifiers.
     * @param conn <code>JDBC Connection</code> where to get the identifier.
     * @return The new <code>PName</code> associated to this binding.
     * @exception PException if an exception is raised.
     */
    public PName export(Object conn)
            throws PException {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
            pClassMapping.logger.log(BasicLevel.DEBUG,"Export");
        }
        // The binder receives this binding itself, so it can work on it while creating the name.
        return pClassMapping.getPBinder().export(conn, this);
    }

    /**
     * Associated a new <code>PName</code> to this binding based on its DSI identifiers.
     * @param conn <code>JDBC Connection</code> where to get the identifier.
     * @param hints hints passed to the binder.
     * @return The new <code>PName</code> associated to this binding.
     * @exception PException if an exception is raised.
     */
    public PName export(Object conn, Object hints)
            throws PException {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
            pClassMapping.logger.log(BasicLevel.DEBUG,"Export with hints");
        }
        return pClassMapping.getPBinder().export(conn, this, hints);
    }

    /**
     * Unexport a new <code>PName</code> previously associated with this binding.
     * @param conn <code>JDBC Connection</code> where to unexport the <code>PName</code>.
     * @exception PException if an exception is raised.
     */
    public void unexport(Object conn)
            throws PException {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
            pClassMapping.logger.log(BasicLevel.DEBUG,"Unexport");
        }
        // The current pname is passed as is, even when it is null.
        pClassMapping.getPBinder().unexport(conn, pname, this);
    }

    /**
     * Associate a <code>PName</code> to an existing object, associate its DSI with this binding.
     * @param pn The <code>PName</code> to associate.
     * @exception PException if an exception is raised.
     */
    public void bind(PName pn)
            throws PException {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
            pClassMapping.logger.log(BasicLevel.DEBUG,"Bind");
        }
        // When the binding already holds a name, it is first unbound through the binder before the
        // new name is bound.
        if (pname != null) {
            pClassMapping.getPBinder().unbind(this);
        }
        pClassMapping.getPBinder().bind(pn, this);
    }

    /**
     * Disassociate the <code>PName</code> previously <code>bind</code> to this binding.
     * @exception PException if an exception is raised.
     */
    public void unbind()
            throws PException {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
            pClassMapping.logger.log(BasicLevel.DEBUG,"Unbind");
        }
        pClassMapping.getPBinder().unbind(this);
    }

    // Internal interface:

    /**
     * Returns the associated <code>PClassMapping</code>.
     * @return the associated <code>PClassMapping</code>.
     */
    public PClassMapping getPClassMapping() {
        return pClassMapping;
    }

    /**
     * Returns the associated <code>PName</code> if it exists.
     * @return the associated <code>PName</code> if it exist, <code>null</code> otherwise.
     */
    public PName getPName() {
        return pname;
    }

    /**
     * Returns the status of this <code>PBindingCtrl</code>.
     * @return the status of this <code>PBindingCtrl</code>.
     */
    public byte getStatus() {
        return status;
    }

    /**
     * Sets the associated <code>PName</code> to this <code>PBindingCtrl</code>.
     * @param pn The <code>PName</code> to associate.
     */
    public void setPName(PName pn) {
        pname = pn;
    }

    /**
     * Sets the status to this <code>PBindingCtrl</code>.
     * @param s The status.
     */
    public void setStatus(byte s) {
        status = s;
    }

    private String updatejf_ClassIdTable(Connection connection, Object conn, PAccessorGen paccessorGen, IdClassAccessor paccessor)
            throws PException, SQLException, IOException {
        Object nullField = null;
        String res = null;
        PreparedStatement pstmt = null;
        try {
            if (paccessor != null) {
                // res is set to the SQL text in advance, so any outcome other than exactly one
                // updated row is reported to write.
                res = "UPDATE jf_ClassId SET CN = ? WHERE CID = ?";
                pstmt =
                    connection.prepareStatement(
                        "UPDATE jf_ClassId SET CN = ? WHERE CID = ?");
                nullField = paccessor.paGetClassName();
                if (nullField == null)
                    pstmt.setNull(1, java.sql.Types.VARCHAR);
                else
                    pstmt.setString(1, (String)nullField);
                // The CID parameter comes second here, matching the WHERE clause; a null CN is
                // bound as VARCHAR NULL above.
                pstmt.setLong(2, pname.encodeLong());
            } else if (paccessorGen != null) {
                res = "UPDATE jf_ClassId SET CN = ? WHERE CID = ?";
                pstmt =
                    connection.prepareStatement(
                        "UPDATE jf_ClassId SET CN = ? WHERE CID = ?");
                nullField = paccessorGen.paGetStringField("className");
                if (nullField == null)
                    pstmt.setNull(1, java.sql.Types.VARCHAR);
                else
                    pstmt.setString(1, (String)nullField);
                pstmt.setLong(2, pname.encodeLong());
            }
            // A count of exactly 1 clears res, while 0 or more rows keep it. pstmt is non-null
            // only because write guarantees that one accessor is set.
            if (pstmt.executeUpdate() == 1)
                res = null;
        } finally {
            // The statement is closed even when executeUpdate throws. A failure while closing
            // propagates as SQLException and replaces any earlier one.
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }
        return res;
    }

    private String insertjf_ClassIdTable(Connection connection, Object conn, PAccessorGen paccessorGen, IdClassAccessor paccessor)
            throws PException, SQLException, IOException {
        Object nullField = null;
        String res = null;
        PreparedStatement pstmt = null;
        try {
            if (paccessor != null) {
                res =
                    "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
                pstmt =
                    connection.prepareStatement(
                        "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
                // CID is bound first and CN second, in the order of the column list in the INSERT.
                pstmt.setLong(1, pname.encodeLong());
                nullField = paccessor.paGetClassName();
                if (nullField == null)
                    pstmt.setNull(2, java.sql.Types.VARCHAR);
                else
                    pstmt.setString(2, (String)nullField);
            } else if (paccessorGen != null) {
                res =
                    "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
                pstmt =
                    connection.prepareStatement(
                        "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
                pstmt.setLong(1, pname.encodeLong());
                nullField = paccessorGen.paGetStringField("className");
                if (nullField == null)
                    pstmt.setNull(2, java.sql.Types.VARCHAR);
                else
                    pstmt.setString(2, (String)nullField);
            }
            // The insert counts as written only when exactly one row is reported. Any other count
            // returns the query text to write.
            if (pstmt.executeUpdate() == 1)
                res = null;
        } finally {
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }
        return res;
    }

    private String deletejf_ClassIdTable(Connection connection, Object conn, PAccessorGen paccessorGen, IdClassAccessor paccessor)
            throws PException, SQLException  {
        Object nullField = null;
        String res = null;
        PreparedStatement pstmt = null;
        try {
            // The delete uses only the PName encoding; the accessors passed in are ignored.
            res =
                "DELETE FROM jf_ClassId WHERE CID = ?";
            pstmt =
                connection.prepareStatement(
                    "DELETE FROM jf_ClassId WHERE CID = ?");
            pstmt.setLong(1, pname.encodeLong());
            // A delete that matches no row leaves res set, so write reports it instead of treating
            // the row as already removed.
            if (pstmt.executeUpdate() == 1)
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
