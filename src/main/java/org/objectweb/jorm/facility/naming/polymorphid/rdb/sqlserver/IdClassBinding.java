/*
 * Links one persistent object, identified by a PName whose encodeLong value is the CID key, to its
 * row in the jf_ClassId table, whose CN column holds the class name. A status byte is advanced
 * through PStateGraph on each write, read or exist. write chooses a DELETE, INSERT or UPDATE
 * according to the status held before the transition, and read copies CN into either a typed
 * IdClassAccessor or a generic PAccessorGen under the field name "className". The private
 * per-table helpers return the SQL text when the statement does not affect exactly one row, and
 * write turns that into a PExceptionIO. Export, unexport, bind and unbind are delegated to the
 * PBinder of the class mapping, passing this binding.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.sqlserver;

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

/** <p>This class acts as an interface between a JORM object (implementation) 
 * and its data in the datastore. 
 * It conveys the essential functionalities required by these objects 
 * to create, delete, remove, read, write, exist, bind, unbind, export, 
 * and unexport persistent objects. 
 * These operations are performed on behalf of the JORM object (through 
 * its JORM class mapping).
 * To that extend, this class refers to its JORM factory class mapping.
 * It contains also the JORM specific data required by the realization of 
 * the operations, in particular the status and pname of persistent objects.</p>
 */
public class IdClassBinding implements PBindingCtrl {

    // -----------------------------------------------------------
    // Instance variables
    // -----------------------------------------------------------

    /**
     * Status of the persistent object
     */
    protected transient byte status;


    /**
     * PClassMapping
     */
    public transient IdClassMapping pClassMapping;

    /**
     * DiskStorageID of the persistent object instance
     */
    protected transient PName pname;
    

    /**
     * Constructor
     */
    public IdClassBinding() {
        super();
    }

    /**
     * Constructor
     */
    public IdClassBinding(PClassMapping pcm) {
        super();
        // The cast fails with ClassCastException unless the mapping is an IdClassMapping.
        pClassMapping = (IdClassMapping)pcm;
    }

    // -----------------------------------------------------------
    // Implementation of the Binding interface
    // -----------------------------------------------------------

    /**
     * Initializes the PBinding instance<br>
     * <ul>
     * <li>set <code>PClassMapping</code> instance</li>
     * <li> set status to its initial value</li>
     * <li> reset the PName</li>
     * </ul>
     * @param pcm PClassMapping
     */
    public void init(PClassMapping pcm) throws PException {
        // Status 4 is the starting state that later PStateGraph transitions are computed from; any
        // previous PName is forgotten.
        pClassMapping = (IdClassMapping)pcm;
        status = 4;
        pname = null;
    }

