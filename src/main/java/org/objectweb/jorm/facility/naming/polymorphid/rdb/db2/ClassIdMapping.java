/*
 * Describes how class-id objects map onto the jf_ClassId table for the rdb.db2 mapper, and hands
 * out ClassIdBinding instances that do the row-level work. Call order matters: setPBinder must
 * come before init, because init stores the PType through the binder. init records the PMapper and
 * metadata, creates the PType and registers the table's CID and CN columns with the mapper's
 * structures manager. createPBinding then returns initialised bindings, and getPNameIterator lists
 * existing rows, optionally combined with the names from subtype mappings. Generic-class and
 * reference-field features are not supported and throw UnsupportedOperationException.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.db2;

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

/**
 * The ClassIdMapping class implements the mapping of a class onto a RDB.
 * The mapper used is : rdb.db2
 * This PClassMapping implementation maps the following MetaInfo:
 * <ul><li>Class: org.objectweb.jorm.facility.naming.polymorphid.ClassId
 * </li>
 * <li>Fields: 
 * <ul><li>className</li><li>classId</li></ul></li>
 * </ul>
 */
public class ClassIdMapping implements PClassMapping, PClassMappingCtrl, Loggable
{

  /**
   * The mapper name.
   */
  protected static final String MAPPER_NAME = "rdb.db2";
  
 /**
  * The project name.
  */
 protected static final String PROJECT_NAME = "facility";

  /**
   * The constant field classId name.
   */
  protected static final String classId_NAME = "classId";
  /**
   * The constant field className name.
   */
  protected static final String className_NAME = "className";
  /**
   * The static array of super types of the corresponding getClassName
   */
  private static final String[][] SUPER_TYPES = new String[0][];

  /**
   * The JORM class name: org.objectweb.jorm.facility.naming.polymorphid.ClassId
   */
  protected static final String JORM_CLASS_NAME = "org.objectweb.jorm.facility.naming.polymorphid.ClassId";

  /**
   * The PBinder used for bindings.
   */
  private PBinder binder;

  /**
   * The MOC corresponding to this PClass.
   */
  private org.objectweb.jorm.metainfo.api.Class moc;

  /**
   * The PMapper given at initialization.
   */
  private PMapper mapper;

  /**
   * Mappings of the subtypes of this PType, filled lazily by getPNameIterator and rebuilt when the
   * subtype count changes.
   */
  private PClassMapping[] subPCMs = null;


  // Implemented PClassMapping methods

