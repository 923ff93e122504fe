/*
 * Maps a persistent class-id type for the SAP DB relational mapper. init registers its PType,
 * which is stored in the binder, and declares a table jf_ClassId with columns CID and CN to the
 * mapping structures manager. getPNameIterator turns any of several connection kinds into a JDBC
 * connection, selects every CN value, and hands the statement, result set and binder to
 * ClassIdResultIterator. The name-coder and generic-class accessors throw
 * UnsupportedOperationException because the class has no reference fields. setPBinder must be
 * called before init, since init stores the PType through the binder.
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
import org.objectweb.jorm.metainfo.api.Class;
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

public class ClassIdMapping
    implements PClassMapping, PClassMappingCtrl, Loggable {

  /**
   * isConform accepts only this exact mapper name; any other string, including null, gives false.
   */
  protected static final String MAPPER_NAME = "rdb.sapdb";
  protected static final String PROJECT_NAME = "facility";

  protected static final String classId_NAME = "classId";
  protected static final String className_NAME = "className";

  /**
   * Empty because the class has no super types; the same array is passed to createPType and
   * returned by getSuperClassNames.
   */
  private static final String[][] SUPER_TYPES = new String[][] {};

  // ------------------------------------------
  // Class
  // ------------------------------------------
  protected static final String JORM_CLASS_NAME =
    "org.objectweb.jorm.facility.naming.polymorphid.ClassId";

  /**
   * Holds the PType as well as binding names, and getPType and setPType dereference it, so it must
   * be set before init or either accessor runs.
   */
  private PBinder binder;
  private Class moc;
  private PMapper mapper;

  // ------------------------------------------
  // Errors
  // ------------------------------------------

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

  /**
   * The project name is fixed by PROJECT_NAME, so the given value is dropped.
   */
  public void setProjectName(String projectname) {}

  // ------------------------------------
  // From PClassMapping
  // ------------------------------------

  public void init(PMappingCallback m, MetaObject metaclass) throws PException {
    // The logger is null until setLogger is called, hence the null check before every debug log.
    if (logger != null && logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "");

    mapper = m;
    // The cast works only for a Class meta-object; any other MetaObject makes init fail with
    // ClassCastException.
    moc = (Class) metaclass;
    PType ptype = mapper.getPTypeSpace().createPType(JORM_CLASS_NAME, SUPER_TYPES);
    // The PType goes through the binder, which is why the binder must already be set at this
    // point.
    setPType(ptype);

    RdbPMappingStructuresManager msm = (RdbPMappingStructuresManager) mapper.getPMappingStructuresManager();

    // Both columns go into the same table jf_ClassId: CID holds the numeric id as BIGINT and CN
    // the class name up to 254 characters. The two calls differ only in the sixth flag.
    msm.addTableColumn(JORM_CLASS_NAME, "jf_ClassId", "CID", "BIGINT", false, false, true);
    msm.addTableColumn(JORM_CLASS_NAME, "jf_ClassId", "CN", "VARCHAR(254)", false, true, true);

    // Marks the class as defined once both of its columns have been added.
    msm.classDefined(JORM_CLASS_NAME);
  }

  public PMapper getPMapper() {
    return mapper;
  }

  public PBinder getPBinder() {
    return binder;
  }

  public PNameCoder getPNameCoder() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public PNameCoder getPNameCoder(String fn)
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does'nt contain field reference");
  }


  public String getClassName() {
    return JORM_CLASS_NAME;
  }

  public PClassMapping getGenClassMapping() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }


  public PClassMapping getGenClassMapping(String fn) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does not contain references to generic class");
  }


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

    // The binding is initialised against this mapping before it is returned; a PExceptionProtocol
    // from init is caught and the binding is still returned.
    PBinding binding = new ClassIdBinding();
    try {
      binding.init(this);
    } catch (PExceptionProtocol pep) {
    }
    return binding;
  }

  public Iterator getPNameIterator(Object conn) throws PException {
    Connection connection = null;

    // A null connection is rejected before any type test.
    if (conn == null)
      throw new PExceptionProtocol("Impossible to $actionName without connection");

    // Connection kinds are tried in order: raw JDBC, a JORM ConnectionHolder, a Perseus holder
    // (asking for its write connection), then a transaction ConnectionWrapper. The object each one
    // yields is cast to java.sql.Connection, so any other type fails with ClassCastException.
    if (conn instanceof java.sql.Connection)
      connection = (java.sql.Connection) conn;
    else if (conn instanceof ConnectionHolder)
      connection = (java.sql.Connection) ((ConnectionHolder) conn).getCHConnection();
    else if (conn instanceof org.objectweb.perseus.persistence.api.ConnectionHolder) {
      try {
        connection = (java.sql.Connection) ((org.objectweb.perseus.persistence.api.ConnectionHolder) conn).getCHConnectionForWrite();
      } catch (PersistenceException e) {
        throw new PExceptionProtocol(e, "Impossible to ${actionName} with this connection: ");
      }
    } else if (conn instanceof ConnectionWrapper)
      connection = (java.sql.Connection) ((ConnectionWrapper) conn).getNonCCIConnection();
    else
      throw new PExceptionProtocol("Impossible to ${actionName} with this connection type.");

    try {
      // Reads the CN column of every row, with no filter or ordering.
      PreparedStatement ps =
        connection.prepareStatement("SELECT jf_ClassId.CN FROM jf_ClassId");
      // If executeQuery fails, the statement is closed here before the exception is rethrown, and
      // the outer handler wraps it into PExceptionIO.
      try {
        // On success the statement and result set stay open and are passed to the iterator
        // together with the binder.
        return new ClassIdResultIterator(ps, ps.executeQuery(), binder, false);
      } catch (SQLException e) { ps.close(); throw e; }
    } catch (SQLException e) {
      throw new PExceptionIO(e);
    }
  }

  /**
   * There are no reference fields, so there is nothing to configure.
   */
  public void configureRefFields(ReferenceConfigurator rc)
    throws PException, UnsupportedOperationException {}

  // -----------------------------------------------------------------
  // PType access, delegated to the binder
  // -----------------------------------------------------------------

  public PType getPType() {
    // The PType is kept by the binder, not by this mapping, so this fails if no binder has been
    // set.
    return binder.getPType();
  }

  public void setPType(PType pt) {
    binder.setPType(pt);
  }

  // -----------------------------------------------------------------
  // Implementation of the Loggable interface
  // -----------------------------------------------------------------

  public Logger logger;
  /**
   * Both logging fields are public and may be null; the logging calls in this class test logger
   * for null first.
   */
  public LoggerFactory loggerFactory;

  public void setLogger(Logger l) {
    this.logger = l;
  }

  public void setLoggerFactory(LoggerFactory lf) {
    this.loggerFactory = lf;
  }

  public Logger getLogger() {
    return logger;
  }

  public LoggerFactory getLoggerFactory() {
    return loggerFactory;
  }
}