    /**
     * Write the object to a datastore
     * @param conn The connection to a datastore
     * @param pa The object field values
     */
    public void write(Object conn, PAccessor pa) throws PException {
        // variables for typed or genereic accessors
        IdClassAccessor paccessor = null;
        // Exactly one of the two accessor variables ends up non-null, and the table helpers use
        // whichever one is set.
        PAccessorGen paccessorGen = null;
        if (pa==null) {
            throw new PExceptionProtocol("Accessor must not be null");
        }
        if (pa instanceof IdClassAccessor) {
            paccessor = (IdClassAccessor)pa;
        } else if (pa instanceof PAccessorGen) {
            paccessorGen = (PAccessorGen)pa;
        } else {
            throw new PExceptionProtocol("Wrong type of accessor: "+pa);
        }
        // 7: write event
        byte nextState = PStateGraph.nextStatePBinding(status, (byte) 7);
        // A next state of 5 marks a transition PStateGraph refuses; it is checked before any SQL
        // runs, so a refused write changes neither the table nor the status.
        if (nextState==5) {
            throw new PExceptionProtocol("Unauthorized WRITE operation, status="+status);
        }
        Connection connection = null;
        // The datastore connection object is narrowed to a JDBC Connection before any SQL is
        // prepared.
        connection = RdbConnectionWrapper.narrow2SQL(conn);
        try {
            // Write the relational tables of the object depending on
            // its state and type
            String sqlquery = null;
            // The SQL is chosen from the status held before the write event: 2 deletes, 3 inserts,
            // 1 updates; any other status runs no SQL but still moves to nextState.
            if (status==2) {
                // DELETED
                if (pClassMapping!=null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
                    pClassMapping.logger.log(BasicLevel.DEBUG, "Remove");
                }
                // A non-null result means the DELETE did not remove exactly one row, for example
                // when no row had this CID.
                sqlquery = deletejf_ClassIdTable(
                    connection, conn, paccessorGen, paccessor);
                if (sqlquery!=null) {
                    throw new PExceptionIO("Risk to loose modifications to class [IdClass]: "
                                           + "problematic SQL query -> {"+sqlquery+"}");
                }
            } else if (status==3) {
                // CREATED
        if (pClassMapping!=null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Insert");
        }
                // A non-null result means the INSERT did not report exactly one inserted row.
                sqlquery = insertjf_ClassIdTable(
                    connection, conn, paccessorGen, paccessor);
                if (sqlquery!=null) {
                    throw new PExceptionIO("Risk to loose modifications to class [IdClass]: "
                                           + "problematic SQL query -> {"+sqlquery+"}");
                }
            } else if (status==1) {
                // MODIFIED
        if (pClassMapping!=null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Update");
        }
                // A non-null result means no row (or more than one) matched the CID, so the new
                // class name was not stored as expected.
                sqlquery = updatejf_ClassIdTable(
                    connection, conn, paccessorGen, paccessor);
                if (sqlquery!=null) {
                    throw new PExceptionIO("Risk to loose modifications to class [IdClass]: "
                                           + "problematic SQL query -> {"+sqlquery+"}");
                }
            }
        } catch (java.sql.SQLException se) {
            throw new PExceptionIO(se, "SQL problem while writing the DSI.");
        } catch (java.io.IOException ioe) {
            throw new PExceptionIO(ioe, "Stream IO problem while writing the DSI.");
        }
        // Reached only when every step succeeded; any exception above leaves the status unchanged.
        status = nextState;
    }

    /**
     * Read the object from a datastore
     * @param conn The connection to a datastore
     * @param pa The object field values
     */
    public void read(Object conn, PAccessor pa) throws PException {
        // Reads one jf_ClassId row keyed by the PName; the status advances only after the row was
        // found and copied.
        if (pClassMapping!=null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Read");
        }
        // variables for typed or genereic accessors
        IdClassAccessor paccessor = null;
        PAccessorGen paccessorGen = null;
        if (pa==null) {
            throw new PExceptionProtocol("Accessor must not be null");
        }
        if (pa instanceof IdClassAccessor) {
            paccessor = (IdClassAccessor)pa;
        } else if (pa instanceof PAccessorGen) {
            paccessorGen = (PAccessorGen)pa;
        } else {
            throw new PExceptionProtocol("Wrong type of accessor: "+pa);
        }
        // 6: read event
        byte nextState = PStateGraph.nextStatePBinding(status, (byte) 6);
        // As in write, the transition is checked before touching the database, so a refused read
        // leaves the status as it was.
        if (nextState==5) {
            throw new PExceptionProtocol("Unauthorized READ operation, status="+status);
        }
        Connection connection = null;
        connection = RdbConnectionWrapper.narrow2SQL(conn);
        PException e = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // Read the relational tables of the object depending on
        // its state and type
        try {
            // CID is selected but only CN, the second column, is copied into the accessor.
            pstmt = connection.prepareStatement("SELECT jf_ClassId.CID, jf_ClassId.CN FROM jf_ClassId WHERE jf_ClassId.CID = ?");
            // Requires a bound PName; if pname is null, the resulting exception is caught below
            // and wrapped as a PExceptionIO.
            pstmt.setLong(1, pname.encodeLong());
            resultSet = pstmt.executeQuery();
            // A missing row is reported as PExceptionNoDSI, held in e and thrown only after the
            // statement is closed.
            if (!resultSet.next()) {
                // No row found for this identifier
                throw new PExceptionNoDSI("No entry matching with the following identifier: "+pname);
            }
            if (paccessor!=null) {
                Object fieldval = null;
                fieldval = resultSet.getString(2);
                // Normalises SQL NULL to a null class name, whatever getString returned.
                if (resultSet.wasNull()){fieldval = null;}
                paccessor.paSetClassName((String)fieldval);
            } else if (paccessorGen!=null) {
                Object fieldval = null;
                fieldval = resultSet.getString(2);
                if (resultSet.wasNull()){fieldval = null;}
                paccessorGen.paSetStringField("className", (String)fieldval);
            }
        } catch (PException pe) {
            // PExceptions such as PExceptionNoDSI are kept as they are, so callers can tell a
            // missing row from an I/O problem.
            e = pe;
        } catch (Exception pe) {
            e = new PExceptionIO(pe, "Problem while reading the DSI.");
        } finally {
            try {
                if (resultSet!=null) {
                    resultSet.close();
                    resultSet = null;
                }
                if (pstmt!=null){
                    pstmt.close();
                    pstmt = null;
                }
            } catch (SQLException se) {if (e==null)e = new PExceptionIO(se, "Problem while closing ResultSet or Statment");}
            if (e!=null) {throw e;}
        }
        // Skipped whenever the finally block threw, so a failed read keeps the old status.
        status = nextState;
    }

