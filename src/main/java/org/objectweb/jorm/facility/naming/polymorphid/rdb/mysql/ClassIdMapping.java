/*
 * Maps ClassId records for the rdb.mysql mapper. init registers the class's PType, declares the
 * jf_ClassId table with a BIGINT CID column and a VARCHAR CN column, and then marks the class
 * defined. The mapping creates ClassIdBinding objects and lists stored names by querying every CN
 * value, optionally chained with the iterators of subtype mappings. Its PType lives in the
 * PBinder, so setPBinder must be called before init, getPType or setPType. Generic-class and
 * name-coder hooks throw UnsupportedOperationException, and ClassIdBinding reads the public logger
 * field directly.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.mysql;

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
 * The <code>ClassIdMapping</code> class is the PClassMapping of the
 * ClassId class for the rdb.mysql mapper.
 * It creates the <code>ClassIdBinding</code> objects.
 */
public class ClassIdMapping implements PClassMapping, PClassMappingCtrl, Loggable {

  /**
   * isConform compares against this exact string, so any other mapper name is rejected.
   */
  protected static final String MAPPER_NAME = "rdb.mysql";
  protected static final String PROJECT_NAME = "facility";
  /**
   * ClassIdBinding uses this field name when a generic accessor reads or writes the class id as a
   * long.
   */
  protected static final String classId_NAME = "classId";
  protected static final String className_NAME = "className";
  /**
   * Empty and shared: it is passed to createPType and returned as is by getSuperClassNames, so
   * ClassId declares no supertype.
   */
  private static final String[][] SUPER_TYPES = new String[][] {};

  // Constants:
  protected static final String JORM_CLASS_NAME =
      "org.objectweb.jorm.facility.naming.polymorphid.ClassId";

  // Fields:
  private PBinder binder;
  private org.objectweb.jorm.metainfo.api.Class moc;
  private PMapper mapper;
  /**
   * Filled lazily by getPNameIterator with the mappings of the PType's subtypes, and rebuilt only
   * when the subtype count changes.
   */
  private PClassMapping[] subPCMs = null;

