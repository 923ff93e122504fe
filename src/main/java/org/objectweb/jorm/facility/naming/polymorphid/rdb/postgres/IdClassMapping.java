/*
 * Maps the class-identifier table of the polymorphic naming facility onto PostgreSQL. init
 * registers a PType for the IdClass name and declares two columns of table jf_ClassId with the
 * mapper's structures manager: CID as INT8 and CN as VARCHAR(254). createPBinding hands out
 * IdClassBinding objects initialised with this mapping, and getPNameIterator lists every stored
 * CID through an IdClassResultIterator. The PType is held by the binder, not by this object, so
 * setPBinder must be called before init, getPType or setPType. All name-coder and generic-class
 * accessors throw UnsupportedOperationException.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.postgres;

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
  /** PostgreSQL database specific mapping */
  protected static final String MAPPER_NAME = "rdb.postgres";
  /** The name of the treated project  */
  protected final static String PROJECT_NAME = "facility";
  /** The column name for the class name */
  final static protected String className_NAME = "className";
  /** The column name for the class id */
  final static protected String classId_NAME = "classId";
  
  /** No super class */
  final static private String[][] SUPER_TYPES = new String[0][];
  /** The IDClass class name */
  final static protected String JORM_CLASS_NAME = "org.objectweb.jorm.facility.naming.polymorphid.IdClass";
  
  /** The binder of this mapping */
  private PBinder binder;
  /** The metainfo of this mapping */
  private org.objectweb.jorm.metainfo.api.Class moc;
  /** The PMapper of this mapping */
  private PMapper mapper;

  /** The logger of this object. */
  public Logger logger = null;
  /** The LoggerFactory of this object. */
  public LoggerFactory loggerFactory = null;
  
  /**
   * Both name-coder setters and both generic-class setters reject every call, so callers that
   * configure reference fields must not target this mapping.
   */
  public void setPNameCoder(PNameCoder pnc)
    throws PException, UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }
  
  public void setPNameCoder(String fn, PNameCoder pnc)
    throws PException, UnsupportedOperationException {
    throw new UnsupportedOperationException(
      "This class does'nt contain field reference: " + fn);
  }

  public void setGenClassMapping(PClassMapping pcm)
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }
  
  public void setGenClassMapping(String fn, PClassMapping pcm)
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException(
      "This class does not contain references to generic class");
  }
  
  /**
   * The argument is ignored; getProjectName keeps returning "facility".
   */
  public void setProjectName(String projectname) {
  }
  
  public void init(PMappingCallback m, MetaObject metaclass)
    throws PException {
    // Logging is guarded so a mapping with no logger set still initialises.
    if (logger != null && logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "");
    mapper = m;
    // A MetaObject that is not a metainfo Class fails here with a ClassCastException.
    moc = (org.objectweb.jorm.metainfo.api.Class) metaclass;
    
    // Set the PType for the class
    PType ptype =
      mapper.getPTypeSpace().createPType(JORM_CLASS_NAME, SUPER_TYPES);
    // Delegates to the binder, so a null binder makes init fail at this step, before any column is
    // declared.
    setPType(ptype);
    
    // Declare the table columns of the class
    RdbPMappingStructuresManager msm =
      (RdbPMappingStructuresManager) mapper.getPMappingStructuresManager();
    
    // columns
    msm.addTableColumn(JORM_CLASS_NAME,
      "jf_ClassId", "CID",
      "INT8", false, true, true);
    // Same table and column flags as CID except the second boolean, which is false here and true
    // for CID.
    msm.addTableColumn(JORM_CLASS_NAME,
      "jf_ClassId", "CN",
      "VARCHAR(254)", false, false, true);
    // Called only after both columns are added to the structures manager.
    msm.classDefined(JORM_CLASS_NAME);
  }

  public PMapper getPMapper() {
    return mapper;
  }

  public PBinder getPBinder() {
    return binder;
  }

  public PNameCoder getPNameCoder()
    throws UnsupportedOperationException {
      throw new UnsupportedOperationException("This class is not a gen class");
    }
  
  public PNameCoder getPNameCoder(String fn)
    throws UnsupportedOperationException {
      throw new UnsupportedOperationException(
    		  "This class does'nt contain field reference");
    }
  
  public String getClassName() {
    return JORM_CLASS_NAME;
  }

  public PClassMapping getGenClassMapping()
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }
  
  public PClassMapping getGenClassMapping(String fn)
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException(
      "This class does not contain references to generic class");
  }

  /**
   * True only for exactly "rdb.postgres"; a null or differently cased name gives false.
   */
  public boolean isConform(String mapperName) {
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
    if (logger != null && logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "");
    // A PExceptionProtocol thrown by binding.init is discarded, and the binding is returned
    // whether or not init succeeded.
    PBinding binding = new IdClassBinding();
    try {
      binding.init(this);
    } catch (PExceptionProtocol pep) {}
    return binding;
  }
  
  public Iterator getPNameIterator(Object conn) throws PException {
    // A null connection is rejected before any type test, with a PExceptionProtocol.
    if (conn == null) {
      throw new PExceptionProtocol(
    	"Impossible to $actionName without connection");
    }
    Connection connection;
    // Resolution order: a JDBC Connection is used as is, then a jorm ConnectionHolder, then a
    // perseus ConnectionHolder (its write connection), then a ConnectionWrapper (its non-CCI
    // connection); any other type raises PExceptionProtocol.
    if (conn instanceof Connection)
      connection = (Connection) conn;
    else if (conn instanceof ConnectionHolder)
      connection = (Connection) ((ConnectionHolder) conn).getCHConnection();
    else if (conn instanceof org.objectweb.perseus.persistence.api.ConnectionHolder) {
      try {
        connection = (Connection) ((org.objectweb.perseus.persistence.api.ConnectionHolder) conn)
            .getCHConnectionForWrite();
      }
      catch (PersistenceException e) {
        // The PersistenceException is kept as the cause of the protocol exception.
        throw new PExceptionProtocol(e,
            "Impossible to ${actionName} with this connection: ");
      }
    }
    else if (conn instanceof ConnectionWrapper)
      connection = (Connection) ((ConnectionWrapper) conn).getNonCCIConnection();
    else
      throw new PExceptionProtocol(
        "Impossible to ${actionName} with this connection type.");
    try {
      // prepare the statement to execute
      PreparedStatement ps =
        connection.prepareStatement("SELECT jf_ClassId.CID FROM jf_ClassId");
      try {
        // On success the statement and result set pass to the iterator, which then owns them; the
        // statement is closed here only if executeQuery fails, and the error is rethrown.
        return new IdClassResultIterator(ps, ps.executeQuery(), binder);
      } catch (SQLException e) { ps.close(); throw e; }
    } catch (SQLException e) {
      // Failures from prepareStatement or executeQuery reach the caller as a PExceptionIO wrapping
      // the SQLException.
      throw new PExceptionIO(e);
    }
  }

  /**
   * No reference fields exist, so nothing is configured and no exception is raised.
   */
  public void configureRefFields(ReferenceConfigurator rc)
    throws PException, UnsupportedOperationException {
  }

  /**
   * Reads through the binder and throws NullPointerException if setPBinder was never called.
   */
  public PType getPType() {
    return binder.getPType();
  }
  
  public void setPType(PType pt) {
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
