/*
 * Keeps one row of the jf_ClassId table in step with an in-memory class-id object. The row's CN
 * column holds the encoded PName and its CID column holds the numeric class id. ClassIdMapping
 * creates and initialises each binding, and bind or setPName gives it a PName; it can then read,
 * write or test for existence over a connection that RdbConnectionWrapper narrows to JDBC. Each
 * data operation first asks PStateGraph for the next state from the current status and an
 * operation code, and refuses when the answer is 5. Field values move through either a typed
 * ClassIdAccessor or a generic PAccessorGen using the field name "classId", while naming
 * operations are delegated to the PBinder held by the class mapping.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.db2;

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
 * The ClassIdBinding class implements the binding between
 * the class ClassId and the RDBs.
 * The mapper used is : rdb.db2
 * This PBinding implementation maps the following MetaInfo:
 * <ul><li>Class: org.objectweb.jorm.facility.naming.polymorphid.ClassId
 * </li>
 * <li>Fields: 
 * <ul><li>className</li><li>classId</li></ul></li>
 * </ul>
 */
public class ClassIdBinding implements PBindingCtrl {

  /** 
   * Status field.
   * Determines the state of the binding.
   * @see org.objectweb.jorm.api.PStateGraph
   */
  protected transient byte status;

  /**
   * The class mapping of this binding.
   */
  public transient ClassIdMapping pClassMapping;

  /** 
   * DSI identifier.
   */
  protected transient PName pname;

  /**
   * Default void constructor.
   */
  public ClassIdBinding() {
  }
  
  /**
   * Creates a binding for the given class mapping.
   */
  public ClassIdBinding(PClassMapping pcm) {
    // The cast throws ClassCastException for any mapping other than ClassIdMapping; later logging
    // and naming calls read its logger and PBinder directly.
    this.pClassMapping = (ClassIdMapping) pcm;
  }
    
  ///////////////////////////
  // Implemented PBinding methods
  ///////////////////////////

  public void init(PClassMapping pcm) throws PException {
    // Called by ClassIdMapping.createPBinding right after construction, so a binding starts with
    // status 4 and no PName; bind or setPName must run before read, write or exist, which all call
    // pname.encodeString().
    this.pClassMapping = (ClassIdMapping) pcm;
    status = 4; 
    pname = null;
  }
  
