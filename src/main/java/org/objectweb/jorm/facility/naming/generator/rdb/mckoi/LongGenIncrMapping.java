/*
 * Describes the LongGenIncr class to the mapper for the jf_LongGen table. init registers its PType
 * and the Name and Id columns, createPBinding builds reset LongGenIncrBinding objects, and
 * getPNameIterator lists stored names. The PType is stored in the PBinder, so setPBinder must run
 * before init, getPType or setPType. Generic class mappings and name coders are not supported, and
 * their getters and setters throw UnsupportedOperationException. The bindings read the logger
 * field and nextId_NAME directly.
 */
package org.objectweb.jorm.facility.naming.generator.rdb.mckoi;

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

/**
 *
 * <b>Short description</b>
 *    <i>The aim of this class is to have an incremental unique id generator implemented as a cache binding</i>
 *
 */

public class LongGenIncrMapping extends LongGenIncrMgr implements PClassMapping, PClassMappingCtrl, Loggable {

  /**
   * isConform accepts only this exact mapper name.
   */
  protected static final String MAPPER_NAME = "rdb.mckoi";
  protected static final String PROJECT_NAME = "facility";
  /**
   * Field name the bindings use to get and set the counter through a PAccessorGen.
   */
  protected static final String nextId_NAME = "nextId";
  protected static final String name_NAME = "name";
  /**
   * Empty array: the class declares no super classes when its PType is created.
   */
  private static final String[][] SUPER_TYPES = new String[0][];
  protected static final String JORM_CLASS_NAME = "org.objectweb.jorm.facility.naming.generator.LongGenIncr";

  private PBinder binder;
  private org.objectweb.jorm.metainfo.api.Class moc;
  private PMapper mapper;
  /**
   * Cached mappings of the subtypes, built lazily by getPNameIterator.
   */
  private PClassMapping[] subPCMs = null;
  
    /**
     * The Monolog logger of this mapping.
     * @serial 
     */
    public Logger logger;
    
    /**
     * The loggerFactory needed to generate the logger.
     * @serial
     */
    public LoggerFactory loggerFactory;

  // Interface PClassMappingCtrl

  public void setPNameCoder(PNameCoder pnc) throws PException, UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public void setPNameCoder(String fn, PNameCoder pnc) throws PException, UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does'nt contain field reference: "+fn);
  }

  public void setGenClassMapping(PClassMapping pcm) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public void setGenClassMapping(String fn, PClassMapping pcm) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does not contain references to generic class");
  }

  /**
   * Ignored; getProjectName always returns the constant.
   */
  public void setProjectName(String projectname) {
  }
  // Interface PClassMapping
  /**
   * This method does:
   * <PRE>
   * 1- gets the reference to the <i>PMapper</i>
   * 2- creates the <i>PType</i> of this mapped class.
   * 3- creates the table columns associated to this mapped class.
   * </PRE>
   */
  public void init(PMappingCallback m, MetaObject metaclass) throws PException {
    if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "");
    }
    // mapper is kept for getPMapper, which bindings use to reach the prefetch cache.
    mapper = m;
    this.moc = (org.objectweb.jorm.metainfo.api.Class) metaclass;

    // setPType forwards to the binder, so a null binder here throws NullPointerException.
    PType ptype = mapper.getPTypeSpace().createPType(JORM_CLASS_NAME, SUPER_TYPES);
    setPType(ptype);

    // Adds the table columns associated to this mapped class.
    RdbPMappingStructuresManager msm = (RdbPMappingStructuresManager) mapper.getPMappingStructuresManager();

	    // [LongGenIncr] -> [jf_LongGen]
    msm.addTableColumn(JORM_CLASS_NAME, "jf_LongGen", "Name", "VARCHAR(252)", false, true, true);
    // Declares the BIGINT Id column holding the counter next to the Name key.
    msm.addTableColumn(JORM_CLASS_NAME, "jf_LongGen", "Id", "BIGINT", false, false, true);

    // Signals that all columns of this class are declared.
    msm.classDefined(JORM_CLASS_NAME);
  }

  public PMapper getPMapper() { return mapper; }

  public PBinder getPBinder() { return binder; }

  public PNameCoder getPNameCoder() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public PNameCoder getPNameCoder(String fn) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does'nt contain field reference");
  }

  public String getClassName() { return JORM_CLASS_NAME; }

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

  public MetaObject getMetaInfo() { return moc; }

  public String[][] getSuperClassNames() { return SUPER_TYPES; }

  public void setPBinder(PBinder b) { binder = b; }

  public PBinding createPBinding() throws PException {
    if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "");
    }
    // init gives the new binding status 4 and no name.
    PBinding binding  = new LongGenIncrBinding();
    binding.init(this);
    return binding;
  }
  public Iterator getPNameIterator(Object conn) throws PException {
    return getPNameIterator(conn, false, false);
  }

  public PNameIterator getPNameIterator (Object conn, boolean withSubType, boolean prefetching) throws PException {
    PNameIterator it = null;
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    try {
      // Selects every stored name, without filtering.
      PreparedStatement ps = connection.prepareStatement("SELECT jf_LongGen.Name FROM jf_LongGen");
      try {
        // If executeQuery fails, the statement is closed before rethrowing; otherwise the result
        // iterator takes ownership of it.
        it = new LongGenIncrResultIterator(ps, ps.executeQuery(), binder, prefetching);
      } catch (SQLException e) { ps.close(); throw e; }
    } catch (SQLException e) {
      throw new PExceptionIO(e, "SQL problem while computing the PName Iterator: class <LongGenIncr>.");
    }

    // Without subtypes, the caller gets only this table's names.
    if (!withSubType)
      return it;

    PType ptype = getPType();
    if (ptype == null)
      throw new PException("No Ptype defined for the PClassMapping of the class"+JORM_CLASS_NAME);
    PType [] subTypes = ptype.getSubTypes();
    if (subTypes == null || subTypes.length == 0)
      return it;
    // The cache is rebuilt when missing or when the subtype count changed. For example, 2 cached
    // mappings against 3 subtypes triggers a new lookup of all 3.
    if (subPCMs == null || subPCMs.length != subTypes.length) {
      PMapper mapper = getPMapper();
      subPCMs = new PClassMapping[subTypes.length];
      for (int i=0; i<subTypes.length; i++)
        subPCMs[i] = mapper.lookup(subTypes[i].getJormName());
    }
    // When this table has no rows, the combined iterator is built without the empty main iterator.
    return
      it.hasNext()
      ?
      new MultiplePNameIterator(subPCMs, it, conn, prefetching)
      :
      new MultiplePNameIterator(subPCMs, conn, prefetching);
  }

  /**
   * No reference fields, so there is nothing to configure.
   */
  public void configureRefFields (PClassMapping.ReferenceConfigurator rc) throws PException, UnsupportedOperationException {
  }

  public PType getPType () {
    // The PType lives in the binder, not in this mapping.
    return binder.getPType();
  }

  public void setPType (PType pt) {
    binder.setPType(pt);
  }

  // Interface Loggable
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
