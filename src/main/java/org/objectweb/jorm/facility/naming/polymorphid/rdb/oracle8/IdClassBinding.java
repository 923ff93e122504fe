/*
 * Persists one row of the jf_ClassId table, which pairs a numeric class identifier (column CID,
 * the bound name encoded as a long) with a class name (column CN). Each operation first asks
 * PStateGraph for the next state from the current status and an action code. A result of 5 refuses
 * the call; otherwise the new status is stored once the work is done. write() chooses a delete,
 * insert or update from the status. read() copies CN into a typed IdClassAccessor or into a
 * PAccessorGen under the field name className. Naming calls go to the mapping's PBinder.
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
import org.objectweb.jorm.facility.naming.polymorphid.IdClassAccessor;
import org.objectweb.jorm.mapper.rdb.lib.RdbConnectionWrapper;
import org.objectweb.jorm.naming.api.PName;
import org.objectweb.medor.api.MedorException;
import org.objectweb.medor.eval.prefetch.api.PrefetchCache;
import org.objectweb.medor.tuple.api.Tuple;
import org.objectweb.util.monolog.api.BasicLevel;

public class IdClassBinding implements PBindingCtrl  {

    // ------------------------------------------------------------------------
    // Variables
    // ------------------------------------------------------------------------

    /**
     * Current status of this binding.
     */
    protected transient byte status;

    /**
     * Class mapping of this binding.
     */
    public transient IdClassMapping pClassMapping;

    /**
     * ID Naming Name of this binding.
     */
    protected transient PName pname;

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    /**
     * Default constructor.
     */
    public IdClassBinding() {}
    
    /**
     * Constructor with a PClassMapping instance.
     */
    public IdClassBinding(PClassMapping pcm) {
        // The cast throws a ClassCastException for any mapping that is not an IdClassMapping, and
        // init() applies the same rule.
        pClassMapping = (IdClassMapping)pcm;
    }

    // ------------------------------------------------------------------------
    // PBindingCtrl interface implementation
    // ------------------------------------------------------------------------

    public void init(PClassMapping pcm) throws PException {
        pClassMapping = (IdClassMapping)pcm;
        // Resets the binding to status 4 with no name. read, write and exist all call
        // pname.encodeLong(), so a name must be set, for example through setPName, before them.
        status = 4;
        pname = null;
    }
    
    public void write(Object conn, PAccessor pa) throws PException {
        IdClassAccessor paccessor = null;
        PAccessorGen paccessorGen = null;
        // The accessor kind is fixed here and passed to the helpers, which use whichever of the
        // two references is non-null.
        if (pa == null)
            throw new PExceptionProtocol("Accessor must not be null");
        if (pa instanceof IdClassAccessor) {
            paccessor = (IdClassAccessor) pa;
        } else if (pa instanceof PAccessorGen) {
            paccessorGen = (PAccessorGen) pa;
        } else {
            throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        }
        // The next state is computed up front but stored only at the very end, so a refused or
        // failed write leaves status unchanged.
        byte nextState = PStateGraph.nextStatePBinding(status, (byte) 7);
        if (nextState == 5)
            throw new PExceptionProtocol("Unauthorized WRITE operation, status=" + status);
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        try {
            // Status 2 leads to a delete, 3 to an insert and 1 to an update, as the log messages
            // show. Any other permitted status runs no SQL yet still moves to nextState.
            if (status == 2) {
                if ((pClassMapping != null) && 
                    (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
                    pClassMapping.logger.log(BasicLevel.DEBUG, "Remove");
                }
                // Each helper returns null when exactly one row changed and its SQL text
                // otherwise. For example, a delete whose CID matches no row counts 0 and ends in
                // this exception.
                String sqlquery = deletejf_ClassIdTable(connection, conn, paccessorGen, paccessor);
                if (sqlquery != null)
                    throw new PExceptionIO("Risk to loose modifications to class [IdClass]: problematic SQL query -> {" + sqlquery + "}");
            } else if (status == 3) {
                if ((pClassMapping != null) && 
                    (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
                    pClassMapping.logger.log(BasicLevel.DEBUG, "Insert");
                }
                String sqlquery = insertjf_ClassIdTable(connection, conn, paccessorGen, paccessor);
                if (sqlquery != null)
                    throw new PExceptionIO("Risk to loose modifications to class [IdClass]: problematic SQL query -> {" + sqlquery + "}");
            } else if (status == 1) {
                if ((pClassMapping != null) && 
                    (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
                    pClassMapping.logger.log(BasicLevel.DEBUG, "Update");
                }
                String sqlquery = updatejf_ClassIdTable(connection, conn, paccessorGen, paccessor);
                if (sqlquery != null)
                    throw new PExceptionIO("Risk to loose modifications to class [IdClass]: problematic SQL query -> {" + sqlquery + "}");
            }
        } catch (SQLException se) {
            // JDBC and stream errors are wrapped in PExceptionIO, and the status assignment below
            // is then skipped.
            throw new PExceptionIO(se, "SQL problem while writing the DSI.");
        } catch (IOException ioe) {
            throw new PExceptionIO(ioe, "Stream IO problem while writing the DSI.");
        } 
        status = nextState;
    }

    public void read(Object conn, PAccessor pa) throws PException {
        if ((pClassMapping != null) && 
            (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Read");
        }
        IdClassAccessor paccessor = null;
        PAccessorGen paccessorGen = null;
        if (pa == null)
            throw new PExceptionProtocol("Accessor must not be null");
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
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // Holds the first failure so the finally block can still close the result set and
        // statement before rethrowing it. A close error is reported only when nothing failed
        // earlier.
        RuntimeException e = null;
        try {
            // PREPARE THE READ QUERY
            pstmt = connection.prepareStatement("SELECT jf_ClassId.CID, jf_ClassId.CN FROM jf_ClassId WHERE jf_ClassId.CID = ?");
            // SETTING variables in the prepared statement
            pstmt.setLong(1, pname.encodeLong());
            // PROCEED TO THE READ
            resultSet = pstmt.executeQuery();
            // READS ALL THE RETURNED COLUMNS ONE BY ONE AND SET THE PACCESSOR VALUES
            if (resultSet.next()) {
                Object fieldval;
                // Column 2 is CN; column 1 (CID) is selected but never read.
                if (paccessor != null) {
                    fieldval = resultSet.getString(2);
                    // For a SQL NULL in CN, the accessor receives null.
                    if (resultSet.wasNull()) fieldval = null;
                    paccessor.paSetClassName((String)fieldval);
                } else
                if (paccessorGen != null) {
                    fieldval = resultSet.getString(2);
                    if (resultSet.wasNull()) fieldval = null;
                    paccessorGen.paSetStringField("className", (String)fieldval);
                }
            } else {
                // Thrown inside the try, so it is caught just below as a PException and rethrown
                // unchanged after cleanup.
                throw new PExceptionNoDSI("No entry matching with the following identifier: " + pname);
            }
        } catch (PException pe) {
            e = pe;
        } catch (Exception pe) { 
            // Anything else, including a NullPointerException from an unset pname, is wrapped as a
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
                if (e == null) 
                    e = new PExceptionIO(se, "Problem while closing ResultSet or Statment");
            } 
            if (e != null)
                throw e;
            
        }
        // Reached only when the row was found and copied into the accessor.
        status = nextState;
    }

    /**
     * Looks first for a prefetched row. The cache is consulted only when both the mapper's
     * PrefetchCache and the transaction context are non-null. A missing tuple, or either of them
     * being null, falls back to the plain read(conn, pa).
     */
    public void read(Object conn, PAccessor pa, Object txctx) throws PException {
        PrefetchCache pc = pClassMapping.getPMapper().getPrefetchCache();
        if (pc != null && txctx != null) {
            try {
                Tuple tuple = pc.getPrefetchTuple(pname, pClassMapping, txctx);
                if (tuple == null) {
                    // Uses standard read
                    this.read(conn, pa);
                } else {
                    IdClassAccessor paccessor = null;
                    PAccessorGen paccessorGen = null;
                    if (pa == null)
                        throw new PExceptionProtocol("Accessor must not be null");
                    if (pa instanceof IdClassAccessor) {
                        paccessor = (IdClassAccessor) pa;
                    } else if (pa instanceof PAccessorGen) {
                        paccessorGen = (PAccessorGen) pa;
                    } else {
                        throw new PExceptionProtocol("Wrong type of accessor: " + pa);
                    }
                    // This path bypasses read(conn, pa), so the accessor checks and the state
                    // check are repeated here. No SQL runs, and no PExceptionNoDSI can arise on
                    // this path.
                    byte nextState = PStateGraph.nextStatePBinding(status, (byte) 6);
                    if (nextState == 5)
                        throw new PExceptionProtocol("Unauthorized READ operation, status=" + status);
                    if (paccessor != null) {
                        // Position 2 of the tuple is taken as the class name, matching where CN
                        // sits in the plain read's SELECT.
                        paccessor.paSetClassName(tuple.getString(2));
                    } else if (paccessorGen != null) {
                        paccessorGen.paSetStringField("className", 
                                tuple.getString(2));
                    }
                    status = nextState;
                }
            } catch (MedorException me) {
                // A MedorException from the cache lookup becomes a PExceptionProtocol, and status
                // then stays unchanged.
                throw new PExceptionProtocol(me, 
                    "Problem while trying to prefetch data from Medor");
            }
        } else {
            // Perform standard read
            this.read(conn, pa);
        }
    }
    
    public boolean exist(Object conn) throws PException {
        if ((pClassMapping != null) && 
            (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Exist");
        }
        // Unlike read and write, status is stored before the query runs, so it changes even when
        // the query then fails.
        byte nextState = PStateGraph.nextStatePBinding(status, (byte) 5);
        if (nextState == 5)
            throw new PExceptionProtocol("Unauthorized EXIST operation, status=" + status);
        status = nextState;
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PExceptionIO io = null;
        boolean exist = false;
        try {
            pstmt = connection.prepareStatement("SELECT jf_ClassId.CID FROM jf_ClassId " +
                    "WHERE jf_ClassId.CID = ?");
            // SETTING variables in the prepared statement
            pstmt.setLong(1, pname.encodeLong());
            // PROCEED TO THE QUERY
            rs = pstmt.executeQuery();
            // True when at least one row carries this CID; no column value is read.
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
                if (io==null) 
                    io = new PExceptionIO(se, "Problem while closing ResultSet or Statment");
            } 
            if (io!=null)
                throw io;
        }
        return exist;
    }

    public PName export(Object conn) throws PException {
        if ((pClassMapping != null) && 
            (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
               pClassMapping.logger.log(BasicLevel.DEBUG, "Export");
        }
        // Passes this binding to the mapping's PBinder and returns whatever name the binder
        // yields.
        return pClassMapping.getPBinder().export(conn, this);
    }

    public PName export(Object conn, Object hints) throws PException {
        if ((pClassMapping != null) && 
            (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
               pClassMapping.logger.log(BasicLevel.DEBUG, "Export with hints");
        }
        return pClassMapping.getPBinder().export(conn, this, hints);
    }

    public void unexport(Object conn) throws PException {
        if ((pClassMapping != null) && 
            (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
               pClassMapping.logger.log(BasicLevel.DEBUG, "Unexport");
        }
        // Hands the current pname to the binder together with this binding.
        pClassMapping.getPBinder().unexport(conn, pname, this);
    }
    
    public void bind(PName pn) throws PException {
        if ((pClassMapping != null) && 
            (pClassMapping.logger.isLoggable(BasicLevel.DEBUG))) {
               pClassMapping.logger.log(BasicLevel.DEBUG, "Bind");
        }
        // An existing name is first unbound through the binder, and then the new name is bound.
        if (pname != null)
            pClassMapping.getPBinder().unbind(this);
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
        pname = pn;
    }

    /**
     * Sets the status directly, without consulting PStateGraph.
     */
    public void setStatus(byte s) {
        status = s;
    }

    // ----------------------------------------------------------------
    // Private methods
    // ----------------------------------------------------------------

    private String updatejf_ClassIdTable(Connection connection, Object connObj, PAccessorGen paccessorGen, IdClassAccessor paccessor) throws PException, SQLException, IOException {
    	// Updates CN for the row whose CID is the encoded pname. res is preset to the SQL text and
    	// cleared only when executeUpdate reports exactly one row. Both zero and several matched
    	// rows therefore hand the text back to write(), which throws.
    	Object nullField = null;
        String res = null;
        PreparedStatement pstmt = null;
        try {
            if (paccessor != null) {
                // PREPARE THE WRITE QUERY
                res = "UPDATE jf_ClassId SET CN = ? WHERE CID = ?";
                pstmt = connection.prepareStatement("UPDATE jf_ClassId SET CN = ? " +
                    "WHERE CID = ?");
                // SETTING variables in the prepared statement
                nullField = paccessor.paGetClassName();
                // A null class name is bound as SQL NULL of type VARCHAR, since setString is not
                // used for it.
                if (nullField == null) {
                    pstmt.setNull(1, Types.VARCHAR);
                } else {
                    pstmt.setString(1, (String)nullField);
                }
                pstmt.setLong(2, pname.encodeLong());
            } else
            if (paccessorGen != null) {
                // PREPARE THE WRITE QUERY
                res = "UPDATE jf_ClassId SET CN = ? WHERE CID = ?";
                pstmt = connection.prepareStatement("UPDATE jf_ClassId SET CN = ? " +
                    "WHERE CID = ?");
                // SETTING variables in the prepared statement
                nullField = paccessorGen.paGetStringField("className");
                if (nullField == null) {
                    pstmt.setNull(1, Types.VARCHAR);
                } else {
                    pstmt.setString(1, (String)nullField);
                }
                pstmt.setLong(2, pname.encodeLong());
            } 
            
            // PERFORM THE UPDATE
            if (pstmt.executeUpdate() == 1)  res = null;
            
        } finally {
            // The statement is closed on every path, including when executeUpdate throws.
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }
        return res;
    }
    
    /**
     * Inserts a new row, binding CID as parameter 1 and CN as parameter 2, the reverse of the
     * update's order. It returns null when exactly one row was inserted and the SQL text
     * otherwise.
     */
    private String insertjf_ClassIdTable(Connection connection, Object connObj, PAccessorGen paccessorGen, IdClassAccessor paccessor) throws PException, SQLException, IOException {
    	Object nullField = null;
        String res = null;
        PreparedStatement pstmt = null;
        try {
            if (paccessor != null) {
                // PREPARES THE ADD QUERY
                res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
                pstmt = connection.prepareStatement("INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
                pstmt.setLong(1, pname.encodeLong());
                // SETTING variables in the prepared statement
                nullField = paccessor.paGetClassName();
                if (nullField == null) {
                    pstmt.setNull(2, Types.VARCHAR);
                } else {
                    pstmt.setString(2, (String)nullField);
                }
            } else
            if (paccessorGen != null) {
                // PREPARES THE ADD QUERY
                res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
                pstmt = connection.prepareStatement("INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
                pstmt.setLong(1, pname.encodeLong());
                // SETTING variables in the prepared statement
                nullField = paccessorGen.paGetStringField("className");
                if (nullField == null) {
                    pstmt.setNull(2, Types.VARCHAR);
                } else {
                    pstmt.setString(2, (String)nullField);
                }
            }
            
            // EXECUTES THE QUERY
            if (pstmt.executeUpdate() == 1)  res = null;
        } finally {
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }
        return res;
    }
    
    /**
     * Deletes by CID alone: both accessors are accepted but unused, so only pname decides the row.
     * If no row matches, for example because it is already gone, zero rows change, the SQL text is
     * returned and write() fails.
     */
    private String deletejf_ClassIdTable(Connection connection, Object connObj, PAccessorGen paccessorGen, IdClassAccessor paccessor) throws PException, SQLException {
    	Object nullField = null;
        String res=null;
        PreparedStatement pstmt = null;
        try {
            res = "DELETE FROM jf_ClassId WHERE CID = ?";
            pstmt = connection.prepareStatement("DELETE FROM jf_ClassId WHERE CID = ?");
            // SETTING variables in the prepared statement
            pstmt.setLong(1, pname.encodeLong());
            
            // EXECUTES THE QUERY
            if (pstmt.executeUpdate() == 1)  res = null;
        } finally {
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }
        return res;
    }
    
}