  /**
   * Pushes the accessor's classId to the row named by pname: status 2 deletes, 3 inserts, 1
   * updates, and any other status issues no SQL but still advances to the next state. Each helper
   * returns null when exactly one row changed and otherwise returns its SQL text, which is turned
   * into a PExceptionIO so that a missed row is not ignored.
   */
  public void write(Object conn, PAccessor pa) throws PException {
    ClassIdAccessor paccessor = null;
    PAccessorGen paccessorGen = null;
    if (pa == null)
      throw new PExceptionProtocol("Accessor must not be null");
    // Exactly one of the two accessor variables ends up non-null; the SQL helpers depend on this,
    // because they prepare their statement only inside one of the two accessor branches.
    if (pa instanceof ClassIdAccessor)
      paccessor = (ClassIdAccessor) pa;
    else if (pa instanceof PAccessorGen)
      paccessorGen = (PAccessorGen) pa;
    else
      throw new PExceptionProtocol("Wrong type of accessor: " + pa);
    
    // Operation code 7 stands for a write; the state is checked before any SQL is issued but
    // assigned only at the end, so a failed statement leaves status unchanged.
    byte nextState = PStateGraph.nextStatePBinding(status,
      (byte) 7);
    if (nextState == 5)
      throw new PExceptionProtocol("Unauthorized WRITE operation, status="
        + status);
    
    // The raw connection object is narrowed to a JDBC Connection once, and that Connection is what
    // the helpers prepare statements on.
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    try {
     // Example: with status 3 the INSERT runs; if executeUpdate reports 1 row the helper returns
     // null and status moves on, but if it reports 0 the INSERT text comes back and the exception
     // below is thrown with status unchanged.
     if (status == 2) {
      if (pClassMapping != null)
        if (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
          pClassMapping.logger.log(BasicLevel.DEBUG, "Remove");
        }
      // The delete identifies the row by pname alone, so it behaves the same whichever accessor
      // was supplied.
      String sqlquery = deletejf_ClassIdTable(connection, conn, paccessorGen, paccessor);
      if (sqlquery != null)
        throw new PExceptionIO("Risk to loose modifications to class [ClassId]: "+
          "problematic SQL query -> {"+sqlquery+"}");
     } else if (status == 3) {
      if (pClassMapping != null)
        if (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
          pClassMapping.logger.log(BasicLevel.DEBUG, "Insert");
        }
      String sqlquery = insertjf_ClassIdTable(connection, conn, paccessorGen, paccessor);
      if (sqlquery != null)
        throw new PExceptionIO("Risk to loose modifications to class [ClassId]: "+
          "problematic SQL query -> {"+sqlquery+"}");
     } else if (status == 1) {
      if (pClassMapping != null)
        if (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
          pClassMapping.logger.log(BasicLevel.DEBUG, "Update");
        }
      String sqlquery = updatejf_ClassIdTable(connection, conn, paccessorGen, paccessor);
      if (sqlquery != null)
        throw new PExceptionIO("Risk to loose modifications to class [ClassId]: "+
          "problematic SQL query -> {"+sqlquery+"}");
     }
    } catch (SQLException se) {
      // SQL and stream errors from the helpers are wrapped as PExceptionIO; control leaves before
      // the status assignment, so the state is not advanced.
      throw new PExceptionIO(se, "SQL problem while writing the DSI.");
    } catch (IOException ioe) {
      throw new PExceptionIO(ioe, "Stream IO problem while writing the DSI.");
    }
    status = nextState;
  }
  
