/*
 * Stores one row of the jf_LongGen table, a Name key and an Id holding a long generator's next
 * value, and copies that value to and from an accessor. Each datastore operation asks PStateGraph
 * for the next status from the current status and an operation code, and refuses to run when the
 * answer is 5. Only then does it run SQL on a Connection obtained from RdbConnectionWrapper. Rows
 * are always located by pname.encodeString(), so a name must be set through bind or setPName
 * before read, write or exist. The private insert, update and delete helpers return their SQL text
 * on failure and null on success.
 */
package org.objectweb.jorm.facility.naming.generator.rdb.oracle8;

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
 * Oracle 8 LongGenIncr Binding class
 * @see org.objectweb.jorm.facility.naming.generator.LongGenIncr
 */
public class LongGenIncrBinding extends LongGenIncr implements PBindingCtrl {

    /**
     * The status of this binding.
     */
    protected transient byte status;
    /**
     * Creator Class Mapping.
     */
    public transient LongGenIncrMapping pClassMapping;
    /**
     * The Shared Name of this DSI.
     */
    protected transient PName pname;

    /**
     * Empty constructor.
     */
    public LongGenIncrBinding() {
    }

    /**
     * Constructor.
     * Sets the Class Mapping.
     */
    public LongGenIncrBinding(PClassMapping pcm) {
        // The cast fails with a ClassCastException unless pcm is a LongGenIncrMapping; every later
        // binder lookup goes through this field.
        pClassMapping = (LongGenIncrMapping) pcm;
    }

    /**
     * Initializer.
     * Sets the Class Mapping, resets the status and clears the Shared Name.
     */
    public void init(PClassMapping pcm) throws PException {
        pClassMapping = (LongGenIncrMapping) pcm;
        // Status 4 is the starting point from which PStateGraph computes the transitions of read,
        // write and exist.
        status = 4;
        // Clears any previous name, so the binding must be named again before it can touch the
        // database.
        pname = null;
    }

