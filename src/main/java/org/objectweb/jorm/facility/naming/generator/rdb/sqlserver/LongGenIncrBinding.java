/*
 * Persists the nextId counter of one named generator as a row of table jf_LongGen, keyed by the
 * encoded PName in column Name, with the counter in column Id. LongGenIncrMapping creates and
 * initialises each binding, which is then bound to a PName through the mapping's PBinder and read,
 * written or tested for existence over a JDBC connection obtained from RdbConnectionWrapper. Each
 * of these operations asks PStateGraph for the next status from the current one and an action
 * code, and refuses the call when the answer is 5. Read and write store the new status only after
 * their work succeeds, while exist stores it before querying. The private SQL helpers report an
 * unexpected row count by returning their query text rather than throwing.
 */
package org.objectweb.jorm.facility.naming.generator.rdb.sqlserver;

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

public class LongGenIncrBinding extends LongGenIncr implements PBindingCtrl {

    /**
     * Lifecycle state that is checked and replaced through PStateGraph.nextStatePBinding; write
     * treats 1, 2 and 3 as update, remove and insert, and writes nothing for any other value.
     */
    protected transient byte status;
    /**
     * Set by init or by the one-argument constructor; it supplies the logger, the PBinder, the
     * PMapper and the field name nextId_NAME. Most methods dereference it without a null check, so
     * it must be set before they are used.
     */
    public transient LongGenIncrMapping pClassMapping;
    /**
     * Identifier of the row this binding stands for; its encodeString() value is the Name key in
     * every SQL statement, so read, exist and write all need it set first.
     */
    protected transient PName pname;

    /**
     * Leaves pClassMapping null, so init must be called before any method that uses the mapping.
     */
    public LongGenIncrBinding() {
    }

    public LongGenIncrBinding(PClassMapping pcm) {
        pClassMapping = (LongGenIncrMapping) pcm;
    }

    /**
     * Prepares the binding for use by a mapping: attaches it, sets status to 4 and drops any
     * previous name. createPBinding in LongGenIncrMapping calls this right after construction.
     */
    public void init(PClassMapping pcm) throws PException {
        pClassMapping = (LongGenIncrMapping) pcm;
        status = 4;
        pname = null;
    }

    /**
     * Pushes the accessor's nextId to the database according to status, then advances status. The
     * accessor is narrowed to either the typed LongGenIncrAccessor or the generic PAccessorGen,
     * and the other stays null; the update and insert helpers rely on exactly one being set to
     * prepare their statement.
     */
    public void write(Object conn, PAccessor pa) throws PException {
        LongGenIncrAccessor paccessor = null;
        PAccessorGen paccessorGen = null;
        if (pa == null)
            throw new PExceptionProtocol("Accessor must not be null");
        if (pa instanceof LongGenIncrAccessor)
            paccessor = (LongGenIncrAccessor) pa;
        else if (pa instanceof PAccessorGen) {
            paccessorGen = (PAccessorGen) pa;
        } else
            throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        // Action code 7 is checked against the current status; a result of 5 means the transition
        // is refused and nothing is written.
        byte nextState = PStateGraph.nextStatePBinding(status,
                (byte) 7);
        if (nextState == 5)
            throw new PExceptionProtocol(
                "Unauthorized WRITE operation, status=" + status);
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        try {
            if (status == 2) {
                // REMOVE
                if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
                    pClassMapping.logger.log(BasicLevel.DEBUG, "Remove");
                String sqlquery = deletejf_LongGenTable(connection, conn,
                        paccessorGen, paccessor);
                // A helper returns its query text only when executeUpdate affected a row count
                // other than 1. For example, deleting a Name that has no row affects 0 rows, so
                // the text comes back and is reported here rather than letting the change be lost
                // silently.
                if (sqlquery != null)
                    throw new PExceptionIO(
                            "Risk to loose modifications to class [LongGenIncr]: problematic SQL query -> {"
                                    + sqlquery + "}");
            } else if (status == 3) {
                // INSERT
                if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
                    pClassMapping.logger.log(BasicLevel.DEBUG, "Insert");
                String sqlquery = insertjf_LongGenTable(connection, conn,
                        paccessorGen, paccessor);
                if (sqlquery != null)
                    throw new PExceptionIO(
                            "Risk to loose modifications to class [LongGenIncr]: problematic SQL query -> {"
                                    + sqlquery + "}");
            } else if (status == 1) {
                // UPDATE
                if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
                    pClassMapping.logger.log(BasicLevel.DEBUG, "Update");
                String sqlquery = updatejf_LongGenTable(connection, conn,
                        paccessorGen, paccessor);
                if (sqlquery != null)
                    throw new PExceptionIO(
                            "Risk to loose modifications to class [LongGenIncr]: problematic SQL query -> {"
                                    + sqlquery + "}");
            }
        } catch (SQLException se) {
            // Checked JDBC and stream errors are wrapped so that callers see only PException
            // types.
            throw new PExceptionIO(se, "SQL problem while writing the DSI.");
        } catch (IOException ioe) {
            throw new PExceptionIO(ioe, "Stream IO problem while writing the DSI.");
        }
        // Reached only when nothing was thrown, so a failed write leaves status unchanged. A
        // status outside 1 to 3 runs no SQL but is still advanced here.
        status = nextState;
    }