  /**
   * Loads classId from the row whose CN equals the encoded pname and puts it into whichever
   * accessor was given; CN serves only as the lookup key and is not copied back.
   */
  public void read(Object conn, PAccessor pa) throws PException {
    if (pClassMapping != null)
      if (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
        pClassMapping.logger.log(BasicLevel.DEBUG, "Read");
      }
    ClassIdAccessor paccessor = null;
    PAccessorGen paccessorGen = null;
    if (pa == null)
      throw new PExceptionProtocol("Accessor must not be null");
    if (pa instanceof ClassIdAccessor)
      paccessor = (ClassIdAccessor) pa;
    else if (pa instanceof PAccessorGen)
      paccessorGen = (PAccessorGen) pa;
    else
      throw new PExceptionProtocol("Wrong type of accessor: " + pa);
    
    // Operation code 6 stands for a read; the prefetch variant below uses the same code.
    byte nextState = PStateGraph.nextStatePBinding(status,
      (byte) 6);
    if (nextState == 5)
      throw new PExceptionProtocol("Unauthorized READ operation, status=" + status);
    
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    RuntimeException e = null;
    try {
      // Only column 1 (CID) of the result is read.
      pstmt = connection.prepareStatement("SELECT jf_ClassId.CID, jf_ClassId.CN FROM jf_ClassId WHERE jf_ClassId.CN = ?"); // Manage rdb mapping
      pstmt.setString(1, pname.encodeString());                                                                    // Manage rdb mapping
      resultSet = pstmt.executeQuery();
      // Only the first matching row is used; when no row matches, PExceptionNoDSI is raised, and
      // the first catch below keeps it as is rather than wrapping it.
      if (resultSet.next()) {
       if (paccessor != null) {
        paccessor.paSetClassId(resultSet.getLong(1));
       } else if (paccessorGen != null) {
        paccessorGen.paSetLongField(ClassIdMapping.classId_NAME,
          resultSet.getLong(1));
       }
      } else
       throw new PExceptionNoDSI("No entry matching with the " +
                                 "following identifier: " + pname);
    } catch (PException pe) {
      // Errors are held in e rather than thrown at once, so the result set and statement are
      // closed first; assigning a PException to a RuntimeException variable compiles only because
      // PException is unchecked.
      e = pe;
    } catch (Exception pe) {
      // Any non-PException failure, such as an SQLException from the query, is wrapped with the
      // read context.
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
        // A failure while closing is reported only when no earlier error is pending, so the
        // original cause is never masked.
        if (e == null)
          e = new PExceptionIO(se, "Problem while closing ResultSet or Statment");
      }
      if (e != null) throw e;
    }
    // Reached only when no error was recorded, so status advances only after a successful load.
    status = nextState;
  }

   /**
    * Read variant with a transaction context: when the mapper has a PrefetchCache and txctx is
    * non-null, a tuple prefetched for pname in that context supplies classId without a query. With
    * no cache, no context or no cached tuple, it falls back to read(conn, pa). pClassMapping must
    * be set, because it is dereferenced before any check.
    */
   public void read(Object conn, PAccessor pa,
    Object txctx) throws PException {
    PrefetchCache pc =
      pClassMapping.getPMapper().getPrefetchCache();
    if (pc == null || txctx == null) {
        read(conn, pa);
        return;
    }
    Tuple tuple;
    try {
      tuple = pc.getPrefetchTuple(pname,
        this.pClassMapping, txctx);
      // The accessor and state checks run only on the cached path, because the fallback read
      // performs its own.
      if (tuple != null) {
        ClassIdAccessor paccessor = null;
        PAccessorGen paccessorGen = null;
        if (pa == null)
          throw new PExceptionProtocol("Accessor must not be null");
        if (pa instanceof ClassIdAccessor)
          paccessor = (ClassIdAccessor) pa;
        else if (pa instanceof PAccessorGen)
          paccessorGen = (PAccessorGen) pa;
        else
          throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        byte nextState =
          PStateGraph.nextStatePBinding(status,
            (byte) 6);
        if (nextState == 5)
          throw new PExceptionProtocol(
            "Unauthorized READ operation, status=" + status);
        if (paccessor != null) {
          paccessor.paSetClassId(tuple.getLong(1));
        } else if (paccessorGen != null) {
          paccessorGen.paSetLongField(ClassIdMapping.classId_NAME,
            tuple.getLong(1));
        }
        // The cached path advances status just as the query path does, then returns so the
        // fallback read below is skipped.
        status = nextState;
        return;
      }
    } catch (MedorException me) {
      // A MedorException from the cache lookup becomes PExceptionProtocol, and no fallback query
      // is attempted in that case.
      throw new PExceptionProtocol(me,
        "Problem while trying to prefetch data from Medor");
    }
    read(conn, pa);
  }
  
  /**
   * Tests whether a row whose CN equals the encoded pname exists. Unlike read and write, status is
   * advanced (operation code 5) before the query runs, so it has changed even when the query then
   * throws.
   */
  public boolean exist(Object conn) throws PException {
    if (pClassMapping != null)
      if (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
        pClassMapping.logger.log(BasicLevel.DEBUG, "Exist");
      }
    byte nextState = PStateGraph.nextStatePBinding(status,
      (byte) 5);
    if (nextState == 5)
      throw new PExceptionProtocol("Unauthorized EXIST operation, status="
        + status);
    status = nextState;
    
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    PExceptionIO io = null;
    boolean exist = false;
    try {
       pstmt = connection.prepareStatement("SELECT jf_ClassId.CN FROM jf_ClassId WHERE jf_ClassId.CN = ?"); // Manage rdb mapping
       pstmt.setString(1, pname.encodeString());                                                       // Manage rdb mapping
       rs = pstmt.executeQuery();
       // True as soon as one row matches; the row's content is never read.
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
        if (io == null)
          io = new PExceptionIO(se, "Problem while closing ResultSet or Statment");
      }
      // The query error takes precedence over a close error, and either one is rethrown only after
      // both resources are closed.
      if (io != null) throw io;
    }
    return exist;
  }
  
  public PName export(Object conn) throws PException {
    if (pClassMapping != null)
      if (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
        pClassMapping.logger.log(BasicLevel.DEBUG, "Export");
      }
    // Export is left entirely to the mapping's PBinder, which receives this binding and produces
    // the PName that is returned.
    return pClassMapping.getPBinder().export(conn, this);
  }
  
  public PName export(Object conn, Object hints) throws PException {
    if (pClassMapping != null)
      if (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
        pClassMapping.logger.log(BasicLevel.DEBUG, "Export with hints");
      }
    return pClassMapping.getPBinder().export(conn, this, hints);
  }
  
  public void unexport(Object conn) throws PException {
    if (pClassMapping != null)
      if (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
        pClassMapping.logger.log(BasicLevel.DEBUG, "Unexport");
      }
    // The binder receives the current pname, so this needs a prior bind.
    pClassMapping.getPBinder().unexport(conn, pname, this);
  }  
  
  public void bind(PName pn) throws PException {
    if (pClassMapping != null)
      if (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
        pClassMapping.logger.log(BasicLevel.DEBUG, "Bind");
      }
    // This method never assigns pname itself; an existing name is released through the binder
    // first, and then the binder's bind attaches pn.
    if (pname != null)
      pClassMapping.getPBinder().unbind(this);
    pClassMapping.getPBinder().bind(pn, this);
  }
  
  public void unbind() throws PException {
    if (pClassMapping != null)
      if (pClassMapping.logger.isLoggable(BasicLevel.DEBUG)) {
        pClassMapping.logger.log(BasicLevel.DEBUG, "Unbind");
      }
    pClassMapping.getPBinder().unbind(this);
  }

  /**
   * Returns the ClassIdMapping set by the constructor or init, or null when the no-argument
   * constructor was used and init has not yet run.
   */
  public PClassMapping getPClassMapping(){
    return pClassMapping;
  }
  
  ///////////////////////////
  // Other Implemented methods
  ///////////////////////////
  
  public PName getPName() {
    return pname;
  }
  
  public byte getStatus() {
    return status;
  }
  
  /**
   * Assigns directly without consulting PStateGraph, unlike the data operations.
   */
  public void setPName(PName pn) {
    pname = pn;
  }  
  
  /**
   * Sets status directly, bypassing the state checks that read, write and exist perform.
   */
  public void setStatus(byte s) {
    status = s;
  }

  ///////////////////////////
  // Non-Transactional access to the RDB
  ///////////////////////////

 
   private String updatejf_ClassIdTable(Connection connection ,Object conn, PAccessorGen paccessorGen, ClassIdAccessor paccessor)
   throws PException,SQLException,IOException {
    // Updates CID on the row whose CN is the encoded pname. res carries the SQL text and is
    // cleared only when executeUpdate reports exactly one row, so matching zero rows, or several,
    // returns the text for write to report.
    Object nullField = null; // Manage rdb mapping
    String res = null; // Manage rdb mapping
    PreparedStatement pstmt = null;
    try {
    if (paccessor != null) {
      res = "UPDATE jf_ClassId SET CID = ? WHERE CN = ?";                   // Manage rdb mapping
      pstmt = connection.prepareStatement("UPDATE jf_ClassId SET CID = ? WHERE CN = ?"); // Manage rdb mapping
      pstmt.setLong(1, paccessor.paGetClassId());                                        // Manage rdb mapping
    nullField = pname.encodeString();
    // A null encoding is bound as an SQL NULL of type VARCHAR, because setString is only used for
    // a non-null value.
    if (nullField == null)                                     // Manage rdb mapping
    pstmt.setNull(2, Types.VARCHAR);                           // Manage rdb mapping
   else                                                        // Manage rdb mapping
    pstmt.setString(2, (String) nullField);                    // Manage rdb mapping
    } else  if (paccessorGen != null) { 
      res = "UPDATE jf_ClassId SET CID = ? WHERE CN = ?";                   // Manage rdb mapping
      pstmt = connection.prepareStatement("UPDATE jf_ClassId SET CID = ? WHERE CN = ?"); // Manage rdb mapping
     
      // SETTING COLUMN FROM FIELD //
      // The generic accessor is read by the field name "classId", the same name ClassIdMapping
      // keeps in classId_NAME.
      pstmt.setLong(1, paccessorGen.paGetLongField(ClassIdMapping.classId_NAME)); 
      nullField = pname.encodeString();
    if (nullField == null)                                     // Manage rdb mapping
    pstmt.setNull(2, Types.VARCHAR);                           // Manage rdb mapping
   else                                                        // Manage rdb mapping
    pstmt.setString(2, (String) nullField);                    // Manage rdb mapping
    }
    
    //Execution of the SQL statement
    if ( pstmt.executeUpdate() == 1)                                   // Manage rdb mapping
    res = null;
    } finally {
    // Closing in finally releases the statement even when executeUpdate throws; the exception
    // still reaches write, which wraps it.
    if (pstmt != null) { pstmt.close(); pstmt = null; }
    }
    
    return res;
    }
 

   private String insertjf_ClassIdTable(Connection connection ,Object conn, PAccessorGen paccessorGen, ClassIdAccessor paccessor)
   throws PException,SQLException,IOException {
    // Inserts a new (CID, CN) row. As in the update helper, null is returned only when exactly one
    // row is reported, and otherwise the INSERT text is returned.
    Object nullField = null; // Manage rdb mapping
    String res = null; // Manage rdb mapping
    PreparedStatement pstmt = null;
    try {
    if (paccessor != null) {
      res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";

     pstmt = connection.prepareStatement("INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)"); // Manage rdb mapping
     
     pstmt.setLong(1, paccessor.paGetClassId());
     nullField = pname.encodeString();                                  // Manage rdb mapping
     if (nullField == null)                                     // Manage rdb mapping
     pstmt.setNull(2, Types.VARCHAR);                           // Manage rdb mapping
     else                                                        // Manage rdb mapping
     pstmt.setString(2, (String) nullField);                    // Manage rdb mapping

    } else if (paccessorGen != null) {

     res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";                      // Manage rdb mapping
     pstmt = connection.prepareStatement("INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)"); // Manage rdb mapping
     
     pstmt.setLong(1, paccessorGen.paGetLongField(ClassIdMapping.classId_NAME));
     nullField = pname.encodeString();                                  // Manage rdb mapping
     if (nullField == null)                                     // Manage rdb mapping
     pstmt.setNull(2, Types.VARCHAR);                           // Manage rdb mapping
     else                                                        // Manage rdb mapping
     pstmt.setString(2, (String) nullField);                    // Manage rdb mapping
    }
    if (pstmt.executeUpdate() == 1)                            // Manage rdb mapping
     res = null;
    } finally {
    if (pstmt != null) { pstmt.close(); pstmt = null; }
    }
    return res;
    }
 

   private String deletejf_ClassIdTable(Connection connection ,Object conn, PAccessorGen paccessorGen, ClassIdAccessor paccessor)
   throws PException,SQLException {
    // Deletes by CN only. Example: if no row has that CN, executeUpdate returns 0, res keeps the
    // DELETE text, and write throws PExceptionIO.
    Object nullField = null; // Manage rdb mapping
    String res = null; // Manage rdb mapping
    PreparedStatement pstmt = null;
    try {
    
    res = "DELETE FROM jf_ClassId WHERE CN = ?";        // Manage rdb mapping
    pstmt = connection.prepareStatement("DELETE FROM jf_ClassId WHERE CN = ?"); // Manage rdb mapping
    nullField = pname.encodeString();                              // Manage rdb mapping
    if (nullField == null)                                     // Manage rdb mapping
    pstmt.setNull(1, Types.VARCHAR);                           // Manage rdb mapping
   else                                                        // Manage rdb mapping
    pstmt.setString(1, (String) nullField);                    // Manage rdb mapping
   
    //Execution of the SQL statement
    if ( pstmt.executeUpdate() == 1)                            // Manage rdb mapping
    res = null;                                        // Manage rdb mapping
    } finally {
    if (pstmt != null) { pstmt.close(); pstmt = null; }
    }
    return res;
  }
 
}