    /**
     * Read the object from a pre-fetch cache if available.
     * If there is no prefetch informations for the object,
     * it uses a classic read from the datastore.
     *
     * @param txctx Transaction level caching context
     * @param conn the connection to the database
     * @param pa the accessor
     */
    public void read(Object conn, PAccessor pa, Object txctx) throws PException {
        // Uses a prefetch cache held by the mapper, keyed by PName, mapping and transaction
        // context.
        PrefetchCache pc = this.pClassMapping.getPMapper().getPrefetchCache();
        // Without a cache or a transaction context there is nothing to look up, so the ordinary
        // datastore read is used.
        if (pc==null || txctx==null) {
            read(conn, pa);
        } else {
            try {
                // A null tuple means this object was not prefetched, which also falls back to a
                // datastore read.
                Tuple tuple = pc.getPrefetchTuple(pname, this.pClassMapping, txctx);
                if (tuple==null) {
                    read(conn, pa);
                } else {
                    // variables for typed or genereic accessors
                    IdClassAccessor paccessor = null;
                    PAccessorGen paccessorGen = null;
                    // The accessor checks are repeated here because this path never reaches
                    // read(conn, pa).
                    if (pa==null) {
                        throw new PExceptionProtocol("Accessor must not be null");
                    }
                    if (pa instanceof IdClassAccessor) {
                        paccessor = (IdClassAccessor)pa;
                    } else if (pa instanceof PAccessorGen) {
                        paccessorGen = (PAccessorGen)pa;
                    } else {
                        throw new PExceptionProtocol("Wrong type of accessor: "+pa);
                    }
                    // 6: read event
                    byte nextState = PStateGraph.nextStatePBinding(status, (byte) 6);
                    // The same read transition rule applies to data served from the cache.
                    if (nextState==5) {
                        throw new PExceptionProtocol("Unauthorized READ operation, status="+status);
                    }
                    if (paccessor!=null) {
                        // Takes the class name from position 2 of the prefetched tuple, the same
                        // position CN has in the SELECT of the datastore read.
                        paccessor.paSetClassName(tuple.getString(2));
                    } else if (paccessorGen!=null) {
                        paccessorGen.paSetStringField("className", tuple.getString(2));
                    }
                    status = nextState;
                }
            } catch (MedorException me) {
                // Cache lookup failures are reported as protocol errors rather than I/O errors.
                throw new PExceptionProtocol(me, "Problem while trying to prefetch data from Medor");
            }
        }
    }

