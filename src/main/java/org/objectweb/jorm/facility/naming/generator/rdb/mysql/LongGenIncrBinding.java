/*
 * Keeps one named long counter as a row of the jf_LongGen table, keyed by the encoded PName in
 * Name with the value in Id, and copies it between that row and an accessor over JDBC. write,
 * read, the prefetch read and exist each ask PStateGraph for the next state from status and an
 * action code, refuse the call when the answer is 5, and otherwise store the new state. write runs
 * a DELETE, INSERT or UPDATE chosen by status through private helpers that report any row count
 * other than one by returning their SQL text. Naming calls are forwarded to the PBinder of
 * pClassMapping, which init or the one-argument constructor must set first.
 */
package org.objectweb.jorm.facility.naming.generator.rdb.mysql;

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
    //-- This class is used by the mapper of these classes ---
    //  org.objectweb.jorm.facility.naming.generator.LongGenIncr
    //--------------------------------------------------------

    protected transient byte status;
    /**
     * Source of the logger, the PBinder, the mapper and the nextId_NAME field name; the naming
     * calls and the prefetch read dereference it without a null check.
     */
    public transient LongGenIncrMapping pClassMapping;
    /**
     * Identity of the counter row; its encoded string is the Name key of every SQL statement here,
     * so it must be set before any of them run.
     */
    protected transient PName pname;

    public LongGenIncrBinding() {
    }

    /**
     * Sets only the mapping: status keeps the byte default 0 and pname stays null until init,
     * setStatus or setPName.
     */
    public LongGenIncrBinding(PClassMapping pcm) {
        this.pClassMapping = (LongGenIncrMapping) pcm;
    }

    /**
     * Binds this instance to a mapping and restarts it at FSM status 4 with no name; a mapping of
     * any other type fails with a ClassCastException.
     */
    public void init(PClassMapping pcm) throws PException {
        this.pClassMapping = (LongGenIncrMapping) pcm;
        status = 4;
        pname = null;
    }

    /**
     * Saves the accessor's counter by deleting, inserting or updating the row, as status dictates,
     * and moves status to the FSM's next state only after the SQL has succeeded.
     */
    public void write(Object conn, PAccessor pa) throws PException {
        LongGenIncrAccessor paccessor = null;
        PAccessorGen paccessorGen = null;
        if (pa == null) {
            throw new PExceptionProtocol("Accessor must not be null");
        }
        // After this chain exactly one of paccessor and paccessorGen is non-null, which the
        // helpers rely on to choose their parameter source.
        if (pa instanceof LongGenIncrAccessor) {
            paccessor = (LongGenIncrAccessor) pa;
        } else if (pa instanceof PAccessorGen) {
            paccessorGen = (PAccessorGen) pa;
        } else {
            throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        }
        // 7 is the write action, 5 the error state
        byte nextState = PStateGraph.nextStatePBinding(status, (byte) 7);
        // The check precedes any SQL, so a refused write changes neither the table nor status.
        if (nextState == 5) {
            throw new PExceptionProtocol("Unauthorized WRITE operation, status="
                                         + status);
        }
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        try {
            // Status 2 deletes the row, 3 inserts it and 1 updates it; any other status the FSM
            // accepts runs no SQL yet still advances status.
            if (status == 2) {
                if ((pClassMapping != null) &&
                    (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
                    pClassMapping.logger.log(BasicLevel.DEBUG, "Remove");
                }
                String sqlquery = deletejf_LongGenTable(connection, conn, paccessorGen, paccessor);
                // A non-null result is the text of a statement that did not affect exactly one
                // row, for example an INSERT reporting 0 rows, and is raised instead of being
                // dropped.
                if (sqlquery != null) {
                    throw new PExceptionIO("Risk to loose modifications to class [LongGenIncr]: problematic SQL query -> {" + sqlquery + "}");
                }
            } else if (status == 3) {
                if ((pClassMapping != null) &&
                    (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
                    pClassMapping.logger.log(BasicLevel.DEBUG, "Insert");
                }
                String sqlquery = insertjf_LongGenTable(connection, conn, paccessorGen, paccessor);
                if (sqlquery != null) {
                    throw new PExceptionIO("Risk to loose modifications to class [LongGenIncr]: problematic SQL query -> {" + sqlquery + "}");
                }
            } else if (status == 1) {
                if ((pClassMapping != null) &&
                    (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
                    pClassMapping.logger.log(BasicLevel.DEBUG, "Update");
                }
                String sqlquery = updatejf_LongGenTable(connection, conn, paccessorGen, paccessor);
                if (sqlquery != null) {
                    throw new PExceptionIO("Risk to loose modifications to class [LongGenIncr]: problematic SQL query -> {" + sqlquery + "}");
                }
            }
        } catch (SQLException se) {
            // Wrapped SQL and stream errors skip the status update, so the binding stays in its
            // old state.
            throw new PExceptionIO(se, "SQL problem while writing the DSI.");
        } catch (IOException ioe) {
            throw new PExceptionIO(ioe, "Stream IO problem while writing the DSI.");
        }
        status = nextState;
    }

    /**
     * Loads the Id stored under pname into the accessor; the first failure is kept in e, the
     * result set and statement are closed, and only then is it rethrown, with status advanced only
     * when nothing failed.
     */
    public void read(Object conn, PAccessor pa) throws PException {
        if ((pClassMapping != null) &&
            (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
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
            throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        }
        // 6 is the read action, 5 the error state
        byte nextState = PStateGraph.nextStatePBinding(status, (byte) 6);
        if (nextState == 5) {
            throw new PExceptionProtocol("Unauthorized READ operation, status="
                                         + status);
        }
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // Typed RuntimeException, so assigning a PException to it compiles only because PException
        // is a RuntimeException subtype.
        RuntimeException e = null;
        try {
            pstmt = connection.prepareStatement("SELECT jf_LongGen.Name, jf_LongGen.Id FROM jf_LongGen WHERE jf_LongGen.Name = ?");
            // pname must be set; a null pname fails here and is wrapped as PExceptionIO by the
            // handler below.
            pstmt.setString(1, pname.encodeString());
            resultSet = pstmt.executeQuery();
            // Only the first matching row is used, and only its Id column (2) is copied.
            if (resultSet.next()) {
                if (paccessor != null) {
                    paccessor.paSetNextId(resultSet.getLong(2));
                } else if (paccessorGen != null) {
                    paccessorGen.paSetLongField(pClassMapping.nextId_NAME, resultSet.getLong(2));
                }
            } else {
                // Caught by the PException handler below and rethrown unchanged after cleanup, so
                // callers see PExceptionNoDSI, not an IO error.
                throw new PExceptionNoDSI("No entry matching with the following identifier: " + pname);
            }
        } catch (PException pe) {
            e = pe;
        } catch (Exception pe) {
            // Any other failure, including a runtime error from the accessor, is wrapped as
            // PExceptionIO.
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
                // A close failure is reported only if nothing failed before, so the first error
                // always wins.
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
     * Reads from the prefetch cache when possible and falls back to the SQL read when there is no
     * cache, no transaction context, or no tuple for pname.
     */
    public void read(Object conn, PAccessor pa, Object txctx) throws PException {
        PrefetchCache pc = pClassMapping.getPMapper().getPrefetchCache();
        if ((pc != null) && (txctx != null)) {
            try {
                Tuple tuple = pc.getPrefetchTuple(pname, pClassMapping, txctx);
                // On a miss the SQL read does its own accessor and FSM checks, so none are
                // repeated here.
                if (tuple == null) {
                    read(conn, pa);
                } else {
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
                        throw new PExceptionProtocol("Wrong type of accessor: " + pa);
                    }
                    byte nextState = PStateGraph.nextStatePBinding(status, (byte) 6);
                    if (nextState == 5) {
                        throw new PExceptionProtocol("Unauthorized READ operation, status="
                                                     + status);
                    }
                    if (paccessor != null) {
                        // The counter comes from position 1 of the prefetched tuple, and status
                        // advances only after it has been copied.
                        paccessor.paSetNextId(tuple.getLong(1));
                    } else if (paccessorGen != null) {
                        paccessorGen.paSetLongField(pClassMapping.nextId_NAME, tuple.getLong(1));
                    }
                    status = nextState;
                }
            } catch (MedorException me) {
                // Cache or tuple failures become protocol errors; status is left unchanged.
                throw new PExceptionProtocol(me, "Problem while trying to prefetch data from Medor");
            }
        } else {
            read(conn, pa);
        }
    }

    /**
     * Tells whether a row named by pname exists, looking only at whether the SELECT returns any
     * row.
     */
    public boolean exist(Object conn) throws PException {
        if ((pClassMapping != null) &&
            (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Exist");
        }
        // 5 is both the exist action and the error state
        byte nextState = PStateGraph.nextStatePBinding(status, (byte) 5);
        if (nextState == 5) {
            throw new PExceptionProtocol("Unauthorized EXIST operation, status="
                                         + status);
        } else {
            // Advanced before the query, so status stays moved even when the query or the close
            // throws.
            status = nextState;
        }
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PExceptionIO e = null;
        boolean exist = false;
        try {
            pstmt = connection.prepareStatement("SELECT jf_LongGen.Name FROM jf_LongGen WHERE jf_LongGen.Name = ?");
            pstmt.setString(1, pname.encodeString());
            rs = pstmt.executeQuery();
            // True for one or more matching rows; the Name value itself is not read.
            exist = rs.next();
        } catch (SQLException se) {
            e = new PExceptionIO(se, "SQL problem while testing the existence of a DSI.");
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
                if (e == null) {
                    // Same rule as in read: a close failure never hides the query's failure.
                    e = new PExceptionIO(se, "Problem while closing ResultSet or Statment");
                }
            }
            if (e != null) {
                throw e;
            }
        }
        return exist;
    }

    /**
     * Hands this binding to the PBinder, which chooses the PName it is exported under and returns
     * it.
     */
    public PName export(Object conn) throws PException {
        if ((pClassMapping != null) &&
            (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Export");
        }
        return pClassMapping.getPBinder().export(conn, this);
    }

    /**
     * Like export(conn), but passes hints through to the PBinder unchanged.
     */
    public PName export(Object conn, Object hints) throws PException {
        if ((pClassMapping != null) &&
            (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Export with hints");
        }
        return pClassMapping.getPBinder().export(conn, this, hints);
    }

    /**
     * Withdraws the current pname from the naming service through the PBinder.
     */
    public void unexport(Object conn) throws PException {
        if ((pClassMapping != null) &&
            (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Unexport");
        }
        pClassMapping.getPBinder().unexport(conn, pname, this);
    }

    /**
     * Registers this binding under pn, first unbinding it from its current name when it already
     * has one.
     */
    public void bind(PName pn) throws PException {
        if ((pClassMapping != null) &&
            (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Bind");
        }
        if (pname != null) {
            pClassMapping.getPBinder().unbind(this);
        }
        pClassMapping.getPBinder().bind(pn, this);
    }

    public void unbind() throws PException {
        if ((pClassMapping != null) &&
            (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Unbind");
        }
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

    public void setPName(PName pn) {
        this.pname = pn;
    }

    public void setStatus(byte s) {
        this.status = s;
    }

    /**
     * Updates Id for the row named by pname; returns null when exactly one row changed and the
     * query text otherwise, e.g. 0 rows for an absent name or 2 for a duplicated name.
     */
    private String updatejf_LongGenTable(Connection connection, Object conn, PAccessorGen paccessorGen, LongGenIncrAccessor paccessor) throws PException, SQLException, IOException {
        PreparedStatement pstmt = null;
        Object nullField = null;
        String res = null;
        try {
            if (paccessor != null) {
                res = "UPDATE jf_LongGen SET Id = ? WHERE Name = ?";
                pstmt = connection.prepareStatement("UPDATE jf_LongGen SET Id = ? WHERE Name = ?");
                // Parameter order follows the SQL text: Id first, then the name for the WHERE
                // clause.
                pstmt.setLong(1, paccessor.paGetNextId());
                nullField = pname.encodeString();
                // A null encoding is bound as SQL NULL of type VARCHAR rather than passed to
                // setString.
                if (nullField == null) {
                    pstmt.setNull(2, Types.VARCHAR);
                } else {
                    pstmt.setString(2, (String) nullField);
                }
            } else if (paccessorGen != null) {
                res = "UPDATE jf_LongGen SET Id = ? WHERE Name = ?";
                pstmt = connection.prepareStatement("UPDATE jf_LongGen SET Id = ? WHERE Name = ?");
                // The generic accessor is read through the field name held in
                // pClassMapping.nextId_NAME.
                pstmt.setLong(1, paccessorGen.paGetLongField(pClassMapping.nextId_NAME));
                nullField = pname.encodeString();
                if (nullField == null) {
                    pstmt.setNull(2, Types.VARCHAR);
                } else {
                    pstmt.setString(2, (String) nullField);
                }
            }
            // pstmt is non-null here because write guarantees that one of the two accessors is
            // set.
            if (pstmt.executeUpdate() == 1) {
                res = null;
            }
        } finally {
            // Closed in finally so the statement is released even when executeUpdate throws.
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }
        return res;
    }

    /**
     * Inserts the row for pname with the accessor's Id, returning null on exactly one inserted row
     * and the query text otherwise; Name is parameter 1 and Id parameter 2, the reverse of the
     * UPDATE.
     */
    private String insertjf_LongGenTable(Connection connection, Object conn, PAccessorGen paccessorGen, LongGenIncrAccessor paccessor) throws PException, SQLException, IOException {
        PreparedStatement pstmt = null;
        Object nullField = null;
        String res = null;
        try {
            if (paccessor != null) {
                res = "INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)";
                pstmt = connection.prepareStatement("INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)");
                nullField = pname.encodeString();
                if (nullField == null) {
                    pstmt.setNull(1, Types.VARCHAR);
                } else {
                    pstmt.setString(1, (String) nullField);
                }
                pstmt.setLong(2, paccessor.paGetNextId());
            } else if (paccessorGen != null) {
                res = "INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)";
                pstmt = connection.prepareStatement("INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)");
                nullField = pname.encodeString();
                if (nullField == null) {
                    pstmt.setNull(1, Types.VARCHAR);
                } else {
                    pstmt.setString(1, (String) nullField);
                }
                pstmt.setLong(2, paccessorGen.paGetLongField(pClassMapping.nextId_NAME));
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
     * Deletes the row for pname using the name alone, so no accessor value is read; returns null
     * when exactly one row was removed and the query text otherwise.
     */
    private String deletejf_LongGenTable(Connection connection, Object conn, PAccessorGen paccessorGen, LongGenIncrAccessor paccessor) throws PException, SQLException {
        PreparedStatement pstmt = null;
        Object nullField = null;
        String res = null;
        try {
            res = "DELETE FROM jf_LongGen WHERE Name = ?";
            pstmt = connection.prepareStatement("DELETE FROM jf_LongGen WHERE Name = ?");
            nullField = pname.encodeString();
            if (nullField == null) {
                pstmt.setNull(1, Types.VARCHAR);
            } else {
                pstmt.setString(1, (String) nullField);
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
