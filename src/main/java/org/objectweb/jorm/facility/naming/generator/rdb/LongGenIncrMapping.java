/*
 * Maps the LongGenIncr generator class onto the relational table jf_LongGen for the "rdb" mapper,
 * registering its Name and Id columns when init runs. Type information lives in the PBinder: the
 * PType built in init is stored through setPType on the binder, so setPBinder has to be called
 * before init. Bindings are LongGenIncrBinding instances initialised with this mapping.
 * getPNameIterator lists stored names by querying the Name column over a connection taken from one
 * of several holder types. Name-coder and generic-class configuration is refused with
 * UnsupportedOperationException.
 */
package org.objectweb.jorm.facility.naming.generator.rdb;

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
import org.objectweb.jorm.facility.naming.generator.LongGenIncrMgr;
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

public class LongGenIncrMapping extends LongGenIncrMgr implements PClassMapping, PClassMappingCtrl, Loggable {

  // Name constants

  protected static final String MAPPER_NAME = "rdb";
  protected static final String PROJECT_NAME = "facility";

  protected static final String nextId_NAME = "nextId";
  protected static final String name_NAME = "name";

  // Supertypes constant

  private final static String[][] SUPER_TYPES = new String[][] {};

  /**
   * Fully qualified name used as the PType name and as the class key for the table columns and for
   * classDefined.
   */
  protected static final String JORM_CLASS_NAME = "org.objectweb.jorm.facility.naming.generator.LongGenIncr";

  // Private fields

  private PBinder binder;

  /**
   * Set in init by casting the given MetaObject, so a metaclass of another kind fails there with
   * ClassCastException.
   */
  private org.objectweb.jorm.metainfo.api.Class moc;

  private PMapper mapper;

  /**
   * Public and possibly null; init and createPBinding log only when it is set and DEBUG is
   * enabled.
   */
  public Logger logger;

  public LoggerFactory loggerFactory;

  // Abstract methods

  public void setPNameCoder(PNameCoder pnc) throws PException,
      UnsupportedOperationException  {
    // Each name-coder and gen-class setter and getter throws UnsupportedOperationException, so
    // callers must not configure such references on this mapping.
    throw new UnsupportedOperationException("This class is not a gen class"); };

  public void setPNameCoder(String fn, PNameCoder pnc) throws PException,
      UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does'nt contain field reference: " + fn); };

  public void setGenClassMapping(PClassMapping pcm) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class"); };

  public void setGenClassMapping(String fn, PClassMapping pcm) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does not contain references to generic class"); };

  public void setProjectName(String projectname) {};

  // Implemented methods

  public void init(PMappingCallback m, MetaObject metaclass)
    throws PException { if ((logger != null) && logger.isLoggable(BasicLevel.DEBUG)) { logger.log(BasicLevel.DEBUG, ""); };
    this.mapper = m;
    this.moc = (org.objectweb.jorm.metainfo.api.Class) metaclass;
    // Create ptype
    PType ptype = mapper.getPTypeSpace().createPType(JORM_CLASS_NAME, SUPER_TYPES);
    // setPType delegates to the binder, so a missing binder makes this throw NullPointerException;
    // setPBinder must come first.
    setPType(ptype);
    // Table mapping
    RdbPMappingStructuresManager msm = (RdbPMappingStructuresManager)mapper.getPMappingStructuresManager();
    // Name column of jf_LongGen, declared as VARCHAR(252); the three flags are passed on to
    // RdbPMappingStructuresManager as they stand.
    msm.addTableColumn(JORM_CLASS_NAME, "jf_LongGen", "Name",
        "VARCHAR(252)", false, true, true);
    // Id column of the same table, declared as BIGINT.
    msm.addTableColumn(JORM_CLASS_NAME, "jf_LongGen", "Id",
        "BIGINT", false, false, true);
    // Comes after both addTableColumn calls, so the manager is told the class is defined only once
    // its columns are registered.
    msm.classDefined(JORM_CLASS_NAME);
   };

  // Getter methods