    /**
     * Test the existence of the DSI
     * @param conn The connection to the datastore
     * @return True if the DSI exists in the datastore
     */
    public boolean exist(Object conn) throws PException {
        if (pClassMapping!=null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
        {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Exist");
        }
        // 5: exist event
        byte nextState = PStateGraph.nextStatePBinding(status, (byte) 5);
        if (nextState==5) {
            throw new PExceptionProtocol("Unauthorized EXIST operation, status="+status);
        } else {
            status = nextState;
        }
        Connection connection = null;
        connection = RdbConnectionWrapper.narrow2SQL(conn);        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PExceptionIO io = null;
        boolean exist = false;
        try {
            pstmt = connection.prepareStatement(
                "SELECT jf_ClassId.CID FROM jf_ClassId WHERE jf_ClassId.CID = ?");
            // Like read, this needs a bound PName whose encodeLong value is the CID key.
            pstmt.setLong(1, pname.encodeLong());
            rs = pstmt.executeQuery();
            // True as soon as one row with this CID is found; nothing else in the row is read.
            exist = rs.next();
        } catch (SQLException se) {
            io = new PExceptionIO(se, "SQL problem while testing the existence of a DSI.");        } finally {
            try {
                if (rs!=null) {
                    rs.close();
                    rs = null;
                }
                if (pstmt!=null){
                    pstmt.close();
                    pstmt = null;
                }
            } catch (SQLException se) {if (io==null)io = new PExceptionIO(se, "Problem while closing ResultSet or Statment");}
            // A query error or, failing that, a close error is thrown only after both resources
            // were given a chance to close.
            if (io!=null) {throw io;}
        }
        
        return exist;
    }

    /**
     * Generate a PName from the persistent object embedded field values
     * and bind it to the object
     * @param conn The connection to the datastore
     * @return The new exported PName
     */
    public PName export(Object conn) throws PException {
        if (pClassMapping!=null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
        {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Export");
        }
        // The PBinder decides the PName; this method only logs and forwards the binding.
        return pClassMapping.getPBinder().export(conn,this);
    }

    /**
     * Generate a PName from the persistent object embedded field values
     * and bind it to the object
     * @param conn The connection to the datastore
     * @param hints Additional meta-information about the object
     * @return The new exported PName
     */
    public PName export(Object conn, Object hints) throws PException {
        if (pClassMapping!=null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
        {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Export with hints");
        }
        // Same as export(conn), with hints passed through to the binder unchanged.
        return pClassMapping.getPBinder().export(conn,this, hints);
    }

    /**
     * UnExport the object
     * @param conn The connection to the datastore
     */
    public void unexport(Object conn) throws PException {
        if (pClassMapping!=null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
        {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Unexport");
        }
        // Passes the currently held PName, which may be null if the binding was never bound.
        pClassMapping.getPBinder().unexport(conn, pname, this);
    }

    /**
     * Bind the object to a chosen PName
     * @param pn The PName to bind the object with
     */
    public void bind(PName pn) throws PException {
        if (pClassMapping!=null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
        {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Bind");
        }
        // An existing name is released through the binder before the new one is bound, so the
        // binder never sees this binding under two names at once.
        if (pname!=null) {
            pClassMapping.getPBinder().unbind(this);
        }
        pClassMapping.getPBinder().bind(pn, this);
    }

    /**
     * Unbind the object
     */
    public void unbind() throws PException {
        if (pClassMapping!=null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
        {
            pClassMapping.logger.log(BasicLevel.DEBUG, "Unbind");
        }
        // Delegates entirely to the binder, which is handed this binding.
        pClassMapping.getPBinder().unbind(this);
    }

    /**
     * Return the JORM factory class mapping of the object
     * @return the value
     */
    public PClassMapping getPClassMapping() {
        return pClassMapping;
    }

    /**
     * Return the PName of the object
     * @return the value
     */
    public PName getPName() {
        return pname;
    }
    
    /**
     * Return the status of the object
     * @return the value
     */
    public byte getStatus() {
        return status;
    }

    /**
     * Set the PName of the object
     * @param pn  The value to set the PName to
     */
    public void setPName(PName pn) {
        // Sets the name directly, without going through the binder.
        pname = pn;
    }

    /**
     * Set the status of the object
     * @param s The value to set the status to
     */
    public void setStatus(byte s) {
        // Sets the status directly, bypassing PStateGraph; the next write chooses its SQL from
        // this value.
        status = s;
    }

// UPDATE method for every tables
   private String updatejf_ClassIdTable(Connection connection, Object conn, 
                                         PAccessorGen paccessorGen, IdClassAccessor paccessor) 
            throws PException,  SQLException, IOException {
        Object    nullField  = null;
        String    res        = null;
        PreparedStatement pstmt      = null;
        try {
            if (paccessor!=null) {
                // res is preset to the query text so that it is returned to write unless exactly
                // one row is updated.
                res = "UPDATE jf_ClassId SET CN = ? WHERE CID = ?";
                pstmt = connection.prepareStatement(
                    "UPDATE jf_ClassId SET CN = ? WHERE CID = ?");
                nullField = paccessor.paGetClassName();
                // A null class name is bound as a SQL NULL of type VARCHAR rather than passed to
                // setString.
                if (nullField==null){pstmt.setNull(1, Types.VARCHAR);}
                else {pstmt.setString(1, (String)nullField);}
                pstmt.setLong(2, pname.encodeLong());
            } else if (paccessorGen!=null){
                res = "UPDATE jf_ClassId SET CN = ? WHERE CID = ?";
                pstmt = connection.prepareStatement(
                    "UPDATE jf_ClassId SET CN = ? WHERE CID = ?");
                // The generic accessor exposes the same value under the field name "className".
                nullField = paccessorGen.paGetStringField("className");
                if (nullField==null){pstmt.setNull(1, Types.VARCHAR);}
                else {pstmt.setString(1, (String)nullField);}
                pstmt.setLong(2, pname.encodeLong());
                
            }
            
            // Exactly one affected row is success; zero rows (no row with this CID) or several
            // leave res set.
            if (pstmt.executeUpdate()==1) {
            res = null;
            }

        } finally {
            // The statement is closed even when preparing or executing it throws, and the
            // exception then propagates to write.
            if (pstmt!=null) {
                pstmt.close();
                pstmt = null;
            }
        }
        return res;
    }
   
// INSERT method for every tables
   private String insertjf_ClassIdTable(Connection connection, Object conn, 
                                         PAccessorGen paccessorGen, IdClassAccessor paccessor)
            throws PException,  SQLException, IOException {
        Object    nullField  = null;
        String    res        = null;
        PreparedStatement pstmt      = null;
        try {
            if (paccessor!=null) {
                // As in the update, the query text is kept so it can be returned if the insert
                // does not report exactly one row.
                res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
                pstmt = connection.prepareStatement(
                    "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
                // The key is the PName's long encoding, the same value read, exist, update and
                // delete search on.
                pstmt.setLong(1, pname.encodeLong());
                nullField = paccessor.paGetClassName();
                // A null class name is stored as a SQL NULL of type VARCHAR.
                if (nullField==null){pstmt.setNull(2, Types.VARCHAR);}
                else {pstmt.setString(2, (String)nullField);}
            } else if (paccessorGen!=null){
                res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
                pstmt = connection.prepareStatement(
                    "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
                pstmt.setLong(1, pname.encodeLong());
                nullField = paccessorGen.paGetStringField("className");
                if (nullField==null){pstmt.setNull(2, Types.VARCHAR);}
                else {pstmt.setString(2, (String)nullField);}
            }
            // EXECUTE THE QUERY
            if (pstmt.executeUpdate()==1) {
            // An INSERT normally reports one row; any other count is returned to write as a
            // failure.
            res = null;
            }
        } finally {
            if (pstmt!=null) {
                pstmt.close();
                pstmt = null;
            }
        }
        return res;
    }
    
// DELETE method for every tables
    private String deletejf_ClassIdTable(Connection connection, Object conn, 
                                         PAccessorGen paccessorGen, IdClassAccessor paccessor)
            throws PException,  SQLException {
        Object    nullField  = null;
        String    res        = null;
        PreparedStatement pstmt      = null;
        try {
            // The delete needs no accessor values; only the PName's key is bound.
            res = "DELETE FROM jf_ClassId WHERE CID = ?";
            pstmt = connection.prepareStatement(
                "DELETE FROM jf_ClassId WHERE CID = ?");
            pstmt.setLong(1, pname.encodeLong());
            
            if (pstmt.executeUpdate()==1) {
            // Deleting exactly one row is success; zero rows, for example an already removed
            // entry, makes write throw.
            res = null;
            }

        } finally {
            // Closed in finally, so an SQLException from executeUpdate still releases the
            // statement before propagating.
            if (pstmt!=null) {
                pstmt.close();
                pstmt = null;
            }
        }
        return res;
    }
}
