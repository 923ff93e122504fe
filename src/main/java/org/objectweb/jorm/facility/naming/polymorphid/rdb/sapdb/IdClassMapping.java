/*
 * Maps the fixed Jorm class IdClass onto a relational table jf_ClassId, with a BIGINT column CID
 * and a VARCHAR column CN, for the rdb.sapdb mapper in the facility project. init records the
 * mapper and meta-class, creates the class PType and hands it to the binder, then declares the
 * table columns to the mapper's structures manager. The binder is shared state: setPBinder must
 * run before init, getPType or getPNameIterator, since those delegate to it or pass it on.
 * getPNameIterator resolves a JDBC connection from several holder kinds and returns an iterator
 * over every CID in the table, while createPBinding hands out IdClassBinding objects initialised
 * with this mapping.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.sapdb;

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

public class IdClassMapping implements PClassMapping, PClassMappingCtrl, Loggable {

  /** Name of the Mapper this Mapping is conform to */
  protected static final String MAPPER_NAME  = "rdb.sapdb";
  /** Name of the project this Mapping belong to */
  protected static final String PROJECT_NAME = "facility";

  protected static final String className_NAME = "className";
  protected static final String classId_NAME  = "classId";

  /**
   * Empty, so the PType is created with no super types and getSuperClassNames reports none;
   * callers receive this same shared array instance.
   */
  private static final String[][] SUPER_TYPES = {};

  /** Jorm name of the mapped class */
  protected static final String JORM_CLASS_NAME = "org.objectweb.jorm.facility.naming.polymorphid.IdClass";

  /**
   * Set only through setPBinder; getPType, setPType and each name iterator go through it, so it
   * must be non-null before init runs.
   */
  private PBinder binder;

  /**
   * Filled by init from its metaclass argument, cast to a Jorm Class; a meta object of any other
   * kind fails that cast.
   */
  private org.objectweb.jorm.metainfo.api.Class moc;

  private PMapper mapper;
  
  // log
  public Logger        logger;
  public LoggerFactory loggerFactory;

  // =============================================================
  // Constructor
  // =============================================================

  /**
   * Creates a new <code>IdClassMapping</code> instance.
   *
   */
  public IdClassMapping() {
  }

  /**
   * Each name-coder and gen-class setter and getter throws, as this mapping has no reference
   * fields and no generic class; only the field-name coder setter puts the field name into its
   * message.
   */
  public void setPNameCoder(PNameCoder pnc) 
    throws PException, UnsupportedOperationException {
    throw new UnsupportedOperationException
      ("This class is not a gen class");
  }
  public void setPNameCoder(String fn, PNameCoder pnc) 
    throws PException, UnsupportedOperationException {
    throw new UnsupportedOperationException
      ("This class does'nt contain field reference: "+fn);
  }
  public void setGenClassMapping(PClassMapping pcm) 
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException
      ("This class is not a gen class");
  }
  public void setGenClassMapping(String fn, PClassMapping pcm)
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException
      ("This class does not contain references to generic class");
  }
  /**
   * The project name is fixed to facility, so the value passed here is ignored.
   */
  public void setProjectName(String projectname) {
  }

  // =============================================================
  // Creation methods
  // =============================================================

  public void init(PMappingCallback m, MetaObject metaclass) throws PException {
    if ((logger != null) && logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "");

    mapper = m;
    moc = (org.objectweb.jorm.metainfo.api.Class)metaclass;

    // project.class type creation
    PType ptype = mapper.getPTypeSpace()
      .createPType(JORM_CLASS_NAME, SUPER_TYPES);

    // Delegates to binder.setPType, so a binder must already be set or this throws
    // NullPointerException.
    setPType(ptype);

    // relational mapping
    // -> table creation
    RdbPMappingStructuresManager msm = (RdbPMappingStructuresManager)mapper.getPMappingStructuresManager();
    // Both columns go into table jf_ClassId; CID is the BIGINT key column, and the last flag is
    // true for both columns.
    msm.addTableColumn(JORM_CLASS_NAME, "jf_ClassId", "CID", "BIGINT",
		       false, true, true); // PKEY
    msm.addTableColumn(JORM_CLASS_NAME, "jf_ClassId", "CN", "VARCHAR(254)",
		       false, false, true);
    // Called after both columns have been added, so the manager has the full column list when the
    // class is marked defined.
    msm.classDefined(JORM_CLASS_NAME);
  }

  // ==================================================
  // class ClassMapping methods
  // ==================================================

  public PMapper getPMapper() {
    return mapper;
  }

  // ==================================================
  // class PClassMapping methods
  // ==================================================

  public PBinder getPBinder() {
    return binder;
  }

  public PNameCoder getPNameCoder() 
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException
      ("This class is not a gen class");
  }

  public PNameCoder getPNameCoder(String fn) 
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException
      ("This class does'nt contain field reference");
  }

  public String getClassName() {
    return JORM_CLASS_NAME;
  }

  public PClassMapping getGenClassMapping() 
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException
      ("This class is not a gen class");
  }

  public PClassMapping getGenClassMapping(String fn) 
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException
      ("This class does not contain references to generic class");
  }

  public boolean isConform(String mapperName) {
    // Exact, case-sensitive match against rdb.sapdb; a null name yields false.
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

  public void setPBinder(PBinder b) {
    binder = b;
  }

  public PBinding createPBinding() throws PException {
    if ((logger != null) && logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "");

    IdClassBinding idcb = new IdClassBinding();
    // A PExceptionProtocol from init is caught and the binding is returned all the same; any other
    // PException still propagates to the caller.
    try {
      idcb.init(this);
    } catch (PExceptionProtocol pep) { 
    }
    return idcb;
  }

  // ==================================================
  // class PClassMappingCtrl methods
  // ==================================================

  public Iterator getPNameIterator(Object conn) 
    throws PException {

    Connection connection;
    
    // A null connection is rejected before any type test is made.
    if (conn == null)
      throw new PExceptionProtocol("Impossible to $actionName without connection");
    
    // Each accepted type unwraps to a java.sql.Connection: a raw Connection as is, a Jorm
    // ConnectionHolder via getCHConnection, a Perseus holder via its write connection, whose
    // PersistenceException becomes a PExceptionProtocol, and a ConnectionWrapper via its non-CCI
    // connection; any other type is refused.
    if (conn instanceof Connection) 
      connection = (Connection)conn;
    else if (conn instanceof ConnectionHolder)
      connection = (Connection) ((ConnectionHolder)conn).getCHConnection();
    else if (conn instanceof org.objectweb.perseus.persistence.api.ConnectionHolder)
      try {
	connection = (Connection)((org.objectweb.perseus.persistence.api.ConnectionHolder)conn).getCHConnectionForWrite();
      } catch (PersistenceException e) { throw new PExceptionProtocol(e, "Impossible to ${actionName} with this connection: "); }
    else if (conn instanceof ConnectionWrapper) 
      connection = (Connection) ((ConnectionWrapper)conn).getNonCCIConnection();
    else 
      throw new PExceptionProtocol("Impossible to ${actionName} with this connection type.");
    
    try {
      // Selects only the CID column, with no filter or ordering, so the iterator sees one key per
      // row of jf_ClassId.
      PreparedStatement ps = connection
	.prepareStatement("SELECT jf_ClassId.CID FROM jf_ClassId");
      try {
        // On success the statement and result set pass to the iterator together with the binder
        // and are not closed here; if executeQuery fails, the statement is closed before
        // rethrowing, and either SQLException ends up wrapped in a PExceptionIO.
        return new IdClassResultIterator(ps, ps.executeQuery(), binder);
      } catch (SQLException e) { ps.close(); throw e; }
    } catch (SQLException e) { throw new PExceptionIO(e); }
  }

  /**
   * There are no reference fields, so there is nothing to configure here.
   */
  public void configureRefFields(PClassMapping.ReferenceConfigurator rc)
    throws PException, UnsupportedOperationException {
  }

  public PType getPType() {
    // Reads the type from the binder rather than from this object, so it fails with
    // NullPointerException if no binder is set.
    return binder.getPType();
  }

  public void setPType(PType pt) {
    binder.setPType(pt);
  }

  // ==================================================
  // class Loggable methods
  // ==================================================

  public void setLogger(Logger l) {
    this.logger = l;
  }
  public void setLoggerFactory(LoggerFactory lf) {
    this.loggerFactory = lf;
  }
  public Logger getLogger() {
    return this.logger;
  }
  public LoggerFactory getLoggerFactory() {
    return this.loggerFactory;
  }

}