    /**
     * Loads nextId for the bound name from jf_LongGen into the accessor, using action code 6 for
     * the state check. A matching row is required, and zero rows raise PExceptionNoDSI.
     */
    public void read(Object conn, PAccessor pa) throws PException {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
            pClassMapping.logger.log(BasicLevel.DEBUG, "Read");
        LongGenIncrAccessor paccessor = null;
        PAccessorGen paccessorGen = null;
        if (pa == null)
            throw new PExceptionProtocol("Accessor must not be null");
        if (pa instanceof LongGenIncrAccessor)
            paccessor = (LongGenIncrAccessor) pa;
        else if (pa instanceof PAccessorGen) {
            paccessorGen = (PAccessorGen) pa;
        } else
            throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        byte nextState = PStateGraph.nextStatePBinding(status,
                (byte) 6);
        if (nextState == 5)
            throw new PExceptionProtocol(
                "Unauthorized READ operation, status=" + status);
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        RuntimeException e = null;
        try {
            pstmt = connection
                    .prepareStatement("SELECT jf_LongGen.Name, jf_LongGen.Id FROM jf_LongGen WHERE jf_LongGen.Name = ?");
            // Name is compared with the encoded PName, the same key the write helpers store in
            // column Name.
            pstmt.setString(1, pname.encodeString());
            resultSet = pstmt.executeQuery();
            // Only the first matching row is used; its column 2 is Id, which becomes nextId.
            if (resultSet.next()) {
                if (paccessor != null) {
                    // Set the non ref field nextId
                    paccessor
                            .paSetNextId(resultSet.getLong(2));
                } else if (paccessorGen != null) {
                    // Set the non ref field nextId
                    paccessorGen.paSetLongField(
                            pClassMapping.nextId_NAME, resultSet
                                    .getLong(2));
                }
            } else {
                // Thrown inside the try so that it lands in the PException catch below and is
                // rethrown only after the statement is closed.
                throw new PExceptionNoDSI(
                    "No entry matching with the following identifier: "
                            + pname);
            }
        } catch (PException pe) {
            // Errors are held in e rather than thrown at once, so the finally block can close
            // resources first and then throw the earliest error.
            e = pe;
        } catch (Exception pe) {
            // Any other exception, including unchecked ones from the accessor or the driver, is
            // wrapped as PExceptionIO.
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
                // A close failure is reported only when nothing failed earlier, so it never hides
                // the original cause.
                if (e == null) {
                    e = new PExceptionIO(se,
                            "Problem while closing ResultSet or Statment");
                }
            }
            if (e != null) throw e;
        }
        // Only a read that fully succeeded advances the status.
        status = nextState;
    }

    /**
     * Has the same effect as read(conn, pa) but first looks up this name and transaction context
     * in the PMapper's prefetch cache, and uses no connection when a tuple is found.
     */
    public void read(Object conn, PAccessor pa, Object txctx)
            throws PException {
        PrefetchCache pc = pClassMapping.getPMapper().getPrefetchCache();
        // Without a cache or a transaction context there is nothing to look up, so the plain
        // database read runs; it performs its own accessor and state checks.
        if (pc == null || txctx == null) {
            read(conn, pa);
            return;
        }
        try {
            Tuple tuple = pc.getPrefetchTuple(pname, pClassMapping, txctx);
            if (tuple == null) {
                // not prefetched: read from the database
                read(conn, pa);
                return;
            }

            LongGenIncrAccessor paccessor = null;
            PAccessorGen paccessorGen = null;
            if (pa == null)
                throw new PExceptionProtocol("Accessor must not be null");
            if (pa instanceof LongGenIncrAccessor)
                paccessor = (LongGenIncrAccessor) pa;
            else if (pa instanceof PAccessorGen) {
                paccessorGen = (PAccessorGen) pa;
            } else
                throw new PExceptionProtocol("Wrong type of accessor: " + pa);
            byte nextState = PStateGraph.nextStatePBinding(status,
                    (byte) 6);
            if (nextState == 5)
                throw new PExceptionProtocol(
                    "Unauthorized READ operation, status=" + status);
            // no connection
            // we know that tuple contains exactly the info we want
            if (paccessor != null) {
                // Index 1 of the prefetched tuple holds the Id value.
                paccessor.paSetNextId(tuple.getLong(1));
            } else if (paccessorGen != null) {
                paccessorGen.paSetLongField(pClassMapping.nextId_NAME,
                        tuple.getLong(1));
            }
            status = nextState;
        } catch (MedorException me) {
            throw new PExceptionProtocol(me,
                    "Problem while trying to prefetch data from Medor");
        }
    }

    /**
     * Reports whether jf_LongGen has a row whose Name equals the encoded bound name, using action
     * code 5 for the state check.
     */
    public boolean exist(Object conn) throws PException {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
            pClassMapping.logger.log(BasicLevel.DEBUG, "Exist");
        byte nextState = PStateGraph.nextStatePBinding(status,
                (byte) 5);
        if (nextState == 5)
            throw new PExceptionProtocol(
                    "Unauthorized EXIST operation, status=" + status);
        // Status is stored before the query runs, so it changes even when the query then fails.
        status = nextState;
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PExceptionIO io = null;
        boolean exist = false;
        try {
            pstmt = connection
                    .prepareStatement("SELECT jf_LongGen.Name FROM jf_LongGen WHERE jf_LongGen.Name = ?");
            pstmt.setString(1, pname.encodeString());
            rs = pstmt.executeQuery();
            // True as soon as one row exists; the content of the row is not read.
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
                // As in read, a close error is kept only if no query error came before it.
                if (io == null) {
                    io = new PExceptionIO(se,
                            "Problem while closing ResultSet or Statment");
                }
            }
            if (io != null) throw io;
        }
        return exist;
    }

    public PName export(Object conn) throws PException {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
            pClassMapping.logger.log(BasicLevel.DEBUG, "Export");
        // Delegates to the mapping's PBinder and passes this binding, so the binder can associate
        // it with the name it returns.
        return pClassMapping.getPBinder().export(conn, this);
    }

    public PName export(Object conn, Object hints) throws PException {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
            pClassMapping.logger.log(BasicLevel.DEBUG, "Export with hints");
        return pClassMapping.getPBinder().export(conn, this, hints);
    }

    public void unexport(Object conn) throws PException {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
            pClassMapping.logger.log(BasicLevel.DEBUG, "Unexport");
        // Passes the currently bound name to the binder along with this binding.
        pClassMapping.getPBinder().unexport(conn, pname, this);
    }

    public void bind(PName pn) throws PException {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
            pClassMapping.logger.log(BasicLevel.DEBUG, "Bind");
        // A binding that already has a name is first unbound through the binder before it is bound
        // to the new one.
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
     * Stores the name directly, with no state check and no binder involvement.
     */
    public void setPName(PName pn) {
        pname = pn;
    }

    /**
     * Overwrites status without consulting PStateGraph.
     */
    public void setStatus(byte s) {
        status = s;
    }

    // SQL METHODS

    private String updatejf_LongGenTable(Connection connection, Object conn,
            PAccessorGen paccessorGen, LongGenIncrAccessor paccessor)
            throws PException, SQLException, IOException {
        // Sets Id for the bound Name. It returns null when exactly one row changed and otherwise
        // returns the SQL text for the caller's error message. Parameters go in the order Id, then
        // Name.
        Object nullField = null;
        String res = null;
        PreparedStatement pstmt = null;
        try {
            if (paccessor != null) {

                res = "UPDATE jf_LongGen SET Id = ? WHERE Name = ?";
                pstmt = connection
                        .prepareStatement("UPDATE jf_LongGen SET Id = ? WHERE Name = ?");
                pstmt.setLong(1, paccessor.paGetNextId());

                // A null encoded name is bound explicitly as a NULL of type VARCHAR, matching the
                // type of the Name column.
                nullField = pname.encodeString();
                if (nullField == null) {
                    pstmt.setNull(2,
                            java.sql.Types.VARCHAR);
                } else {
                    pstmt.setString(2, (String) nullField);
                }
            } else if (paccessorGen != null) {


                res = "UPDATE jf_LongGen SET Id = ? WHERE Name = ?";
                pstmt = connection
                        .prepareStatement("UPDATE jf_LongGen SET Id = ? WHERE Name = ?");

                pstmt.setLong(1, paccessorGen
                        .paGetLongField(pClassMapping.nextId_NAME));

                nullField = pname.encodeString();
                if (nullField == null) {
                    pstmt.setNull(2,
                            java.sql.Types.VARCHAR);
                } else {
                    pstmt.setString(2, (String) nullField);
                }
            }
            // res already holds the query text, so any count other than one affected row returns
            // it; SQL errors propagate instead of producing a result.
            if (pstmt.executeUpdate() == 1)
                res = null;
        }

        finally {
            // Closes the statement whether the update completed or threw.
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }

        return res;
    }

    /**
     * Adds a new row, binding Name first and then Id. It returns null when one row was added and
     * otherwise returns the query text.
     */
    private String insertjf_LongGenTable(Connection connection, Object conn,
            PAccessorGen paccessorGen, LongGenIncrAccessor paccessor)
            throws PException, SQLException, IOException {
        Object nullField = null;
        String res = null;
        PreparedStatement pstmt = null;
        try {
            if (paccessor != null) {


                res = "INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)";
                pstmt = connection
                        .prepareStatement("INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)");

                nullField = pname.encodeString();
                if (nullField == null) {
                    pstmt.setNull(1,
                            java.sql.Types.VARCHAR);
                } else {
                    pstmt.setString(1, (String) nullField);
                }
                pstmt.setLong(2, paccessor.paGetNextId());
            } else if (paccessorGen != null) {


                res = "INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)";
                pstmt = connection
                        .prepareStatement("INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)");

                nullField = pname.encodeString();
                if (nullField == null) {
                    pstmt.setNull(1,
                            java.sql.Types.VARCHAR);
                } else {
                    pstmt.setString(1, (String) nullField);
                }

                pstmt.setLong(2, paccessorGen
                        .paGetLongField(pClassMapping.nextId_NAME));
            }
            // Name is registered as the primary key by LongGenIncrMapping.init, so inserting a
            // name that already exists is rejected by the database as an SQLException rather than
            // returned as a count.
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

    /**
     * Deletes by Name only, so neither accessor is consulted. It returns null when exactly one row
     * was removed and otherwise returns the query text.
     */
    private String deletejf_LongGenTable(Connection connection, Object conn,
            PAccessorGen paccessorGen, LongGenIncrAccessor paccessor)
            throws PException, SQLException {
        Object nullField = null;
        String res = null;
        PreparedStatement pstmt = null;
        try {

            res = "DELETE FROM jf_LongGen WHERE Name = ?";
            pstmt = connection
                    .prepareStatement("DELETE FROM jf_LongGen WHERE Name = ?");

            nullField = pname.encodeString();
            if (nullField == null) {
                pstmt.setNull(1,
                        java.sql.Types.VARCHAR);
            } else {
                pstmt.setString(1, (String) nullField);
            }
            if (pstmt.executeUpdate() == 1)
                res = null;
        }

        finally {
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }

        return res;
    }

}