  /**
   *  Initializes this PClassMapping.
   */
  public void init(PMappingCallback m, MetaObject moc) throws PException {
    // The null check lets init run before any logger has been set.
    if (logger != null)
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "");
    }
    mapper = m;
   this.moc = (org.objectweb.jorm.metainfo.api.Class) moc;
    // The PType is created with an empty super-type array and stored through setPType, which
    // writes into the binder, so a missing binder throws NullPointerException here.
    PType ptype =  mapper.getPTypeSpace().createPType(JORM_CLASS_NAME, SUPER_TYPES);
    setPType(ptype);
    
   RdbPMappingStructuresManager msm = (RdbPMappingStructuresManager) mapper.getPMappingStructuresManager();
   // CID is a BIGINT that holds classId, and CN is a VARCHAR(254) NOT NULL that holds the encoded
   // name ClassIdBinding uses in every WHERE clause; classDefined is called after both columns are
   // added.
   msm.addTableColumn(JORM_CLASS_NAME, "jf_ClassId", "CID", "BIGINT", false, false, true); // Manage rdb mapping
   msm.addTableColumn(JORM_CLASS_NAME, "jf_ClassId", "CN", "VARCHAR(254) NOT NULL", false, true, true); // Manage rdb mapping
   msm.classDefined(JORM_CLASS_NAME);
  }

  /**
   * Returns the PMapper given at initialization.
   */
  public PMapper getPMapper() {
    return mapper;
  }

  /**
   * Returns the Pbinder used.
   */
  public PBinder getPBinder() {
    return binder;
  }

  /**
   *  Returns the PNameCoder used.
   */
  public PNameCoder getPNameCoder() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public PNameCoder getPNameCoder(String fn) throws UnsupportedOperationException {
    // With no reference fields, a per-field coder is never available, whatever the field name.
    throw new UnsupportedOperationException("This class does'nt contain field reference");
  }

  /**
   *  Returns the name of the Class.
   */
  public String getClassName() {
    return JORM_CLASS_NAME;
  }

  /**
   *  Returns the PClassMapping of the generic class mapped by this PClassMapping.
   */
  public PClassMapping getGenClassMapping() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public PClassMapping getGenClassMapping(String fn) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does not contain references to generic class");
  }

  /**
   * Returns true if and only if the given mapper name is the one
   * of this PClassMapping.
   * 
   * @param map_name The mapper that will be requested to create 
   *     PBindings from this PClassMapping.
   */
  public boolean isConform(String map_name) {
    // Example: isConform("rdb.db2") is true, and any other name, including null, gives false
    // because equals is called on the constant.
    return MAPPER_NAME.equals(map_name);
  }

  /**
   * The project name to which this <code>ClassIdMapping</code> belongs.
   */
  public String getProjectName() {
    return PROJECT_NAME;
  }

  /**
   * Returns the MetaObject that describe the metadata of the mapped class.
   */
  public MetaObject getMetaInfo() {
    return moc;
  }

  /**
   * Returns a String's array containing name of all super classes. 
   */
  public String[][] getSuperClassNames() {
    return SUPER_TYPES;
  }

  /**
   *  Initializes the Pbinder used.
   */
  public void setPBinder(PBinder b) {
    binder = b;
  }

  /**
   *  Creates a PBinding with this PClassMapping.
   */
  public PBinding createPBinding() throws PException {
    if (logger != null)
      if (logger.isLoggable(BasicLevel.DEBUG)) {
        logger.log(BasicLevel.DEBUG, "");
      }
    // Each call returns a fresh binding initialised with status 4 and no PName, which must be
    // bound to a name before it can read or write.
    PBinding binding = new ClassIdBinding();
    binding.init(this);
    return binding;
  }

  /**
   * Returns an iterator of PNames of the JORM class: 
   * org.objectweb.jorm.facility.naming.polymorphid.ClassId.
   */
  public Iterator getPNameIterator(Object conn) throws PException {
    // Lists this class's own rows only, with no subtypes and no prefetching.
    return getPNameIterator(conn, false, false);
  }

  public PNameIterator getPNameIterator(Object conn, boolean withSubType, boolean prefetching)
    throws PException
  {
    PNameIterator it = null;
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    try {
      // The statement and its result set are handed to ClassIdResultIterator together with the
      // binder and the prefetching flag; the statement is not closed here.
      PreparedStatement ps = connection.prepareStatement(
         "SELECT jf_ClassId.CN FROM jf_ClassId"); // Manage rdb mapping
      try {
        it = new ClassIdResultIterator(ps, ps.executeQuery(), binder, prefetching);
      } catch (SQLException e) { ps.close(); throw e; }
    } catch (SQLException e) {
      throw new PExceptionIO(e, "SQL problem while computing the PName Iterator: class <ClassId>.");
    }
    // Without subtypes, the query iterator is returned as it is.
    if (!withSubType) {
      return it;
    }
    PType ptype = getPType();
    if (ptype == null) {
      throw new PException("No Ptype defined for the PClassMapping of the class"+JORM_CLASS_NAME);
    }
    PType[] subTypes = ptype.getSubTypes();
    if (subTypes == null || subTypes.length == 0) { return it; 
   } else {
      // subPCMs is reused across calls and is reloaded through mapper.lookup, by each subtype's
      // JORM name, only when it is missing or its length differs. Example: with two subtypes, the
      // first call fills a two-slot array and later calls reuse it until the count changes.
      if (subPCMs == null || subPCMs.length != subTypes.length) {
        PMapper mapper = getPMapper();
        subPCMs = new PClassMapping[subTypes.length];
        for (int i = 0; i < subTypes.length; i++) {
          subPCMs[i] = mapper.lookup(subTypes[i].getJormName());
        }
      }
      // The own-row iterator is passed to MultiplePNameIterator only when it has elements;
      // otherwise the combined iterator is built from the subtype mappings alone.
      return it.hasNext() ?
        new MultiplePNameIterator(subPCMs, it, conn, prefetching) :
        new MultiplePNameIterator(subPCMs, conn, prefetching);
    }
  }

  /**
   * Does nothing: this class has no reference fields.
   */
  public void configureRefFields(ReferenceConfigurator rc) throws PException,
      UnsupportedOperationException
  { }

  public void setPNameCoder(PNameCoder pnc)
    throws PException,
           UnsupportedOperationException
  {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public void setPNameCoder(String fn, PNameCoder pnc)
    throws PException,
           UnsupportedOperationException
  {
    throw new UnsupportedOperationException("This class does'nt contain field reference: " + fn);
  }

  public void setGenClassMapping(PClassMapping pcm)
    throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public void setGenClassMapping(String fn, PClassMapping pcm)
    throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException("This class does not contain references to generic class");
  }

  /**
   * The project name is fixed by PROJECT_NAME, so the argument is ignored.
   */
  public void setProjectName(String projectname) {
  }

  // PType access

  /**
   *  Returns the PType of the JORM class: 
   *  org.objectweb.jorm.facility.naming.polymorphid.ClassId.
   */
  public PType getPType() {
    // The PType is stored in the binder, not in this mapping, so both getPType and setPType
    // require setPBinder to have been called.
    return binder.getPType();
  }

  /**
   *  Initializes the PType of the JORM class: 
   *  org.objectweb.jorm.facility.naming.polymorphid.ClassId.
   */
  public void setPType(PType pt) {
    binder.setPType(pt);
  }

  // Loggable

  public Logger logger;

  public LoggerFactory loggerFactory;

  public void setLogger(Logger logger) {
    // ClassIdBinding reads this public logger field directly for its debug messages.
    this.logger = logger;
  }

  public void setLoggerFactory(LoggerFactory loggerFactory) {
    this.loggerFactory = loggerFactory;
  }

  public Logger getLogger() {
    return logger;
  }

  public LoggerFactory getLoggerFactory() {
    return loggerFactory;
  }
}
