package org.objectweb.jorm.facility.naming.generator.rdb.oracle8;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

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
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.objectweb.util.monolog.api.LoggerFactory;

/**
 * Mapping of org.objectweb.jorm.facility.naming.generator.LongGenIncr to the rdb.oracle8 mapper.
 */
public class LongGenIncrMapping extends LongGenIncrMgr
    implements PClassMapping, PClassMappingCtrl, Loggable {

  // Manually written constants begin: DO NOT EDIT THIS SECTION
  static final protected String MAPPER_NAME = "rdb.oracle8";
  static final protected String PROJECT_NAME = "facility";
  final static protected String nextId_NAME = "nextId";
  final static protected String name_NAME = "name";
  static final private String[][] SUPER_TYPES = new String[][] { };
  static final protected String JORM_CLASS_NAME =
    "org.objectweb.jorm.facility.naming.generator.LongGenIncr";
  // Manually written constants end.

  private PBinder binder;
  /**
   * Meta-information on the class this mapping is about.
   */
  private org.objectweb.jorm.metainfo.api.Class moc;
  /**
   * Mapper which manages this mapping.
   */
  private PMapper mapper;

  // Loggable interface implementation : BEGIN

  public Logger logger = null;
  public LoggerFactory loggerFactory = null;

  // Loggable interface implementation : END

  /* ************************************************************************
   * API
   * ************************************************************************
   */


  /* 
   * org.objectweb.jorm.api.PClassMappingCtrl API (name coders and generic class mappings)
   */
  // Manually written code begins : DO NOT EDIT THIS SECTION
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
    throw new UnsupportedOperationException("This class does not contain references to generic class");
  }

  // Manually written code ends.

  /* 
   * org.objectweb.jorm.api.PClassMapping API
   */
  // Manually written code begins : DO NOT EDIT THIS SECTION
  public void setProjectName(String projectname) {
  }

  public void init(PMappingCallback m, MetaObject metaclass) throws PException {
    if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "");
    }
    this.mapper = m;
    this.moc = (org.objectweb.jorm.metainfo.api.Class) metaclass;
    PType ptype = mapper.getPTypeSpace().createPType(JORM_CLASS_NAME, SUPER_TYPES);
    // Start specific code
    setPType(ptype);
    RdbPMappingStructuresManager msm = 
        (RdbPMappingStructuresManager) mapper.getPMappingStructuresManager();
    // The generator name column
    msm.addTableColumn(
        JORM_CLASS_NAME, 
        "jf_LongGen",
        "Name", 
        "VARCHAR(252)", 
        false, 
        true,
        true
      );
    // The current id value column
    msm.addTableColumn(
        JORM_CLASS_NAME, "jf_LongGen", "Id", "NUMBER", false, false, true
    );
    msm.classDefined(JORM_CLASS_NAME);
  }

  public PMapper getPMapper() {
    return this.mapper;
  }

  public PBinder getPBinder() {
    return this.binder;
  }

  public PNameCoder getPNameCoder()
      throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public PNameCoder getPNameCoder(String fn)
      throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does'nt contain field reference");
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
    throw new UnsupportedOperationException("This class does not contain references to generic class");
  }

  public boolean isConform(String mapperName) {
    return MAPPER_NAME.equals(mapperName);
  }

  public String getProjectName() {
    return PROJECT_NAME;
  }

  public MetaObject getMetaInfo() {
    return this.moc;
  }

  public String[][] getSuperClassNames() {
    return SUPER_TYPES;
  }

  // Manually written code ends.

  /*
   * org.objectweb.jorm.api.PClassMappingCtrl API
   */
  // Manually written code begins : DO NOT EDIT THIS SECTION
  public void setPBinder(PBinder b) {
    this.binder = b;
  }

  public PBinding createPBinding() throws PException {
    if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "");
    }

    PBinding binding = new LongGenIncrBinding();
    try {
      binding.init(this);
    } catch (PExceptionProtocol pep) {
      //Code that never happens
    }
    return binding;
  }

  public Iterator getPNameIterator(Object conn) throws PException {
    if (conn == null) {
      throw new PExceptionProtocol("Impossible to $actionName without connection");
    }
    Connection connection;
    if (conn instanceof Connection) {
      connection = (Connection) conn;
    } else if (conn instanceof org.objectweb.jorm.api.ConnectionHolder) {
      connection = (Connection) ((org.objectweb.jorm.api.ConnectionHolder) conn).getCHConnection();
    } else if (conn instanceof org.objectweb.perseus.persistence.api.ConnectionHolder) {
      try {
        connection = (Connection) (((org.objectweb.perseus.persistence.api.ConnectionHolder) conn)
            .getCHConnectionForWrite());
      } catch (org.objectweb.perseus.persistence.api.PersistenceException e) {
        throw new PExceptionProtocol(e, "Impossible to ${actionName} with this connection: ");
      }
    } else if (conn instanceof org.objectweb.transaction.api.ConnectionWrapper) {
      connection = (Connection) ((org.objectweb.transaction.api.ConnectionWrapper) conn).getNonCCIConnection();
    } else {
      throw new PExceptionProtocol("Impossible to ${actionName} with this connection type.");
    }
    try {
      PreparedStatement ps = connection.prepareStatement(
          "SELECT jf_LongGen.Name FROM jf_LongGen"
      );
      try {
        return new LongGenIncrResultIterator(ps, ps.executeQuery(), binder);
      } catch (SQLException e) { ps.close(); throw e; }
    } catch (SQLException e) {
      throw new PExceptionIO(e);
    }
  }

  public void configureRefFields(ReferenceConfigurator rc)
      throws PException, UnsupportedOperationException {
  }

  // Manually written code ends.

  /*
   * PType access and org.objectweb.jorm.util.api.Loggable API
   */
  // Manually written code begins : DO NOT EDIT THIS SECTION
  public PType getPType() {
    return binder.getPType();
  }

  public void setPType(PType pt) {
    binder.setPType(pt);
  }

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
  // Manually written code ends.

}
