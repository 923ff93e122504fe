package org.objectweb.jorm.facility.naming.polymorphid.rdb.mckoi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import org.objectweb.jorm.api.ConnectionHolder;
import org.objectweb.jorm.api.PBinding;
import org.objectweb.jorm.api.PClassMapping;
import org.objectweb.jorm.api.PClassMappingCtrl;
import org.objectweb.jorm.api.PException;
import org.objectweb.jorm.api.PExceptionIO;
import org.objectweb.jorm.api.PExceptionProtocol;
import org.objectweb.jorm.api.PMapper;
import org.objectweb.jorm.api.PMappingCallback;
import org.objectweb.jorm.mapper.rdb.lib.RdbPMappingStructuresManager;
import org.objectweb.jorm.metainfo.api.MetaObject;
import org.objectweb.jorm.naming.api.PBinder;
import org.objectweb.jorm.naming.api.PNameCoder;
import org.objectweb.jorm.type.api.PType;
import org.objectweb.jorm.util.api.Loggable;
import org.objectweb.perseus.persistence.api.PersistenceException;
import org.objectweb.transaction.api.ConnectionWrapper;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.objectweb.util.monolog.api.LoggerFactory;

/**
 * PClassMapping of the IdClass class for the rdb.mckoi mapper.
 */
public class IdClassMapping implements PClassMapping, PClassMappingCtrl, Loggable {

  /**
   * String representation of the mapper name.
   */
  protected final static String MAPPER_NAME = "rdb.mckoi";

  /**
   * String representation of the project name.
   */
  protected final static String PROJECT_NAME = "facility";

  /**
   * String representation of the className field reference.
   */
  protected final static String className_NAME = "className";

  /**
   * String representation of the classId field name.
   */
  protected final static String classId_NAME = "classId";

  /**
   * String representation of super class names.
   */
  private final static String[][] SUPER_TYPES = new String[0][];

  /**
   * The class name of the class associated with this mapping.
   */
  protected final static String JORM_CLASS_NAME = "org.objectweb.jorm.facility.naming.polymorphid.IdClass";

  /**
   * Binder of the class associated with this mapping.
   */
  private PBinder binder;
  
  /**
   * Meta-information of the class associated with this mapping.
   */
  private org.objectweb.jorm.metainfo.api.Class moc;
  
  /**
   * Mapper of the class associated with this mapping.
   */
  private PMapper mapper;
  
  /**
   * The logger.
   */
  public Logger logger;

  /**
   * The logger factory.
   */
  public LoggerFactory loggerFactory;

  /**
   * Set a generated name coder for a field of the generic class.
   * @param pnc The generated name coder.
   * @exception PException If the name coder can't be set in the field.
   * @exception UnsupportedOperationException If it does'nt store name coder
   */
  public void setPNameCoder(PNameCoder pnc) throws PException, UnsupportedOperationException {
      // This mapping has no reference fields and is not a generic class, so every name coder and
      // gen class accessor always throws.
      throw new UnsupportedOperationException("This class is not a gen class");
  }
  