    /**
     * Writes a DSI in the datastore.
     * The way it writes the DSI depends on the status of this binding:<br>
     *  - 2: removes the DSI from the database (delete);<br>
     *  - 3: creates a new DSI in the database (insert);<br>
     *  - 1: modifies the DSI in the database (update);<br>
     * Then the status changes as the state graph tells.
     * 
     * @param conn    A connection to the datastore.
     * @param pa      The accessor to use.
     * @throws PExceptionProtocol   The operation is not allowed in the
     *      current status, or the accessor is wrong.
     * @throws PExceptionIO   The database has raised an exception.
     */
    public void write(Object conn, PAccessor pa)
            throws PException {
        // Exactly one of these two is set below, chosen by the accessor's type; the helpers read
        // nextId from whichever is non-null.
        LongGenIncrAccessor paccessor = null;
        PAccessorGen paccessorGen = null;
        // Uses either the specific accessor or the generic one
        if (pa == null)
            throw new PExceptionProtocol("Accessor must not be null");
        // The specific accessor is tested first, so an object implementing both interfaces is
        // handled through paGetNextId.
        if (pa instanceof LongGenIncrAccessor)
            paccessor = (LongGenIncrAccessor) pa;
        else if (pa instanceof PAccessorGen)
            paccessorGen = (PAccessorGen) pa;
        else
          throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        // Checks that the state graph allows a write (5 means error)
        byte nextState = PStateGraph.nextStatePBinding(status,
                (byte) 7);
        // The computed status is held back and stored only at the very end, so any exception
        // thrown below leaves status unchanged.
        if (nextState == 5)
            throw new PExceptionProtocol(
                    "Unauthorized WRITE operation, status=" + status);
        // Unwraps the opaque connection object into the JDBC Connection that every helper uses.
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        try {
            // Any status other than 2, 3 or 1 runs no SQL at all and still moves to nextState.
            if (status == 2) {
                if (pClassMapping != null
                    && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
                    pClassMapping.logger.log(BasicLevel.DEBUG, "Remove");
                // Deletes the DSI from the database:
                String sqlquery = deletejf_LongGenTable(connection, conn, paccessorGen, paccessor);
                // A non-null result means the DELETE did not remove exactly one row, for example
                // zero rows when no entry has this name. The message uses the simple class name,
                // "LongGenIncr", taken after the last '.' of the fully qualified name.
                if (sqlquery != null)
                    throw new PExceptionIO(
                            "Risk to loose modifications to class [" +
                            org.objectweb.jorm.facility.naming.generator.LongGenIncr.class.getName().substring(
                                    org.objectweb.jorm.facility.naming.generator.LongGenIncr.class.getName().lastIndexOf('.') + 1) +
                            "]: problematic SQL query -> {" + sqlquery
                            + "}");
            } else if (status == 3) {
                if (pClassMapping != null
                    && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
                    pClassMapping.logger.log(BasicLevel.DEBUG, "Insert");
                // Inserts a new data in the database:
                String sqlquery = insertjf_LongGenTable(connection, conn, paccessorGen, paccessor);
                // The INSERT must add exactly one row; any other count returns the SQL text and
                // raises PExceptionIO before the status changes.
                if (sqlquery != null)
                    throw new PExceptionIO(
                            "Risk to loose modifications to class [" +
                            org.objectweb.jorm.facility.naming.generator.LongGenIncr.class.getName().substring(
                                    org.objectweb.jorm.facility.naming.generator.LongGenIncr.class.getName().lastIndexOf('.') + 1) +
                            "]: problematic SQL query -> {" + sqlquery
                            + "}");
            } else if (status == 1) {
                if (pClassMapping != null
                    && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
                    pClassMapping.logger.log(BasicLevel.DEBUG, "Update");
                // Updates the database:
                String sqlquery = updatejf_LongGenTable(connection, conn, paccessorGen, paccessor);
                // An UPDATE matching no row, such as when the name was never inserted, returns its
                // SQL text here instead of passing silently.
                if (sqlquery != null)
                    throw new PExceptionIO(
                            "Risk to loose modifications to class [" +
                            org.objectweb.jorm.facility.naming.generator.LongGenIncr.class.getName().substring(
                                    org.objectweb.jorm.facility.naming.generator.LongGenIncr.class.getName().lastIndexOf('.') + 1) +
                            "]: problematic SQL query -> {" + sqlquery
                            + "}");
            }
        } catch (java.sql.SQLException se) {
            // Wraps JDBC failures, including those thrown when the helpers close their statements,
            // so callers only see PException types.
            throw new PExceptionIO(se,
                    "SQL problem while writing the DSI.");
        } catch (java.io.IOException ioe) {
            throw new PExceptionIO(ioe,
                    "Stream IO problem while writing the DSI.");
        }
        // Changes the status:
        status = nextState;
    }

    /**
     * Reads a DSI in the datastore.
     * Selects the row matching the Shared Name, puts the value into
     * the accessor and changes the status.
     * 
     * @param conn    A connection to the datastore.
     * @param pa      The accessor to use.
     * @throws PExceptionProtocol   The operation is not allowed in the
     *      current status, or the accessor is wrong.
     * @throws PExceptionIO   The database has raised an exception.
     */
    public void read(Object conn, PAccessor pa)
            throws PException {
        if (pClassMapping != null
                && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
            pClassMapping.logger.log(BasicLevel.DEBUG, "Read");
        LongGenIncrAccessor paccessor = null;
        PAccessorGen paccessorGen = null;
        // Uses either the specific accessor or the generic one
        if (pa == null)
            throw new PExceptionProtocol("Accessor must not be null");
        if (pa instanceof LongGenIncrAccessor)
            paccessor = (LongGenIncrAccessor) pa;
        else if (pa instanceof PAccessorGen)
            paccessorGen = (PAccessorGen) pa;
        else
          throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        // Checks that the state graph allows a read (5 means error)
        byte nextState = PStateGraph.nextStatePBinding(status,
                (byte) 6);
        // Code 6 is the read operation; as in write, the status is only committed after the value
        // has been copied.
        if (nextState == 5)
            throw new PExceptionProtocol("Unauthorized READ operation, status="
                    + status);
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // Holds the first failure so the finally block can still close the result set and
        // statement before rethrowing it.
        RuntimeException e = null;
        try {
            // Performs the select:
            pstmt = connection
                    .prepareStatement("SELECT jf_LongGen.Name, jf_LongGen.Id FROM jf_LongGen" +
                            " WHERE jf_LongGen.Name = ?");
            // Binds the encoded name as the only parameter; a null pname raises an exception that
            // is caught below and wrapped in PExceptionIO.
            pstmt.setString(1, pname.encodeString());
            resultSet = pstmt.executeQuery();
            // Only the first matching row is read; column 2 of the select list, Id, becomes the
            // accessor's nextId. An absent row throws PExceptionNoDSI inside the try, so it is
            // rethrown only after cleanup.
            if (!resultSet.next())
                throw new PExceptionNoDSI(
                        "No entry matching with the following identifier: "
                                + pname);
            // Enables the access to PA values:
            if (paccessor != null)
                paccessor.paSetNextId(resultSet.getLong(2));
            else if (paccessorGen != null)
                paccessorGen.paSetLongField(
                        pClassMapping.nextId_NAME,
                        resultSet.getLong(2));
        } catch (PException pe) {
            // PException failures keep their own type; any other exception, such as a
            // SQLException, becomes a PExceptionIO.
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
                // A failure while closing is reported only when nothing failed earlier, so it
                // never hides the first cause.
                if (e == null)
                    e = new PExceptionIO(se,
                            "Problem while closing ResultSet or Statment");
            }
            // Throwing here, from the finally block, means the status update after the block is
            // skipped on every failure path.
            if (e != null)
                throw e;
        }
        // Changes the status:
        status = nextState;
    }

    /**
     * Reads through the Medor prefetch cache when one is configured. It falls back to the SQL read
     * when there is no cache, no transaction context or no prefetched tuple for this name. The
     * tuple path makes the same accessor and state-graph checks as read but never uses the
     * connection.
     */
    public void read(Object conn, PAccessor pa, Object txctx)
            throws PException {
        PrefetchCache pc =
                pClassMapping.getPMapper().getPrefetchCache();
        if (pc == null || txctx == null) {
            read(conn, pa);
            return;
        }
        try {
            Tuple tuple = pc.getPrefetchTuple(pname, pClassMapping, txctx);
            // Nothing was prefetched for this name in this transaction context, so the row is
            // fetched with SQL.
            if (tuple == null) {
                read(conn, pa);
                return;
            }
            // Uses either the specific accessor or the generic one
            LongGenIncrAccessor paccessor = null;
            PAccessorGen paccessorGen = null;
            if (pa == null)
                throw new PExceptionProtocol("Accessor must not be null");
            if (pa instanceof LongGenIncrAccessor)
                paccessor = (LongGenIncrAccessor) pa;
            else if (pa instanceof PAccessorGen)
                paccessorGen = (PAccessorGen) pa;
            else
              throw new PExceptionProtocol("Wrong type of accessor: " + pa);
            // Checks that the state graph allows a read (5 means error)
            byte nextState = PStateGraph.nextStatePBinding(status,
                    (byte) 6);
            // Here nextId comes from the long at tuple index 1, not from a query.
            if (nextState == 5)
                throw new PExceptionProtocol("Unauthorized READ operation, status="
                        + status);
            // Enables the access to PA values:
            if (paccessor != null)
                paccessor.paSetNextId(tuple.getLong(1));
            else if (paccessorGen != null)
                paccessorGen.paSetLongField(
                        pClassMapping.nextId_NAME,
                        tuple.getLong(1));
            // Unlike the SQL path, failures reading the tuple surface as PExceptionProtocol rather
            // than PExceptionIO.
            status = nextState;
        } catch (MedorException me) {
            throw new PExceptionProtocol(me,
                    "Problem while trying to prefetch data from Medor");
        }
    }

    /**
     * Tests the existence of a DSI previously exported in the datastore.
     * 
     * @param conn    The low level connection with the datastore.
     * @return True if the DSI exists in the datastore (its exportation was done
     *          and nobody removed it).
     */
    public boolean exist(Object conn) throws PException {
        if (pClassMapping != null
                && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
            pClassMapping.logger.log(BasicLevel.DEBUG, "Exist");
        // Checks that the state graph allows an existence test (5 means error)
        byte nextState = PStateGraph.nextStatePBinding(status,
                (byte) 5);
        // Code 5 is the existence test; unlike read and write, the new status is stored before the
        // query, so it stays changed even when the query fails.
        if (nextState == 5)
            throw new PExceptionProtocol(
                    "Unauthorized EXIST operation, status=" + status);
        // Changes the status:
        status = nextState;
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        boolean exist = false;
        PExceptionIO io = null;
        try {
            pstmt = connection
                    .prepareStatement("SELECT jf_LongGen.Name FROM jf_LongGen" +
                    		" WHERE jf_LongGen.Name = ?");
            // Same lookup as read but selecting only Name; the result is simply whether any row
            // came back.
            pstmt.setString(1, pname.encodeString());
            rs = pstmt.executeQuery();
            // If there is a tuple in the rs, then returns true;
            exist = rs.next();
        } catch (java.sql.SQLException se) {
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
                // As in read, a close failure is reported only when the query itself succeeded.
                if (io == null)
                    io = new PExceptionIO(se,
                            "Problem while closing ResultSet or Statment");
            }
            if (io != null)
                throw io;
        }
        // False whenever the select yields no row; several rows with the same name still give
        // true.
        return exist;
    }

    /**
     * Exports the current DSI to the datastore.
     * 
     * @param conn    The low level connection with the datastore.
     * @return The Shared Name that identifies the DSI in the datastore.
     */
    public PName export(Object conn) throws PException {
        if (pClassMapping != null
                && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
            pClassMapping.logger.log(BasicLevel.DEBUG, "Export");

        // Export is left entirely to the mapping's binder, which receives this binding, so
        // pClassMapping must have been set by the constructor or init.
        return pClassMapping.getPBinder().export(conn,
                this);
    }

    /**
     * Exports the current DSI to the datastore.
     * 
     * @param conn    The low level connection with the datastore.
     * @param hints   The hints.
     * @return The Shared Name that identifies the DSI in the datastore.
     */
    public PName export(Object conn, Object hints) throws PException {
        if (pClassMapping != null
                && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
            pClassMapping.logger.log(BasicLevel.DEBUG, "Export with hints");

        // Same as export, with the hints passed on to the binder unchanged.
        return pClassMapping.getPBinder().export(conn,
                this, hints);
    }

    /**
     * Asks the binder to unexport the current pname together with this binding; the name comes
     * from the field, so it must be set beforehand.
     */
    public void unexport(Object conn)
            throws PException {
        if (pClassMapping != null
                && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
            pClassMapping.logger.log(BasicLevel.DEBUG, "Unexport");

        pClassMapping.getPBinder().unexport(conn,
                pname, this);
    }

    /**
     * Binds the given name to this binding through the binder
     * of the Class Mapping.
     * @param pn PName
     * @throws PException any JORM exception
     */
    public void bind(PName pn) throws PException {
        if (pClassMapping != null
                && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
            pClassMapping.logger.log(BasicLevel.DEBUG, "Bind");

        // A binding holds at most one name: an existing one is released through the binder before
        // pn is bound.
        if (pname != null) {
            // unbind it
            pClassMapping.getPBinder().unbind(this);
        }
        pClassMapping.getPBinder().bind(pn, this);
    }

    /**
     * Removes the name of this binding through the binder
     * of the Class Mapping.
     * @throws PException any JORM exception
     */
    public void unbind() throws PException {
        if (pClassMapping != null
                && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
            pClassMapping.logger.log(BasicLevel.DEBUG, "Unbind");

        pClassMapping.getPBinder().unbind(this);
    }

    /**
     * Gets the Class Mapping.
     */
    public PClassMapping getPClassMapping() {
        return pClassMapping;
    }

    /**
     * Gets the Shared Name of this DSI.
     * @return     A Shared Name.
     */
    public PName getPName() {
        return pname;
    }

    /**
     * Gets the status of this binding.
     * @return     A code that represents the current status.
     */
    public byte getStatus() {
        return status;
    }

    /**
     * Sets the Shared Name of this DSI.
     * @param pn   The new Shared Name.
     */
    public void setPName(PName pn) {
        // Stores the name directly, without the binder; read, write and exist all locate their row
        // through this value.
        pname = pn;
    }

    /**
     * Sets the status of this binding.
     * @param s    The new code that represents the status.
     */
    public void setStatus(byte s) {
        // No state-graph check is made here, and the stored code later decides whether write
        // deletes, inserts or updates.
        status = s;
    }

    /**
     * Updates the Id of the row whose Name equals the encoded pname. res is preset to the SQL text
     * and cleared only when executeUpdate reports exactly one row. For example, 0 rows for a
     * missing name or 2 for a repeated name both return the text to write.
     */
    private String updatejf_LongGenTable(Connection connection,
            Object conn,
            PAccessorGen paccessorGen,
            LongGenIncrAccessor paccessor)
            throws PException, SQLException, IOException {
        Object nullField = null;
        String res = null;
        PreparedStatement pstmt = null;
        try {
            if (paccessor != null) {
                res = "UPDATE jf_LongGen SET Id = ? WHERE Name = ?";
                pstmt = connection.prepareStatement(
                        "UPDATE jf_LongGen SET Id = ? WHERE Name = ?");
                pstmt.setLong(1, paccessor.paGetNextId());
                // A null encoded name is bound with setNull as VARCHAR rather than setString.
                nullField = pname.encodeString();
                if (nullField == null)
                    pstmt.setNull(2, java.sql.Types.VARCHAR);
                else
                    pstmt.setString(2, (String) nullField);
            } else if (paccessorGen != null) {
                res = "UPDATE jf_LongGen SET Id = ? WHERE Name = ?";
                pstmt = connection.prepareStatement(
                        "UPDATE jf_LongGen SET Id = ? WHERE Name = ?");
                // The generic accessor is read by the field name nextId, the same name that read
                // fills in.
                pstmt.setLong(1, paccessorGen.paGetLongField(
                        pClassMapping.nextId_NAME));
                nullField = pname.encodeString();
                if (nullField == null)
                    pstmt.setNull(2, java.sql.Types.VARCHAR);
                else
                    pstmt.setString(2, (String) nullField);
            }
            // Exactly one affected row counts as success; the finally block closes the statement
            // on both outcomes and when executeUpdate throws.
            if (pstmt.executeUpdate() == 1)
                // Success !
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
     * Inserts a new row from the encoded name and nextId. The parameters are ordered Name then Id,
     * the reverse of the update statement. Returns null when one row is inserted, else the SQL
     * text.
     */
    private String insertjf_LongGenTable(Connection connection,
            Object conn,
            PAccessorGen paccessorGen,
            LongGenIncrAccessor paccessor)
            throws PException, SQLException, IOException {
        Object nullField = null;
        String res = null;
        PreparedStatement pstmt = null;
        try {
            if (paccessor != null) {
                res = "INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)";
                pstmt = connection.prepareStatement(
                        "INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)");
                // Uses the same encoding as the other statements, so the inserted row is later
                // found by read, exist, update and delete.
                nullField = pname.encodeString();
                if (nullField == null)
                    pstmt.setNull(1, java.sql.Types.VARCHAR);
                else
                    pstmt.setString(1, (String) nullField);
                pstmt.setLong(2, paccessor.paGetNextId());
            } else if (paccessorGen != null) {
                res = "INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)";
                pstmt = connection.prepareStatement(
                        "INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)");
                nullField = pname.encodeString();
                if (nullField == null)
                    pstmt.setNull(1, java.sql.Types.VARCHAR);
                else
                    pstmt.setString(1, (String) nullField);
                pstmt.setLong(2, paccessorGen.paGetLongField(
                        pClassMapping.nextId_NAME));
            }
            // Inserts the data in the database:
            if (pstmt.executeUpdate() == 1)
                // Success !
                res = null;
        } finally {
            // Runs even when executeUpdate throws; a SQLException from close also propagates to
            // write, which wraps it.
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }
        return res;
    }

    /**
     * Deletes by name only; both accessor arguments are accepted but never read, so the row's Id
     * plays no part.
     */
    private String deletejf_LongGenTable(Connection connection,
            Object conn, PAccessorGen paccessorGen,
            LongGenIncrAccessor paccessor)
            throws PException, SQLException {
        Object nullField = null;
        String res = null;
        PreparedStatement pstmt = null;
        try {
            res = "DELETE FROM jf_LongGen WHERE Name = ?";
            pstmt = connection
                    .prepareStatement("DELETE FROM jf_LongGen WHERE Name = ?");
            nullField = pname.encodeString();
            if (nullField == null)
                pstmt.setNull(1, java.sql.Types.VARCHAR);
            else
                pstmt.setString(1, (String) nullField);
            // Deletes the DSI from the database:
            if (pstmt.executeUpdate() == 1)
                // Success !
                res = null;
        } finally {
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }
        // null only when exactly one row was deleted; otherwise write reports the returned DELETE
        // text.
        return res;
    }

}