  public PMapper getPMapper() { return mapper; };

  public PBinder getPBinder() { return binder; };

  public PNameCoder getPNameCoder() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class"); };

  public PNameCoder getPNameCoder(String fn) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does'nt contain field reference"); };

  public String getClassName() { return JORM_CLASS_NAME; };

  public PClassMapping getGenClassMapping() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class"); };

  public PClassMapping getGenClassMapping(String fn) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does not contain references to generic class"); };

  /**
   * Only the exact string "rdb" matches; a null argument gives false because equals is called on
   * the constant.
   */
  public boolean isConform(String mapperName) { return MAPPER_NAME.equals(mapperName); };

  public String getProjectName() { return PROJECT_NAME; };

  public MetaObject getMetaInfo() { return moc; };

  /**
   * The same empty array instance is returned here and passed to createPType in init.
   */
  public String[][] getSuperClassNames() { return SUPER_TYPES; };

  // Public methods

  public void setPBinder(PBinder b) { binder = b; };

  public PBinding createPBinding() throws PException { if ((logger != null) && logger.isLoggable(BasicLevel.DEBUG)) { logger.log(BasicLevel.DEBUG, ""); };
    PBinding binding =  new LongGenIncrBinding() ;
    // A PExceptionProtocol from init is ignored, so the binding is returned anyway; any other
    // PException reaches the caller.
    try { binding.init(this); } catch (PExceptionProtocol pep) { };
    return binding; };

  /**
   * conn may be a JDBC Connection or one of three holder types, each unwrapped to a Connection;
   * null or any other type raises PExceptionProtocol.
   */
  public Iterator getPNameIterator(Object conn) throws PException {
    Connection connection;
    if (conn == null) {
      throw new PExceptionProtocol("Impossible to $actionName without connection");
    } else if (conn instanceof Connection) {
      connection = (Connection)conn;
    } else if (conn instanceof ConnectionHolder) {
      connection = (Connection)((ConnectionHolder)conn).getCHConnection();
    } else if (conn instanceof org.objectweb.perseus.persistence.api.ConnectionHolder) {
      // The Perseus holder is asked for its write connection, and its PersistenceException is
      // rewrapped as PExceptionProtocol.
      try {
        connection = 
          (Connection)((org.objectweb.perseus.persistence.api.ConnectionHolder)conn).getCHConnectionForWrite();
      } catch (PersistenceException pe) { throw new PExceptionProtocol(pe, "Impossible to ${actionName} with this connection: "); };
    } else if (conn instanceof ConnectionWrapper) {
      connection = (Connection)((ConnectionWrapper)conn).getNonCCIConnection();
    } else {
      throw new PExceptionProtocol("Impossible to ${actionName} with this connection type."); };
    // Selects every Name in jf_LongGen; the iterator receives the statement, its result set and
    // the binder, so the statement stays open after this method returns.
    try { PreparedStatement ps = connection.prepareStatement("SELECT jf_LongGen.Name FROM jf_LongGen");
      // If executeQuery fails the statement is closed before rethrowing, and the outer catch turns
      // any SQLException into PExceptionIO.
      try { return new LongGenIncrResultIterator(ps, ps.executeQuery(), binder); }
      catch (SQLException e) { ps.close(); throw e; } }
    catch (SQLException sqle) { throw new PExceptionIO(sqle); } };

  // Public Abstract Methods

  public void configureRefFields(PClassMapping.ReferenceConfigurator rc) throws PException,
      UnsupportedOperationException {}

  // Public PTypeResolver methods

  public PType getPType() { return binder.getPType(); };

  /**
   * No PType is kept in this class; both getPType and setPType need a binder to be set.
   */
  public void setPType(PType pt) { binder.setPType(pt); };

  // Loggable interface

  public void setLogger(Logger l) { logger = l; };

  public void setLoggerFactory(LoggerFactory lf) { loggerFactory = lf; };

  public Logger getLogger() { return logger; };

  public LoggerFactory getLoggerFactory() { return loggerFactory; };

}
