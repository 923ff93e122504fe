/*
 * Persists one row of table `jf_ClassId`, keyed by the long encoding of the binding's PName
 * (column CID) and holding a class name (column CN). Each data operation first asks `PStateGraph`
 * for the next status from the current status and an operation code, and refuses if that yields 5.
 * The new status is stored only once the operation's SQL succeeds. `write` picks delete, insert or
 * update from the current status; each helper returns its SQL text when the statement did not
 * affect exactly one row. Naming operations go to the PBinder of the `IdClassMapping`. Accessors
 * are either an `IdClassAccessor` or a generic `PAccessorGen` using field "className".
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.sapdb;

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

public class IdClassBinding implements PBindingCtrl {
  
  /**
   * Binding state fed to `PStateGraph`; `init` sets it to 4, and `write` maps 1, 2 and 3 to
   * update, delete and insert.
   */
  protected transient byte status;
  public transient IdClassMapping pClassMapping;
  /**
   * Identifies the row: every statement binds `pname.encodeLong()` as CID, so it must be set
   * before read, exist or write.
   */
  protected transient PName pname;

  /**
   * Constructors
   */
  public IdClassBinding() {}
  
  public IdClassBinding(PClassMapping pcm) {
    pClassMapping = (IdClassMapping) pcm;
  }

  /**
   * Inits the binding.
   * @param pcm the class mapping.
   */
  public void init(PClassMapping pcm) throws PException {
    this.pClassMapping = (IdClassMapping)pcm;
    status = 4;
    // Drops any identifier left from a previous use of this binding.
    pname = null;
  }

  /**
   * Writes (inserts, updates or deletes) the data from the passed accessor 
   * to the data store .
   * <P> The behavior of the method is specified by the binding state graph.
   * <BR> This method can be called either on a persistent-capable instance or
   * on a PAccessorGen object.
   */
  public void write(Object conn, PAccessor pa) throws PException {
    IdClassAccessor paccessor = null;
    PAccessorGen paccessorGen = null;
    // The accessor is checked before the state transition, so a rejected accessor leaves `status`
    // unchanged.
    if (pa == null) throw new PExceptionProtocol("Accessor must not be null");
    if (pa instanceof IdClassAccessor) paccessor = (IdClassAccessor) pa;
    else if (pa instanceof PAccessorGen) paccessorGen = (PAccessorGen) pa;
    else throw new PExceptionProtocol("Wrong type of accessor: "+pa);
    // 7 is the write operation, 5 the error state
    byte nextState = PStateGraph.nextStatePBinding(status, (byte) 7);
    if (nextState == 5)
      throw new PExceptionProtocol("Unauthorized WRITE operation, status="+status);
    Connection connection = null;
    connection = RdbConnectionWrapper.narrow2SQL(conn);
    try{ 
      // should we delete the mapping
      if (status == 2) {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
          pClassMapping.logger.log(BasicLevel.DEBUG,"Remove");
        String sqlquery = deletejf_ClassIdTable(connection,conn, paccessorGen, paccessor);
        // A non-null result means the DELETE affected zero rows or several rows; it is reported as
        // an IO failure and `status` keeps its old value.
        if (sqlquery != null)
          throw new PExceptionIO
            ("Risk to loose modifications to class [IdClass]: " +
             "problematic SQL query -> {" + sqlquery + "}");
      }
      // should we insert the mapping
      else if (status == 3) {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
          pClassMapping.logger.log(BasicLevel.DEBUG,"Insert");
        String sqlquery = insertjf_ClassIdTable(connection,conn, paccessorGen, paccessor);
        if (sqlquery != null)
          throw new PExceptionIO
            ("Risk to loose modifications to class [IdClass]: " +
             "problematic SQL query -> {" + sqlquery + "}");
      }
      // should we update the mapping
      else if (status == 1) {
        if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
          pClassMapping.logger.log(BasicLevel.DEBUG,"Update");
        String sqlquery = updatejf_ClassIdTable(connection,conn, paccessorGen, paccessor);
        if (sqlquery != null)
          throw new PExceptionIO
            ("Risk to loose modifications to class [IdClass]: " +
             "problematic SQL query -> {" + sqlquery + "}");
      }
    } catch (SQLException se) {
      throw new PExceptionIO(se, "SQL problem while writing the DSI.");
    } catch (IOException ioe) {
      throw new PExceptionIO(ioe, "Stream IO problem while writing the DSI.");
    }
    // Reached only when no SQL step failed, so a failed write can be retried from the same status.
    status = nextState;
  }
  
  /**
   * Reads all persistent fields from the data store to the accessor.
   * <BR> The behavior of the method is specified by the binding state graph.
   * <BR> This method can be called either on a persistent-capable instance or
   * on a PAccessorGen object.
   */
  public void read(Object conn, PAccessor pa) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
      pClassMapping.logger.log(BasicLevel.DEBUG,"Read");
    IdClassAccessor paccessor = null;
    PAccessorGen paccessorGen = null;
    if (pa == null) throw new PExceptionProtocol("Accessor must not be null");
    if (pa instanceof IdClassAccessor) paccessor = (IdClassAccessor) pa;
    else if (pa instanceof PAccessorGen) paccessorGen = (PAccessorGen) pa;
    else throw new PExceptionProtocol("Wrong type of accessor: "+pa);
    // 6 is the read operation, 5 the error state
    byte nextState = PStateGraph.nextStatePBinding(status, (byte) 6);
    if (nextState == 5)
      throw new PExceptionProtocol("Unauthorized READ operation, status="+status);
    Connection connection=null;
    connection = RdbConnectionWrapper.narrow2SQL(conn);
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    // Holds the first failure until the finally block, so the result set and statement are closed
    // before it is rethrown. A close failure is reported only if nothing failed earlier.
    RuntimeException e = null;
    try{
      // Only CN (column 2) is copied into the accessor; CID is selected but never read.
      pstmt = connection.prepareStatement("SELECT jf_ClassId.CID, jf_ClassId.CN FROM jf_ClassId WHERE jf_ClassId.CID = ?");

      // Set the primary key in the preparedstatement...
      pstmt.setLong(1, pname.encodeLong());
      rs = pstmt.executeQuery();
      // A missing row raises `PExceptionNoDSI`, which the PException handler below keeps as is
      // instead of wrapping it.
      if (!rs.next()) throw new PExceptionNoDSI
        ("No entry matching with the following identifier: "+pname);
      {
        Object fieldval;
        if (paccessor != null) {
          fieldval = rs.getString(2);
          // Maps SQL NULL explicitly to a null class name before it reaches the accessor.
          if (rs.wasNull()) fieldval = null;
          paccessor.paSetClassName((String)fieldval);
        }
        else if (paccessorGen != null) {
          fieldval = rs.getString(2);
          if (rs.wasNull()) fieldval = null;
          paccessorGen.paSetStringField("className", (String)fieldval);
        }
      } 
    }
    catch (PException pe) {
      e = pe;
    }
    catch (Exception pe) { 
      e = new PExceptionIO(pe, "Problem while reading the DSI.");
    }
    finally {
      try {
        if (rs != null){
          rs.close();
          rs = null;
        }
        if (pstmt != null) {
          pstmt.close();
          pstmt = null;
        }
      }
      catch (SQLException se) {
        if (e == null) e = new PExceptionIO(se,"Problem while closing ResultSet or Statment");
      }
      if (e != null) throw e;
    }
    // `status` advances only after a successful read.
    status = nextState;
  }
  
  /**
   * Prefeches all persistent fields from the prefetch cache of Medor to the accessor.
   * <BR> The behavior of the method is specified by the binding state graph.
   * <BR> This method can be called either on a persistent-capable instance or
   * on a PAccessorGen object.
   * @param txctx If null, a regular read without prefetching is performed.
   */
  public void read(Object conn, PAccessor pa, Object txctx) throws PException {
    // Two tests: if no prefecth cache or no tx was provided in, then a 
    // regular read() call without prefetching is performed. 
    PrefetchCache pc = 
      pClassMapping.getPMapper().getPrefetchCache();
    // Falls back to the SQL read when there is no prefetch cache or no transaction context.
    // `pClassMapping` is dereferenced here without the null check used elsewhere.
    if (pc == null || txctx == null) {  
      read(conn, pa);
      return;
    } 
    // Else, prefetching can be done with Medor...
    try {
      Tuple prefObj = pc.getPrefetchTuple(pname, pClassMapping, txctx);
      // The cache has no tuple for this pname in this context, so the row is read through SQL
      // instead.
      if (prefObj == null) {
        read(conn, pa);
        return;
      }
      IdClassAccessor paccessor = null;
      PAccessorGen paccessorGen = null;
      // These checks come after the cache lookup, so a bad accessor or state is detected only when
      // a tuple was found.
      if (pa == null) throw new PExceptionProtocol("Accessor must not be null");
      if (pa instanceof IdClassAccessor) paccessor = (IdClassAccessor)pa;
      else if (pa instanceof PAccessorGen) paccessorGen = (PAccessorGen)pa;
      else throw new PExceptionProtocol("Wrong type of accessor: " + pa);
      // 6 is the read operation, 5 the error state
      byte nextState = PStateGraph.nextStatePBinding(status, (byte) 6);
      if (nextState == 5)
        throw new PExceptionProtocol("Unauthorized READ operation, status=" + status);
      if (paccessor != null) {
                    // Index 2 of the tuple is taken as the class name, the same index `read` uses
                    // for CN in its SELECT.
                    paccessor.paSetClassName(prefObj.getString(2));
              }
      else if (paccessorGen != null) {
        paccessorGen.paSetStringField("className", prefObj.getString(2));
      }
      status = nextState;
    } catch (MedorException me) {
      // Only `MedorException` is translated; PExceptions from the checks above propagate
      // unchanged.
      throw new PExceptionProtocol(me, "Problem while trying to prefetch data from Medor");
    }
  }
  
  /**
   * Checks if the data store contains informations about this instance.
   * <P> The behavior of the method is specified by the binding state graph.
   * @return <tt>true</tt> if the data store contains infromations about this instance,
   * else returns <tt>false</tt>.
   */
  public boolean exist(Object conn) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
      pClassMapping.logger.log(BasicLevel.DEBUG,"Exist");
    // 5 is the exist operation as well as the error state
    byte nextState = PStateGraph.nextStatePBinding(status, (byte) 5);
    if (nextState == 5)
      throw new PExceptionProtocol("Unauthorized EXIST operation, status="+status);
    // Unlike `read` and `write`, the status advances before the query, so it changes even when the
    // SQL below fails.
    status = nextState;
    Connection connection = null;
    connection = RdbConnectionWrapper.narrow2SQL(conn);
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    PExceptionIO io = null;
    boolean exist = false;
    
    try{
      pstmt = connection.prepareStatement("SELECT jf_ClassId.CID FROM jf_ClassId WHERE jf_ClassId.CID = ?");
      
      // Set the primary key in the preparedstatement...
      pstmt.setLong(1, pname.encodeLong());
      rs = pstmt.executeQuery();
      // Existence means at least one row with this CID; the row's contents are not examined.
      exist = rs.next();
    } catch (SQLException se) {
      io = new PExceptionIO(se, "SQL problem while testing the existence of a DSI.");
    }
    finally {
      try {
        if (rs != null){
          rs.close();
          rs = null;
        }
        if (pstmt != null) {
          pstmt.close();
          pstmt = null;
        }
      }
      catch (SQLException se) {
        if (io == null) io = new PExceptionIO(se,"Problem while closing ResultSet or Statment");
      }
      // The SQL failure takes precedence over a later close failure, and either one is thrown only
      // after cleanup.
      if (io != null) throw io;
    }
    return exist;
  }

  /**
   * Exports this binding in the naming directory service.
   * @return the PName associated of this binding in the naming directory service.
   * @see org.objectweb.jorm.naming.api.PBinder
   */
  public PName export(Object conn) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
      pClassMapping.logger.log(BasicLevel.DEBUG,"Export");
    // The logging guard allows a null `pClassMapping`, but this call dereferences it, so the
    // mapping must be set through `init` or the constructor first.
    return pClassMapping.getPBinder().export(conn,this);
  }

  /**
   * Exports this binding in the naming directory service.
   * @return the PName associated of this binding in the naming directory service.
   * @see org.objectweb.jorm.naming.api.PBinder
   */
  public PName export(Object conn, Object hints) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
      pClassMapping.logger.log(BasicLevel.DEBUG,"Export with hints");
    return pClassMapping.getPBinder().export(conn,this,hints);
  }

  /**
   * Unexports this binding in the naming directory service.
   * @see org.objectweb.jorm.naming.api.PBinder
   */
  public void unexport(Object conn) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
      pClassMapping.logger.log(BasicLevel.DEBUG,"Unexport");
    pClassMapping.getPBinder().unexport(conn,pname,this);
  }

  /**
   * Binds this binding in the naming directory service with an object-based 
   * PName.
   * @see org.objectweb.jorm.naming.api.PBinder
   */
  public void bind(PName pn) throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
      pClassMapping.logger.log(BasicLevel.DEBUG,"Bind");
    // A binding that already has a pname is first unbound, so the binder drops the old association
    // before the new one is made.
    if (pname != null) {
      pClassMapping.getPBinder().unbind(this);
    } 
    pClassMapping.getPBinder().bind(pn,this);
  }

  /**
   * Unbinds this binding in the naming directory service.
   * @see org.objectweb.jorm.naming.api.PBinder
   */
  public void unbind() throws PException {
    if (pClassMapping != null && pClassMapping.logger.isLoggable(BasicLevel.DEBUG))
      pClassMapping.logger.log(BasicLevel.DEBUG,"Unbind");
    pClassMapping.getPBinder().unbind(this);
  }

  /**
   * Returns the ClassMapping of this binding.
   */
  public PClassMapping getPClassMapping() {
    return pClassMapping;
  }

  /**
   * Returns the PName of this binding
   */
  public PName getPName() {
    return pname;
  }
  
  /**
   * Returns the status of this binding.
   */
  public byte getStatus() {
    return status;
  }
  
  /**
   * Sets the pname.
   */
  public void setPName(PName pn) {
    // Only the field changes; no binder call is made, so the naming service is not informed.
    pname = pn;
  }
  
  /**
   * Sets the status.
   */
  public void setStatus(byte s) {
    // Bypasses the state graph; the value decides which SQL `write` runs next, for example 3 makes
    // it insert.
    status = s;
  }
    
  /**
   * Returns null when exactly one row was updated, otherwise the SQL text for `write`'s error
   * message. For example, updating a CID absent from the table affects 0 rows and returns the
   * UPDATE string.
   */
  private String updatejf_ClassIdTable(Connection connection,Object conn,PAccessorGen paccessorGen,IdClassAccessor paccessor) throws PException,SQLException,IOException {
    Object nullField = null;
    String res = null;
    PreparedStatement pstmt = null;
    try {
      if (paccessor != null) {
        res = "UPDATE jf_ClassId SET CN = ? WHERE CID = ?";
        pstmt = connection.prepareStatement("UPDATE jf_ClassId SET CN = ? WHERE CID = ?");
        nullField = paccessor.paGetClassName();
        // A null class name is bound with `setNull` typed VARCHAR rather than `setString`.
        if (nullField == null)
                    pstmt.setNull(1, java.sql.Types.VARCHAR);
              else pstmt.setString(1, (String)nullField);
                            pstmt.setLong(2,pname.encodeLong());
      }
      else if (paccessorGen != null) {
        res = "UPDATE jf_ClassId SET CN = ? WHERE CID = ?";
        pstmt = connection.prepareStatement("UPDATE jf_ClassId SET CN = ? WHERE CID = ?");
        nullField = paccessorGen.paGetStringField("className");
        if (nullField == null)
                    pstmt.setNull(1, java.sql.Types.VARCHAR);
              else pstmt.setString(1, (String)nullField);
                            pstmt.setLong(2,pname.encodeLong());
      } 
      // This relies on `write` having passed one non-null accessor, since `pstmt` is prepared only
      // in those branches.
      if (pstmt.executeUpdate() == 1)
              res = null;
    }
    finally {
      // Closing in finally releases the statement even when `executeUpdate` throws; the
      // SQLException still reaches `write`.
      if (pstmt != null) {
        pstmt.close();
        pstmt = null;
      }
    }
    return res;
  }

  /**
   * Same contract as the update helper. Here CID is parameter 1 and CN parameter 2, following the
   * column order of the INSERT.
   */
  private String insertjf_ClassIdTable(Connection connection,Object conn,PAccessorGen paccessorGen,IdClassAccessor paccessor) throws PException,SQLException,IOException {
    Object nullField = null;
    String res = null;
    PreparedStatement pstmt = null;
    try {
      if (paccessor != null) {
        res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
        pstmt = connection.prepareStatement("INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
                            pstmt.setLong(1,pname.encodeLong());
        nullField = paccessor.paGetClassName();
        if (nullField == null)
                    pstmt.setNull(2, java.sql.Types.VARCHAR);
              else pstmt.setString(2, (String)nullField);
      }
      else if (paccessorGen != null) {
        res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
        pstmt = connection.prepareStatement("INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
                            pstmt.setLong(1,pname.encodeLong());
        nullField = paccessorGen.paGetStringField("className");
        if (nullField == null)
                    pstmt.setNull(2, java.sql.Types.VARCHAR);
              else pstmt.setString(2, (String)nullField);
      } 
      // Any count other than one returns the INSERT text, which `write` turns into a PExceptionIO.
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

  /**
   * The accessors go unused, since deleting needs only the CID taken from pname.
   */
  private String deletejf_ClassIdTable(Connection connection,Object conn,PAccessorGen paccessorGen,IdClassAccessor paccessor) throws PException,SQLException {
    Object nullField = null;
    String res = null;
    PreparedStatement pstmt = null;
    try {
      res = "DELETE FROM jf_ClassId WHERE CID = ?";
      pstmt = connection.prepareStatement("DELETE FROM jf_ClassId WHERE CID = ?");
              pstmt.setLong(1,pname.encodeLong());
      // Deleting a CID that is not in the table affects 0 rows, so the DELETE text is returned and
      // `write` reports an error.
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