  /**
   * NameCoder a generated name coder for a field of the generic class.
   * @param fn the name of the field reference.
   * @param pnc The generated name coder.
   * @exception PException If the name coder can't be set in the field.
   * @exception UnsupportedOperationException If it does'nt store name coder
   */
  public void setPNameCoder(String fn, PNameCoder pnc) throws PException, UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does'nt contain field reference: " + fn);
  }
  
  /**
   * Set a generated class mapping for a field of the generic class.
   * @param pcm The generated class mapping.
   * @exception UnsupportedOperationException If it does'nt store genClass and genClassMapping
   */
  public void setGenClassMapping(PClassMapping pcm) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }
  
  /**
   * Set a generated class mapping for a field of the generic class.
   * @param fn the name of the field reference.
   * @param pcm The generated class mapping.
   * @exception UnsupportedOperationException If it does'nt store genClass and genClassMapping
   */
  public void setGenClassMapping(String fn, PClassMapping pcm) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does not contain references to generic class");
  }

  /**
   * Set the name of the project
   * @param projectname A string that contain the name of the project
   */  
  public void setProjectName(String projectname) {
  }

  /**
   * Initialises a class mapping. It is called by the Mapper using the
   * initiliazed class mapping factory.
   * @param m Information associated with the class mapper that has created it.
   * @param metaclass Meta-information of the class.
   * @exception PException A problem occurs while initialising the class mapping.
   */
  public void init(PMappingCallback m, MetaObject metaclass) throws PException {
    // The logger stays null until setLogger is called, so every log call is guarded by a null
    // check.
    if (logger != null && logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "");
    mapper = m;
    // The metaclass must be an org.objectweb.jorm.metainfo.api.Class, or the cast throws
    // ClassCastException.
    moc = (org.objectweb.jorm.metainfo.api.Class) metaclass;
    // SUPER_TYPES is empty, so the type is created with no super types.
    PType ptype = mapper.getPTypeSpace().createPType(JORM_CLASS_NAME, SUPER_TYPES);
    // setPType stores the type in the binder, so setPBinder must be called before init, or this
    // throws NullPointerException.
    setPType(ptype);
    RdbPMappingStructuresManager msm = (RdbPMappingStructuresManager) mapper.getPMappingStructuresManager();
    // Declares the CID column (BIGINT) of table jf_ClassId; getPNameIterator reads this same
    // column.
    msm.addTableColumn(JORM_CLASS_NAME, "jf_ClassId", "CID", "BIGINT", false, true, true);
    // Declares the CN column (VARCHAR(254)) of the same jf_ClassId table.
    msm.addTableColumn(JORM_CLASS_NAME, "jf_ClassId", "CN", "VARCHAR(254)", false, false, true);
    // Called only after both columns are added, so the class is declared with its complete table.
    msm.classDefined(JORM_CLASS_NAME);
  }

  /**
   * Returns the mapper to which this mapping corresponds.
   * @return The mapper.
   */
  public PMapper getPMapper() {
    return mapper;
  }

  /**
   * Returns the generated binder to which this mapping corresponds.
   * @return The binder.
   */
  public PBinder getPBinder() {
    return binder;
  }

  /**
   * Get the generated name coder for a field of the generic class.
   * @return The name coder.
   * @exception UnsupportedOperationException If it does'nt store name coder
   */
  public PNameCoder getPNameCoder() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }
  
  /**
   * Get a generated name coder for a field of the generic class.
   * @param fn the name of the field reference.
   * @return The name coder.
   * @exception UnsupportedOperationException If it does'nt store name coder
   */
  public PNameCoder getPNameCoder(String fn) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does'nt contain field reference");
  }
  
  /**
   * Get the generated class name for the generic class.
   * @return The generated class name.
   */
  public String getClassName() {
    return JORM_CLASS_NAME;
  }
 
  /**
   * Get the generated class mapping for a field of the generic class.
   * @return The generated class mapping.
   * @exception UnsupportedOperationException If it does'nt store genClass and
   * genClassMapping
   */
  public PClassMapping getGenClassMapping() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }
  
  /**
   * Get a generated class mapping for a field of the generic class.
   * @param fn the name of the field reference.
   * @return The generated class mapping.
   * @exception UnsupportedOperationException If it does'nt store genClass and
   * genClassMapping
   */
  public PClassMapping getGenClassMapping(String fn) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does not contain references to generic class");
  }
  
  /**
   * Checks if the mapper name is conform to the mapper name of the class
   * @param mapperName A String representing the name of the mapper
   */
  public boolean isConform(String mapperName) {
    // Returns false for null or any name other than "rdb.mckoi".
    return MAPPER_NAME.equals(mapperName);
  }

  /**
   * Returns the name of the project
   * @return A String representing the name of the project
   */
  public String getProjectName() {
    // Always returns "facility", because setProjectName ignores its argument.
    return PROJECT_NAME;
  }

  /**
   * Returns the associated meta-information.
   * @return Meta-information of this class.
   */
  public MetaObject getMetaInfo() {
    return moc;
  }

  /**
   * Get the name of the super classes. But if the super classes can be maped
   * indifferently or if their naming scheme depends on the names of other 
   * classes get the name of ever included or generic classes all the
   * super classes. It is only be able to give the names of super classes that
   * have a generated binding. If this class has no super classes then
   * perhaps array[0][] is returned. One string represent the generated 
   * name of a super class and the mapper( or the type of the binding) ie: 
   * jfid dds jndi...
   * @return An array representing all super classes
   */
  public String[][] getSuperClassNames() {
    // Returns the shared static array; it has no elements, so callers cannot change it.
    return SUPER_TYPES;
  }

  /**
   * Sets the binder used to bind objects to this PClassMapping.
   * @param b The binder.
   */
  public void setPBinder(PBinder b) {
    binder = b;
  }

  /**
   * Create a PBinding.
   * @return A PBinding
   * @exception PException If the user or the genertaor has done fail while
   * generating the binding class
   */
  public PBinding createPBinding() throws PException {
    if (logger != null && logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "");
    PBinding binding = new IdClassBinding();
    try {
      // Links the binding to this mapping. Only PExceptionProtocol is caught here; any other
      // PException propagates to the caller.
      binding.init(this);
    } catch (PExceptionProtocol pep) {
    }
    return binding;
  }

  /**
   * Get an iterator on all JORM names for the class mapped.
   * This iterator gives all names going through a calling tree like:
   * <tt>obj.getRef1().getRef2()...</tt> but it gives PName corresponding to
   * <tt>Ref1, Ref2...</tt> in sequencial order.
   * @param conn A connection that can be used to retrieve JORM names.
   * @return The iterator of JORM names.
   * @exception PException If the user or the genertaor has done fail while
   * generating the connection from the iterator
   */
  public Iterator getPNameIterator(Object conn) throws PException {
    // A null connection is rejected before any type check.
    if (conn == null)
      throw new PExceptionProtocol("Impossible to $actionName without connection");
    Connection connection;
    // The checks run in this order, so an object that is itself a JDBC Connection is used
    // directly, even if it also implements a holder interface.
    if (conn instanceof Connection) {
      connection = (Connection) conn;
    } else if (conn instanceof ConnectionHolder) {
      connection = (Connection) ((ConnectionHolder) conn).getCHConnection();
    } else if (conn instanceof org.objectweb.perseus.persistence.api.ConnectionHolder) {
      try {
        // The perseus holder is asked for its write connection. Its PersistenceException is
        // wrapped in a PExceptionProtocol.
        connection = (Connection) ((org.objectweb.perseus.persistence.api.ConnectionHolder) conn).getCHConnectionForWrite();
      } catch (PersistenceException e) {
        throw new PExceptionProtocol(e, "Impossible to ${actionName} with this connection: ");
      }
    } else if (conn instanceof ConnectionWrapper) {
      connection = (Connection) ((ConnectionWrapper) conn).getNonCCIConnection();
    } else {
      // Any other connection type is rejected.
      throw new PExceptionProtocol("Impossible to ${actionName} with this connection type.");
    }
    try {
      // Only the CID column is selected, so the iterator sees class ids and never class names.
      PreparedStatement ps = connection.prepareStatement("SELECT " + "jf_ClassId.CID" + " FROM jf_ClassId");
      // The statement and its result set are handed to the iterator, and neither is closed here.
      // An SQLException from prepareStatement or executeQuery is rethrown as PExceptionIO.
      try {
        return new IdClassResultIterator(ps, ps.executeQuery(), binder);
      } catch (SQLException e) { ps.close(); throw e; }
    } catch (SQLException e) {
      throw new PExceptionIO(e);
    }
  }

  /**
   * Configures the mapping of the reference fields.
   * @param rc A reference configurator.
   * @exception PException If a fatal error occurs during configuration.
   * @exception UnsupportedOperationException When this method is not used for
   * this kind of mapper.
   */
  public void configureRefFields(ReferenceConfigurator rc) throws PException, UnsupportedOperationException {
  }
  
  /**
   * Returns the PType.
   * @return The PType of the bound objects.
   */
  public PType getPType() {
    // Reads the type from the binder, so setPBinder must have been called first.
    return binder.getPType();
  }

  /**
   * Sets the PType of the bound objects.
   * @param pt The PType of the bound objects.
   */
  public void setPType(PType pt) {
    // Writes through to the binder, so a binder must be set; otherwise this throws
    // NullPointerException.
    binder.setPType(pt);
  }
  
  public void setLogger(Logger l) {
    logger = l;
  }

  public void setLoggerFactory(LoggerFactory lf) {
    loggerFactory = lf;
  }

  public Logger getLogger() {
    return logger;
  }

  public LoggerFactory getLoggerFactory() {
    return loggerFactory;
  }
}
