/*
 * Persists the single class-name field of one jf_ClassId row over JDBC, keyed by the long encoding
 * of the binding's PName. read, write and exist each ask PStateGraph for the next state, given the
 * current status and an action code, and refuse the call when it returns 5. write picks delete,
 * insert or update from the status, and its helpers return null only when exactly one row was
 * affected. The accessor may be an IdClassAccessor or a PAccessorGen that uses the "className"
 * field. export, unexport, bind and unbind pass the work to the mapping's PBinder. pname must be
 * set before any SQL method runs, because each of them encodes it.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.postgres;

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
 *
 * Binding of a class mapped to the PostgreSQL database. Connection with the database
 * is made through the JDBC api.
 *
 */
public class IdClassBinding
    implements PBindingCtrl {

    /**
     * Status of the object
     */
    protected transient byte status;

    /**
     * PClassMapping associated to the concerned class
     */
    public transient IdClassMapping pClassMapping;

    /**
     *  PName associated to the persistent object (if finally exported)
     */
    protected transient PName pname;


    /**
     * Leaves pClassMapping null, so init must be called before any method that reaches the PBinder
     * or the prefetch cache.
     */
    public IdClassBinding() {
        super();
    }

    /**
     * Constructor
     *
     * @param pcm The PClassMapping associated to the concerned class
     */
    public IdClassBinding(PClassMapping pcm) {
        super();
        // The mapping must be an IdClassMapping, or the cast throws ClassCastException.
        pClassMapping = (IdClassMapping) pcm;
    }

    /**
     * Initializes information specific to a persistent class.
     *
     * @param pcm Instance of class that realizes the PClassMapping interface
     */
    public void init(PClassMapping pcm)
        throws PException {
        pClassMapping = (IdClassMapping) pcm;
        // Resets status to 4 and clears pname, so the same binding can be reused for another
        // object.
        status = 4;
        pname = null;
    }

    /**
     * Writes the DSI relative to an object with the accessor given in argument.
     *
     * @param pa The accessor which will contain information to write
     */
    public void write(Object conn,
                      PAccessor pa)
        throws PException {
        IdClassAccessor paccessor = null;
        PAccessorGen paccessorGen = null;
        if (pa == null) {
            throw new PExceptionProtocol("Accessor must not be null");
        }
        // IdClassAccessor is checked first. After this dispatch exactly one of paccessor and
        // paccessorGen is non-null, which the helper methods rely on.
        if (pa instanceof IdClassAccessor) {
            paccessor = (IdClassAccessor)pa;
        } else if (pa instanceof PAccessorGen) {
            paccessorGen = (PAccessorGen)pa;
        } else {
            throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        }
        // The next state is computed before any SQL but stored only at the end, so a failed write
        // leaves status unchanged.
        byte nextState = PStateGraph.nextStatePBinding(status,
            (byte) 7);
        if (nextState == 5) {
            throw new PExceptionProtocol("Unauthorized WRITE operation, status="
                                         + status);
        }
        // Extracts the java.sql.Connection from the untyped connection object.
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        // Real write
        try {
            String sqlquery = null;
            // Only statuses 2, 3 and 1 run SQL. Any other permitted status writes nothing but
            // still moves to nextState.
            if (status == 2) {
                // Deletion case
                if ((pClassMapping != null) &&
                    (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
                    pClassMapping.logger
                        .log(BasicLevel.DEBUG, "Remove");
                }
                sqlquery = deletejf_ClassIdTable(connection, conn, paccessorGen, paccessor);
                // A non-null result is the SQL text of a statement that did not affect exactly one
                // row.
                if (sqlquery != null) {
                    // We had a problem while removing the DSI
                    throw new PExceptionIO("Risk to loose modifications to class [IdClass]: "
                                           + "problematic SQL query -> {" + sqlquery
                                           + "}");
                }

            } else if (status == 3) {
                // Insertion case
                if ((pClassMapping != null) &&
                    (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
                    pClassMapping.logger
                        .log(BasicLevel.DEBUG, "Insert");
                }
                sqlquery = insertjf_ClassIdTable(connection, conn, paccessorGen, paccessor);
                if (sqlquery != null) {
                    // We had a problem while inserting the DSI
                    throw new PExceptionIO("Risk to loose modifications to class [IdClass]: "
                                           + "problematic SQL query -> {" + sqlquery
                                           + "}");
                }
            } else if (status == 1) {
                // Update case
                if ((pClassMapping != null) &&
                    (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
                    pClassMapping.logger
                        .log(BasicLevel.DEBUG, "Update");
                }
                sqlquery =
                    updatejf_ClassIdTable(connection, conn, paccessorGen, paccessor);
                if (sqlquery != null) {
                    // We had a problem while updating the DSI
                    throw new PExceptionIO("Risk to loose modifications to class [IdClass]: "
                                           + "problematic SQL query -> {" + sqlquery
                                           + "}");
                }
            }

        } catch (SQLException se) {
            // Only SQL and stream failures are wrapped here. A PException from the helpers passes
            // through unchanged.
            throw new PExceptionIO(se, "SQL problem while writing the DSI.");
        } catch (IOException ioe) {
            throw new PExceptionIO(ioe, "Stream IO problem while writing the DSI.");
        }

        // Actualization of status
        status = nextState;

    }

    /**
     * Reads the DSI relative to an object and set the accessor given in  argument.
     *
     * @param pa The accessor which will contain information to read
     */
    public void read(Object conn,
                     PAccessor pa)
        throws PException {
        if ((pClassMapping != null) &&
            (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
            pClassMapping.logger
                .log(BasicLevel.DEBUG, "Read");
        }
        IdClassAccessor paccessor = null;
        PAccessorGen paccessorGen = null;
        if (pa == null) {
            throw new PExceptionProtocol("Accessor must not be null");
        }
        if (pa instanceof IdClassAccessor) {
            paccessor = (IdClassAccessor)pa;
        } else if (pa instanceof PAccessorGen) {
            paccessorGen = (PAccessorGen)pa;
        } else {
            throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        }
        // Action code 6 is the one checked for reads. A refusal happens before any statement is
        // prepared.
        byte nextState = PStateGraph.nextStatePBinding(status,
            (byte) 6);
        if (nextState == 5) {
            throw new PExceptionProtocol("Unauthorized READ operation, status="
                                         + status);
        }
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        RuntimeException e = null;
        try {
            String sqlquery = "SELECT jf_ClassId.CID, jf_ClassId.CN "
                +
                "FROM jf_ClassId "
                +
                "WHERE jf_ClassId.CID = ?";
            pstmt = connection.prepareStatement(sqlquery);
            // CID is bound from pname.encodeLong(), so pname must be non-null.
            pstmt.setLong(1,  pname.encodeLong());
            resultSet = pstmt.executeQuery();
            // Zero matching rows is an error and not an empty read, so status is not advanced.
            if (!resultSet.next()) {
                // No result ! This operation fails
                throw new PExceptionNoDSI(
                                          "No entry matching with the following identifier: "
                                          + pname);
            }
            // Handles the class field
            if (paccessor != null) {
// Column 2 is CN, the class name.
Object fieldval =  resultSet.getString(2);
if (resultSet.wasNull()) {
 fieldval =  null;
}
// A NULL CN reaches the accessor as a null class name.
paccessor.paSetClassName( (String) fieldval);
            } else if (paccessorGen != null) {
Object fieldval =  resultSet.getString(2);
if (resultSet.wasNull()) {
 fieldval =  null;
}
// The generic accessor receives the same value under the field name "className".
paccessorGen.paSetStringField("className", (String) fieldval);
            }
        } catch (PException pe) {
            // PException instances such as PExceptionNoDSI are kept as they are, so callers see
            // the specific type.
            e = pe;
        } catch (Exception pe) {
            // Any other failure, SQLException included, is wrapped in a PExceptionIO.
            e = new  PExceptionIO(pe, "Problem while reading the DSI.");
        } finally {
            // Close the JDBC resources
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
                // A close failure is reported only when nothing failed before it, so the first
                // error wins.
                if (e == null) {
                    e = new PExceptionIO(se, "Problem while closing ResultSet or Statment");
                }
            }
            // Throw the exception if exists
            if (e != null) {
                // The exception is thrown from finally after cleanup, so status is updated only on
                // success.
                throw e;
            }
        }
        // Actualization of status
        status = nextState;

    }

    /**
     * Reads the DSI relative to an object and set the accessor given in  argument,
     * using the prefetch cache when possible.
     *
     * @param pa The accessor which will contain information to read
     * @param txctx a transactional context
     */
    public void read(Object conn, PAccessor pa, Object txctx)
        throws PException {
        // pClassMapping is used without a null check here, so init or the mapping constructor must
        // have run.
        PrefetchCache pc = pClassMapping.getPMapper().getPrefetchCache();
        // Without a prefetch cache or a transaction context, the plain SQL read is used.
        if ( (pc == null) || (txctx == null)) {
            read(conn, pa);
            return;
        }
        try {
        // The cached tuple is looked up by pname, the mapping and the transaction context.
        Tuple tuple = pc.getPrefetchTuple(pname, pClassMapping, txctx);
        // On a cache miss the row is read through SQL, which also performs the accessor and state
        // checks.
        if (tuple == null) {
            read(conn, pa);
            return;
        }
        IdClassAccessor paccessor = null;
        PAccessorGen paccessorGen = null;
        if (pa == null) {
            throw new PExceptionProtocol("Accessor must not be null");
        }
        if (pa instanceof IdClassAccessor) {
            paccessor = (IdClassAccessor)pa;
        } else if (pa instanceof PAccessorGen) {
            paccessorGen = (PAccessorGen)pa;
        } else {
            throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        }
        // The same state check as the SQL read runs only on a cache hit, after the accessor
        // checks.
        byte nextState = PStateGraph.nextStatePBinding(status,
            (byte) 6);
        if (nextState == 5) {
            throw new PExceptionProtocol("Unauthorized READ operation, status="
                                         + status);
        }
        // Handles the class field
        if (paccessor != null) {
// The class name comes from column 2 of the prefetched tuple, and no query is run.
paccessor.paSetClassName(tuple.getString(2));
        } else if (paccessorGen != null) {
paccessorGen.paSetStringField("className", tuple.getString(2));
        }
        // Actualization of the status
        status = nextState;
        } catch (MedorException me) {
            // Errors from the Medor tuple are reported as protocol errors and not as IO errors.
            throw new PExceptionProtocol(me,
                "Problem while trying to prefetch data from Medor");
        }
    }

    /**
     * Asks to the physical support if the DSI associated to a binding exists.
     *
     * @return A boolean specifying if the DSI associated to a binding exists
     */
    public boolean exist(Object conn)
        throws PException {
        if ((pClassMapping != null) &&
            (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
            pClassMapping.logger
                .log(BasicLevel.DEBUG, "Exist");
        }
        // Action code 5 is the one checked for existence tests.
        byte nextState = PStateGraph.nextStatePBinding(status,
            (byte) 5);
        if (nextState == 5) {
            throw new PExceptionProtocol("Unauthorized EXIST operation, status="
                                         + status);
        }
        // Actualization of the status
        status = nextState;
        // Unlike read and write, status has already moved to nextState, so a failing query does
        // not restore the previous status.
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PExceptionIO io = null;
        boolean exist = false;
        try {
            String sqlquery = "SELECT jf_ClassId.CID "
                +
                "FROM jf_ClassId WHERE jf_ClassId.CID = ?";
            pstmt = connection.prepareStatement(sqlquery);
            pstmt.setLong(1,  pname.encodeLong());
            rs = pstmt.executeQuery();
            // True when at least one row has this CID. Only the first row is checked.
            exist = rs.next();
        } catch (SQLException se) {
            io = new PExceptionIO(se, "SQL problem while testing the existence of a DSI.");
        } finally {
            // Close JDBC resources and throw exception if ever exists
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
     * Exports the persistent object (creation of a unique PName).
     * @param conn the connection
     * @return The calculated PName
     */
    public PName export(Object conn)
        throws PException {
        if ((pClassMapping != null) &&
            (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
            pClassMapping.logger
                .log(BasicLevel.DEBUG, "Export");
        }
        // The PBinder computes the PName, and this binding is passed along for it to use.
        return pClassMapping.getPBinder().export(conn, this);
    }

    /**
     * Exports the persistent object (creation of a unique PName).
     * @param conn the connection
     * @param hints The hints object passed by the user
     * @return The calculated PName
     */
    public PName export(Object conn, Object hints)
        throws PException {
        if ((pClassMapping != null) &&
            (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
            pClassMapping.logger
                .log(BasicLevel.DEBUG, "Export with hints");
        }
        // The caller's hints are passed to the binder unchanged.
        return pClassMapping.getPBinder().export(conn, this, hints);
    }

    /**
     * Unexports the object
     * @param conn the connection
     */
    public void unexport(Object conn)
        throws PException {
        if ((pClassMapping != null) &&
            (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
            pClassMapping.logger
                .log(BasicLevel.DEBUG, "Unexport");
        }
        // The current pname, which may be null, goes to the binder together with this binding.
        pClassMapping.getPBinder().unexport(conn, pname, this);
    }

    /**
     * Associates a PName to a binding.
     *
     * @param pn The new PName associated to the pinded object
     */
    public void bind(PName pn)
        throws PException {
        if ((pClassMapping != null) &&
            (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Bind");
        }
        // A binding that already has a PName is unbound first, so it is never bound to two names.
        if (this.pname != null) {
            pClassMapping.getPBinder().unbind(this);
        }
        // The new name is attached by the binder, not by assigning pname directly here.
        pClassMapping.getPBinder().bind(pn, this);
    }

    /**
     * Unbinds the binding (delete the PName).
     */
    public void unbind()
        throws PException {
        if ((pClassMapping != null) &&
            (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
            pClassMapping.logger
                .log(BasicLevel.DEBUG, "Unbind");
        }
        pClassMapping.getPBinder().unbind(this);
    }

    /**
     * Getter.
     *
     * @return The PClassMapping associated to this binding
     */
    public PClassMapping getPClassMapping() {
        return pClassMapping;
    }

    /**
     * Returns the PName associated to this binding
     *
     * @return The PName associated a persistent object
     */
    public PName getPName() {
        return pname;
    }

    /**
     * Returns the status of the binding.
     *
     * @return The status of the binding
     */
    public byte getStatus() {
        return status;
    }

    /**
     * Sets the PName associated a persistent object.
     *
     * @param pn The PName associated to this binding
     */
    public void setPName(PName pn) {
        pname = pn;
    }

    /**
     * Sets the status of the binding.
     *
     * @param s the status to set
     */
    public void setStatus(byte s) {
        // Sets status directly without consulting PStateGraph, so the caller must pass a state the
        // graph accepts.
        status = s;
    }

    /**
     * Runs UPDATE jf_ClassId SET CN = ? WHERE CID = ?, taking the class name from whichever
     * accessor is non-null. It returns null when exactly one row changed and the SQL text
     * otherwise. The conn argument is not used.
     */
    private String updatejf_ClassIdTable(Connection connection,
                                         Object conn,
                                         PAccessorGen paccessorGen,
                                         IdClassAccessor paccessor)
        throws PException, SQLException, IOException {
        Object nullField = null;
        String res = null;
        PreparedStatement pstmt = null;
        try {
            // Both branches bind the same parameters and differ only in how the class name is
            // fetched.
            if (paccessor != null) {
                res = "UPDATE jf_ClassId SET CN = ? WHERE CID = ?";
                pstmt = connection.prepareStatement(res);
                // Prepared statement setup--------------------------
            nullField = paccessor.paGetClassName();
            // A null class name is stored as SQL NULL typed VARCHAR, because setString alone does
            // not carry the column type.
            if (nullField == null  ) {
                pstmt.setNull(1, java.sql.Types.VARCHAR);
            } else {
pstmt.setString(1, (String) nullField);
            }            pstmt.setLong(2,  pname.encodeLong());
            // End of prepared statement setup--------------------
            } else if (paccessorGen != null) { // Using PAccessorGen
                res = "UPDATE jf_ClassId SET CN = ? WHERE CID = ?";
                pstmt = connection.prepareStatement(res);
                // Prepared statement setup--------------------------
                nullField = paccessorGen.paGetStringField("className");
                if (nullField == null  ) {
                    pstmt.setNull(1, java.sql.Types.VARCHAR);
                } else {
pstmt.setString(1, (String) nullField);
                }                pstmt.setLong(2,  pname.encodeLong());
                // End of prepared statement setup--------------------

            }
            // For example, if no row has this CID the count is 0, res keeps the SQL text, and
            // write turns it into a PExceptionIO.
            if (pstmt.executeUpdate() == 1) {
                res = null;
            }
        } finally {
            // The statement is closed even when binding or execution throws, and the exception
            // then reaches write.
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }
        return res;
    }

    /**
     * Runs INSERT INTO jf_ClassId (CID, CN), binding CID first and then the class name. It uses
     * the same null-on-success return as the update helper.
     */
    private String insertjf_ClassIdTable(Connection connection,
                                         Object conn,
                                         PAccessorGen paccessorGen,
                                         IdClassAccessor paccessor)
        throws PException, SQLException, IOException {
        Object nullField = null;
        String res = null;
        PreparedStatement pstmt = null;
        try {
            if (paccessor != null) {
                res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
                pstmt = connection.prepareStatement(res);
                // Prepared statement setup--------------------------
            pstmt.setLong(1,  pname.encodeLong());nullField = paccessor.paGetClassName();
            // A null class name becomes SQL NULL for parameter 2.
            if (nullField == null  ) {
                pstmt.setNull(2, java.sql.Types.VARCHAR);
            } else {
pstmt.setString(2, (String) nullField);
            }            // End of prepared statement setup--------------------
            } else if (paccessorGen != null) { // Using PAccessorGen
                res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
                pstmt = connection.prepareStatement(res);
                // Prepared statement setup--------------------------
                pstmt.setLong(1,  pname.encodeLong());                nullField = paccessorGen.paGetStringField("className");
                if (nullField == null  ) {
                    pstmt.setNull(2, java.sql.Types.VARCHAR);
                } else {
pstmt.setString(2, (String) nullField);
                }                // End of prepared statement setup--------------------

            }
            // A successful insert reports 1 and clears res. Any other count returns the SQL text.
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
     * Deletes the row whose CID is the encoded pname. The accessors are not used, because deletion
     * needs only the key.
     */
    private String deletejf_ClassIdTable(Connection connection,
                                         Object conn,
                                         PAccessorGen paccessorGen,
                                         IdClassAccessor paccessor)
        throws PException, SQLException {
        Object nullField = null;
        String res = null;
        PreparedStatement pstmt = null;
        try {
            // res holds the SQL text until the delete is confirmed.
            res = "DELETE FROM jf_ClassId WHERE CID = ?";
            pstmt = connection.prepareStatement(res);
            // Prepared statement setup--------------------------
            pstmt.setLong(1,  pname.encodeLong());
            // End of prepared statement setup-- ------------------
            if (pstmt.executeUpdate() == 1) {
                // Exactly one deleted row counts as success. Zero rows, for example when the row
                // is already gone, makes write throw.
                res = null;
            }
        } finally {
            // The statement is always closed, even when execution throws.
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }
        return res;
    }

}
