/*
 * Maps the incremental long generator class onto the MySQL table jf_LongGen, and provides bindings
 * and name iterators for it. The PType is stored in the binder, so setPBinder must run before
 * init, because both setPType and getPType go through the binder. init stores the mapper and meta
 * class, creates the PType and declares the table's two columns to the structures manager.
 * getPNameIterator queries the Name column and, on request, chains in the iterators of subclass
 * mappings. Operations for generic classes and reference fields throw
 * UnsupportedOperationException.
 */
package org.objectweb.jorm.facility.naming.generator.rdb.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import org.objectweb.jorm.api.PBinding;
import org.objectweb.jorm.api.PClassMapping;
import org.objectweb.jorm.api.PClassMappingCtrl;
import org.objectweb.jorm.api.PException;
import org.objectweb.jorm.api.PExceptionIO;
import org.objectweb.jorm.api.PMapper;
import org.objectweb.jorm.api.PMappingCallback;
import org.objectweb.jorm.api.PNameIterator;
import org.objectweb.jorm.facility.naming.generator.LongGenIncrMgr;
import org.objectweb.jorm.lib.MultiplePNameIterator;
import org.objectweb.jorm.mapper.rdb.lib.RdbConnectionWrapper;
import org.objectweb.jorm.mapper.rdb.lib.RdbPMappingStructuresManager;
import org.objectweb.jorm.metainfo.api.MetaObject;
import org.objectweb.jorm.naming.api.PBinder;
import org.objectweb.jorm.naming.api.PNameCoder;
import org.objectweb.jorm.type.api.PType;
import org.objectweb.jorm.util.api.Loggable;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.objectweb.util.monolog.api.LoggerFactory;

