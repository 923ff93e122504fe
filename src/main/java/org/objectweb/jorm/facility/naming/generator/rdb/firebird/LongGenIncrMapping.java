/*
 * Maps the long-increment name generator onto a relational table for the "rdb.firebird" mapper.
 * init registers the class's PType and declares table jf_LongGen with a Name column and a numeric
 * Id column, then marks the class defined. The PType is kept inside the PBinder, so setPBinder
 * must run before init, getPType or setPType, or those calls dereference a null binder.
 * createPBinding hands out bindings tied to this mapping, and getPNameIterator reads every Name
 * from the table, optionally chaining iterators of sub-class mappings. Calls about generic
 * classes, name coders and reference fields are refused with UnsupportedOperationException.
 */
package org.objectweb.jorm.facility.naming.generator.rdb.firebird;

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

public class LongGenIncrMapping extends LongGenIncrMgr 
  implements PClassMapping, PClassMappingCtrl, Loggable {

  protected static final String MAPPER_NAME = "rdb.firebird";

  protected static final String PROJECT_NAME = "facility";

  /* ----------------------------------------------------------
   * Mapping consts
   * ---------------------------------------------------------- */

  protected static final String           nextId_NAME = "nextId";
  protected static final String           name_NAME = "name";

  /**
   * Super type names of this class (none).
   */
  private static final String[][]         SUPER_TYPES = { };

  /** JORM name of the class. */
  protected static final String JORM_CLASS_NAME = "org.objectweb.jorm.facility.naming.generator.LongGenIncr";


  /* ----------------------------------------------------------
   * Own fields
   * ---------------------------------------------------------- */

  private PBinder binder;
  private org.objectweb.jorm.metainfo.api.Class moc;
  private PMapper mapper;

  /**
   * Cache of the mappings of this class's sub types, filled lazily by getPNameIterator and rebuilt
   * whenever the number of sub types no longer matches its length.
   */
  private PClassMapping[] subPCMs = null;

  /* ----------------------------------------------------------
   * PClassMappingCtrl methodes
   * ---------------------------------------------------------- */

  public void setPNameCoder(PNameCoder pnc) throws PException, UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public void setPNameCoder(String fn, PNameCoder pnc) throws PException, UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does'nt contain field reference: " + fn);
  }

  public void setGenClassMapping(PClassMapping pcm) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public void setGenClassMapping(String fn, PClassMapping pcm) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does not contain references to generic class");
  }

  public void setProjectName(String projectname) {}

  /**
   * Must run after setPBinder, because setPType stores the created type in the binder.
   */
  public void init(PMappingCallback m,
                   MetaObject metaclass) throws PException {
    if ((logger != null) && (logger.isLoggable(BasicLevel.DEBUG)))
      logger.log(BasicLevel.DEBUG, "");
    mapper = m;
    moc = (org.objectweb.jorm.metainfo.api.Class) metaclass;
    // Create the PType for this class
    PType ptype = mapper.getPTypeSpace().createPType(JORM_CLASS_NAME, SUPER_TYPES);
    setPType(ptype);
    // Create database table for itself
    RdbPMappingStructuresManager msm = (RdbPMappingStructuresManager) mapper.getPMappingStructuresManager();
    // Both columns are registered under JORM_CLASS_NAME, so the structures manager ties table
    // jf_LongGen to this class; Name holds the generator name and Id the NUMERIC(18) counter.
    msm.addTableColumn(JORM_CLASS_NAME, "jf_LongGen", "Name", "VARCHAR(252) NOT NULL", false, true, true);
    msm.addTableColumn(JORM_CLASS_NAME, "jf_LongGen", "Id", "NUMERIC(18)", false, false, true);

    // Called only once both columns of the table have been declared.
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

  public PNameCoder getPNameCoder(String fn) throws UnsupportedOperationException {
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

  /**
   * Check if the extent is conform to the specified mapper
   */
  public boolean isConform(String mapperName) {
    // Only the exact string "rdb.firebird" matches; a null name gives false, because String.equals
    // returns false for null.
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
    if ((logger != null) && (logger.isLoggable(BasicLevel.DEBUG)))
      logger.log(BasicLevel.DEBUG, "");
    // Each call yields a new binding, initialised with this mapping so it can reach the mapper and
    // binder.
    PBinding binding = new LongGenIncrBinding();
    binding.init(this);
    return binding;
  }

  /**
   * Shorthand that returns only this class's own names, without sub types and without prefetching.
   */
  public Iterator getPNameIterator(Object conn) throws PException {
    return getPNameIterator(conn, false, false);
  }

  public PNameIterator getPNameIterator(Object conn, boolean withSubType, boolean prefetching)
    throws PException {
    PNameIterator it = null;
    // Turns the opaque connection object into a java.sql.Connection.
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    try {
      PreparedStatement ps = connection
        .prepareStatement("SELECT " + "jf_LongGen.Name" + " FROM " + "jf_LongGen");
      try {
        // The iterator constructor already calls next() on the result set, so a failure there or
        // in executeQuery closes the statement before rethrowing; on success the iterator owns ps
        // and closes it when the rows run out or it is closed.
        it = new LongGenIncrResultIterator(ps, ps.executeQuery(), binder, prefetching);
      } catch (SQLException e) { ps.close(); throw e; }
    } catch (SQLException e) {
      // Any SQL failure in preparing or running the query is reported as a PExceptionIO.
      throw new PExceptionIO(
                             e, "SQL problem while computing the PName Iterator: class <" + "LongGenIncr" + ">.");
    }
    // Without sub types the plain result iterator is the whole answer and the PType is not
    // consulted.
    if (!withSubType)
      return it;

    PType ptype = getPType();
    if (ptype == null)
      throw new PException("No Ptype defined for the PClassMapping of the class"
                           + JORM_CLASS_NAME);
    PType[] subTypes = ptype.getSubTypes();
    // If no subType
    if (subTypes == null || subTypes.length == 0)
      return it;

    // If there is sub classes
    if (subPCMs == null || subPCMs.length != subTypes.length) {
      // Each sub type's mapping is found through the mapper by its JORM name, in the same order as
      // getSubTypes.
      PMapper mapper = getPMapper();
      subPCMs = new PClassMapping[subTypes.length];
      for (int i = 0; i < subTypes.length; i++) {
        subPCMs[i] = mapper.lookup(subTypes[i].getJormName());
      }
    }
    // When the table has no rows, hasNext has already closed the result iterator, so it is left
    // out and only the sub-class mappings are iterated; otherwise its names come first in the
    // combined iterator.
    return (it.hasNext())?
      new MultiplePNameIterator(subPCMs, it, conn, prefetching) :
      new MultiplePNameIterator(subPCMs, conn, prefetching);
  }

  /**
   * Nothing to configure, so the configurator is ignored.
   */
  public void configureRefFields(ReferenceConfigurator rc) throws PException, UnsupportedOperationException {
    // No configurable reference fields
  }

  /**
   * The PType lives in the binder; with no binder set this throws NullPointerException.
   */
  public PType getPType() {
    return binder.getPType();
  }

  public void setPType(PType pt) {
    binder.setPType(pt);
  }

  /* ----------------------------------------------------------
   * Loggable interface
   * ---------------------------------------------------------- */

  /**
   * The Logger object used for internal log messages.
   */
  public Logger logger;
  /**
   * Both fields are public and may be null; the logging in init and createPBinding checks logger
   * for null first.
   */
  public LoggerFactory loggerFactory;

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