  /**
   * The name-coder and generic-mapping setters and getters all throw, because this mapping
   * declares no generic class and no reference fields.
   */
  public void setPNameCoder(PNameCoder pnc)
      throws PException, UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public void setPNameCoder(String fn, PNameCoder pnc)
      throws PException, UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does'nt contain field reference: " + fn);
  }

  public void setGenClassMapping(PClassMapping pcm)
      throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public void setGenClassMapping(String fn, PClassMapping pcm)
      throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does not contain references to" +
        " generic class");
  }

  /**
   * Ignores its argument; getProjectName always returns PROJECT_NAME.
   */
  public void setProjectName(String projectname) {}

  // ---------------------------------------------------------
  // Methods from PClassMapping interface
  // ---------------------------------------------------------

  /**
   * Initialization method.
   * @param m PMapper which has asked for this mapping
   * @param metaclass Associated MetaObject class
   */
  public void init(PMappingCallback m, MetaObject metaclass) throws PException {
    // The logger may not be set yet, hence the null check before logging.
    if ((logger != null) && (logger.isLoggable(BasicLevel.DEBUG)))
      logger.log(BasicLevel.DEBUG, "");

    mapper = m;
    moc = (org.objectweb.jorm.metainfo.api.Class) metaclass;

    // Register the only possible PType for this PClassMapping.
    PType ptype =
        mapper.getPTypeSpace().createPType(JORM_CLASS_NAME, SUPER_TYPES);
    // Forwards to the binder, so setPBinder must already have been called.
    setPType(ptype);

    // Data-structures management
    RdbPMappingStructuresManager msm =
        (RdbPMappingStructuresManager) mapper.getPMappingStructuresManager();

    // Declares the two columns of jf_ClassId. The two calls differ only in their SQL type and in
    // the second boolean, which is true for CN alone.
    msm.addTableColumn(
        JORM_CLASS_NAME,
        "jf_ClassId",
        "CID",
        "BIGINT", // LONG
        false,
        false,
        true);
    msm.addTableColumn(
        JORM_CLASS_NAME,
        "jf_ClassId",
        "CN",
        "VARCHAR(254)  NOT NULL",
        false,
        true,
        true);

    // Called last, after both columns for JORM_CLASS_NAME are registered with the structures
    // manager.
    msm.classDefined(JORM_CLASS_NAME);
  }

  /**
   * Get a reference on the PMapper with which the mapping has been initialized
   */
  public PMapper getPMapper() {
    return mapper;
  }

  public PBinder getPBinder() {
    return binder;
  }

  /**
   * Return a classMapping-associated PNameCoder if this class is generic.
   * @return a PNameCoder
   * @exception UnsupportedOperationException if this class is not generic
   */
  public PNameCoder getPNameCoder() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  /**
   * Return a field-associated PNameCoder for a specific reference field.
   * @return a PNameCoder
   * @param fn the name of the field concerned.
   * @exception UnsupportedOperationException as this class does not contain
   * any reference field.
   */
  public PNameCoder getPNameCoder(String fn) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does'nt contain field reference");
  }

  /**
   * Get the complete java name of the current mapping.
   * @return the complete java name of the current mapping.
   */
  public String getClassName() {
    return JORM_CLASS_NAME;
  }

  /**
   * Get a reference on the PClassMapping-generic-field class.
   * @return a PClassMapping.
   * @exception UnsupportedOperationException if this class is not generic.
   */
  public PClassMapping getGenClassMapping() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  /**
   * Get a reference on the PClassMapping-generic-field class.
   * @return a PClassMapping.
   * @param fn the name of the field concerned.
   * @exception UnsupportedOperationException if this class is not generic.
   */
  public PClassMapping getGenClassMapping(String fn) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does not contain references to" +
        " generic class");
  }

  /**
   * Check whether the given mapper name is the one of the current mapping.
   * @return true if the mapper name matches.
   */
  public boolean isConform(String mapperName) {
    return MAPPER_NAME.equals(mapperName);
  }

  /**
   * Get the user project name in which the current mapping is deployed.
   * @return the user project name in which the current mapping is deployed.
   */
  public String getProjectName() {
    return PROJECT_NAME;
  }

  /**
   * Get the MetaObject of the current mapping.
   * @return the MetaObject of the current mapping.
   */
  public MetaObject getMetaInfo() {
    return moc;
  }

  /**
   * Return the names of superClasses,
   * with which this persistence-capable class has been compiled.
   * @return the names of superClasses (empty here).
   */
  public String[][] getSuperClassNames() {
    return SUPER_TYPES;
  }

  /**
   * Attribute the PBinder with which this PClassMapping is to operate.
   * @param b a PBinder.
   */
  public void setPBinder(PBinder b) {
    binder = b;
  }

  /**
   * Create, initialize and return a new PBinding object.
   * @return A new PBinding object.
   */
  public PBinding createPBinding() throws PException {
    if ((logger != null) && (logger.isLoggable(BasicLevel.DEBUG)))
      logger.log(BasicLevel.DEBUG, "");

    // init links the binding to this mapping and resets it to status 4 with no name, so each call
    // returns a separate, unbound binding.
    PBinding binding = new ClassIdBinding();
    binding.init(this);
    return binding;
  }

  /**
   * Get an iterator containing all bound names of this class.
   * @param conn connection
   * @return an iterator (can be empty)
   */
  public Iterator getPNameIterator(Object conn) throws PException {
    // Lists this class's own names only, with prefetching off.
    return getPNameIterator(conn, false, false);
  }

  /**
   * Get an iterator containing all bound names of this class or its subclasses.
   * @param conn connection
   * @param withSubType also add subclasses instance
   * @param prefetching whether prefetching is used
   * @return an iterator (can be empty)
   */
  public PNameIterator getPNameIterator(Object conn,
      boolean withSubType,
      boolean prefetching) throws PException {
    PNameIterator it = null;
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    try {
      // The statement and result set are not closed here. Both go to ClassIdResultIterator
      // together with the binder and the prefetch flag.
      PreparedStatement ps = connection.prepareStatement("SELECT jf_ClassId.CN " +
          "FROM jf_ClassId");
      try {
        it = new ClassIdResultIterator(ps, ps.executeQuery(), binder, prefetching);
      } catch (SQLException e) { ps.close(); throw e; }
    } catch (SQLException e) {
      throw new PExceptionIO(e, "SQL problem while computing the PName Iterator: class" +
          " <ClassId>.");
    }

    if (!withSubType) {
      return it;
    }

    // Subtypes come from the PType held by the binder. A null PType is reported as a PException.
    PType ptype = getPType();

    if (ptype == null) {
      throw new PException("No Ptype defined for the PClassMapping of the class" +
          JORM_CLASS_NAME);
    }
    PType[] subTypes = ptype.getSubTypes();
    if (subTypes == null || subTypes.length == 0) {
      return it;
    }
    // Resolves each subtype's mapping through the mapper by its JORM name. For example, two
    // subtypes give a cached array of two mappings, reused until the subtype count changes.
    if (subPCMs == null || subPCMs.length != subTypes.length) {
      // Need to initialize
      PMapper mapper = getPMapper();
      subPCMs = new PClassMapping[subTypes.length];
      for (int i = 0; i < subTypes.length; i++) {
        subPCMs[i] = mapper.lookup(subTypes[i].getJormName());
      }
    }

    // The own iterator is passed to MultiplePNameIterator only when it has at least one row;
    // otherwise only the subtype mappings are given.
    return (it.hasNext() ?
        new MultiplePNameIterator(subPCMs, it, conn, prefetching) :
        new MultiplePNameIterator(subPCMs, conn, prefetching));
  }

  // ---------------------------------------------------------
  // Methods from PClassMappingCtrl interface
  // ---------------------------------------------------------

  /**
   * Takes references to other objects into account in order to configure
   * mappings according to Schema Configurator.
   */
  public void configureRefFields(ReferenceConfigurator config)
      throws PException, UnsupportedOperationException {
  }

  /**
   * Both PType accessors forward to the binder; this mapping keeps no PType field of its own.
   */
  public PType getPType() {
    return binder.getPType();
  }

  public void setPType(PType pt) {
    binder.setPType(pt);
  }

  /**
   * Used logger.
   */
  public Logger logger;

  /**
   * Sets the logger of the loggable object.
   * @param l = logger to set.
   */
  public void setLogger(Logger l) {
    logger = l;
  }

  /**
   * Used loggerFactory.
   */
  public LoggerFactory loggerFactory;

  /**
   * Sets the logger factory of the loggable object.
   * @param lf = logger factory to set.
   */
  public void setLoggerFactory(LoggerFactory lf) {
    loggerFactory = lf;
  }

  /**
   * Gets the logger of the loggable object.
   * @return logger of the loggable.
   */
  public Logger getLogger() {
    return logger;
  }

  /**
   * Gets the logger factory of the loggable object.
   * @return logger factory of the loggable.
   */
  public LoggerFactory getLoggerFactory() {
    return loggerFactory;
  }
}