public class LongGenIncrMapping extends LongGenIncrMgr implements 
                                                            PClassMapping,
                                                            PClassMappingCtrl,
                                                            Loggable
{
  // --------------------------------------------------------------
  // Constants
  // --------------------------------------------------------------

  protected static final String MAPPER_NAME = "rdb.mysql";
  protected static final String PROJECT_NAME = "facility";
  protected static final String nextId_NAME="nextId";
  protected static final String name_NAME="name";

  /**
   * Empty array, meaning the class has no super classes; it is used to create the PType and is
   * returned by getSuperClassNames.
   */
  private static final String[][] SUPER_TYPES = new String[0][];

  // --------------------------------------------------------------
  // Attributes
  // --------------------------------------------------------------

  protected static final String JORM_CLASS_NAME = "org.objectweb.jorm.facility.naming.generator.LongGenIncr";

  // The binder for this class
  private PBinder binder;

  // The underlying meta object class
  private org.objectweb.jorm.metainfo.api.Class moc;

  // The Mapper associated to this class mapping
  private PMapper mapper;
  
  // Used by getPNameIterator to avoid to many compute.
  private PClassMapping[] subPCMs = null;
    
  // ------------------------------------------------------------
  // Initialization
  // ------------------------------------------------------------

  public LongGenIncrMapping () {
  }

  /**
   * Must be called once, after setPBinder, before bindings or iterators are requested.
   */
  public void init (PMappingCallback m, MetaObject metaclass)
    throws PException {
    if (logger != null && logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "");
    
    mapper = m;
    moc = (org.objectweb.jorm.metainfo.api.Class) metaclass;
    // The PType is built from the class name and the empty super type list; setPType stores it in
    // the binder, so a null binder fails here.
    PType ptype = mapper.getPTypeSpace().createPType(JORM_CLASS_NAME, 
                                                     SUPER_TYPES);
    setPType(ptype);
    
    RdbPMappingStructuresManager msm = (RdbPMappingStructuresManager) 
      mapper.getPMappingStructuresManager();
    
    // Name column, the one that getPNameIterator reads back and the binder decodes into names; the
    // three flags are passed as the structures manager defines them.
    msm.addTableColumn(JORM_CLASS_NAME, "jf_LongGen", "Name",
                       "VARCHAR(252)  NOT NULL",
                       false, true, true);
    // Id column holding the long value; it differs from Name only in its type and in the second
    // flag.
    msm.addTableColumn(JORM_CLASS_NAME, "jf_LongGen", "Id",
                       "BIGINT", 
                       false, false, true);
    // Called after both columns are added, so the manager receives the full structure of the
    // class.
    msm.classDefined(JORM_CLASS_NAME);
  }

  public PMapper getPMapper() {
    return mapper;
  }

  public PBinder getPBinder() {
    return binder;
  }

  public String getClassName() {
    return JORM_CLASS_NAME;
  }

  /**
   * 
   * @return <code>true</code> if the specific mapper name is 
   *         <code>LongGenIncrMapping.MAPPER_NAME</code>.
   */
  public boolean isConform(String mapperName) {
    // Calling equals on the constant makes a null mapperName return false.
    return MAPPER_NAME.equals(mapperName);
  }
  
  public String getProjectName() {
    return PROJECT_NAME;
  }

  public MetaObject getMetaInfo() {
    return moc;
  }

  public String[][] getSuperClassNames() {
    return SUPER_TYPES;
  }
  
  public void setPBinder (PBinder b) {
    binder = b;
  }
  
  public PBinding createPBinding() throws PException {
    if (logger != null && logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "");
    
    // Each call returns a new binding initialised with this mapping.
    PBinding binding = new LongGenIncrBinding();
    binding.init(this);
    return binding;
  }
  
  public Iterator getPNameIterator(Object conn) throws PException {
    // Same query without subclasses and without prefetching.
    return getPNameIterator(conn, false, false);
  }

  public PNameIterator getPNameIterator(Object conn, boolean withSubType, boolean prefetching) throws PException {
    PNameIterator it = null;
    // Unwraps the caller's connection object into a JDBC Connection.
    Connection c = RdbConnectionWrapper.narrow2SQL(conn);

    try {     
      PreparedStatement ps =
        c.prepareStatement("SELECT jf_LongGen.Name FROM jf_LongGen");
      
      try {
        // If executing the query or building the iterator fails, the statement is closed before
        // the error is rethrown, so it stays open only when an iterator owns it; the outer catch
        // turns the SQLException into a PExceptionIO.
        it = new LongGenIncrResultIterator(ps, ps.executeQuery(), getPBinder(), prefetching);
      } catch (SQLException e) { ps.close(); throw e; }
    } catch (SQLException e) {
      throw new PExceptionIO(e,
                             "SQL problem while computing the PName Iterator: class" +
                             " <LongGenIncr>.");      
    }
    // Without subtypes, the plain iterator over this class's rows is the result.
    if (!withSubType) return it;

    PType ptype = getPType();
    if (ptype == null)
      throw new PException("No Ptype defined for the PClassMapping of the class" +
                          JORM_CLASS_NAME);
  
    // With no subtypes, asking for them gives the same result as not asking.
    PType[] subTypes = ptype.getSubTypes();
    if ((subTypes == null) || (subTypes.length == 0))
      return it;
    
    // The array of subclass mappings is cached and rebuilt only when it is missing or the number
    // of subtypes differs; each mapping is looked up by its subtype's JORM name.
    if ((subPCMs == null) || (subPCMs.length != subTypes.length)) {
      PMapper mapper = getPMapper();
      subPCMs = new PClassMapping[subTypes.length];
      for (int i = 0; i < subTypes.length; i++) {
        subPCMs[i] = mapper.lookup(subTypes[i].getJormName());
      }
    }
    // When this class has rows, its iterator is chained before the subclass mappings. Otherwise
    // only the subclasses are iterated, and the empty iterator has already closed its result set
    // and statement inside hasNext.
    return (it.hasNext()) ? 
      new MultiplePNameIterator(subPCMs, it, conn, prefetching) : 
      new MultiplePNameIterator(subPCMs, conn, prefetching);
  }
  
  public void configureRefFields(ReferenceConfigurator rc) 
    throws PException, UnsupportedOperationException {
  }

  /**
   * Delegates to the binder, which fails if setPBinder was never called.
   */
  public org.objectweb.jorm.type.api.PType getPType() {
    return binder.getPType();
  }

  public void setPType(org.objectweb.jorm.type.api.PType pt) {
    binder.setPType(pt);
  }

  /**
   * This mapping has no name coder of its own; setting or reading one always fails.
   */
  public void setPNameCoder(org.objectweb.jorm.naming.api.PNameCoder pnc) 
    throws PException, UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }
  
  public org.objectweb.jorm.naming.api.PNameCoder getPNameCoder() 
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  /**
   * Has no effect: getProjectName always returns PROJECT_NAME.
   */
  public void setProjectName(String projectname) {
  }

  /**
   * 
   * @exception UnsupportedOperationException Always thrown as this class does not contain
   *            reference to an abstract class.
   */
  public void setGenClassMapping(String fname, PClassMapping gcm) 
  throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does not contain references to generic class");
  }

  /**
   * 
   * @exception UnsupportedOperationException Always thrown as this class is not an abstract class.
   */
  public void setGenClassMapping(PClassMapping gcm) 
  throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public org.objectweb.jorm.api.PClassMapping getGenClassMapping(String fname) 
  throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does not contain references to generic class");
  }
  /**
   * 
   * @exception UnsupportedOperationException Always thrown as this class is not
   *            an abstract class.
   */
  public org.objectweb.jorm.api.PClassMapping getGenClassMapping() 
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }
  
  public org.objectweb.jorm.naming.api.PNameCoder getPNameCoder(String fname) 
  throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does'nt contain field reference");
  }
  
  public void setPNameCoder(String fname, PNameCoder pnc) 
    throws PException, UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does'nt contain field reference: "
                                            + fname);
  }
  
  public void setLogger (Logger l) {
    logger = l;
  }

  public void setLoggerFactory (LoggerFactory lf) {
    loggerFactory = lf;
  }

  public Logger getLogger () {
    return logger;
  }

  public LoggerFactory getLoggerFactory () {
    return loggerFactory;
  }

  /**
   * Both init and createPBinding log only when this field is non-null, so the mapping also works
   * without setLogger.
   */
  public Logger logger;
  public LoggerFactory loggerFactory;

}
