/*
 * Describes to the rdb.sqlserver mapper how ClassId objects are stored. init registers a PType and
 * declares the jf_ClassId table with a BIGINT CID column and a VARCHAR(254) CN column. The mapping
 * hands out fresh ClassIdBinding instances and lists stored names by scanning CN, optionally
 * chained with the names held by sub-type mappings. The PType is kept in the binder, so setPBinder
 * must be called before init, getPType or setPType. All name-coder and generic-class operations
 * throw UnsupportedOperationException.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.sqlserver;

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
 * Class <code>ClassId</code> mapping.
 * Name : org.objectweb.jorm.facility.naming.polymorphid.ClassId
 */
public class ClassIdMapping implements PClassMapping, PClassMappingCtrl, Loggable {

  /**
   * isConform accepts only a mapper name equal to this constant.
   */
  protected static final String MAPPER_NAME = "rdb.sqlserver";
  protected static final String PROJECT_NAME = "facility";

  /**
   * Field keys used with generic accessors; ClassIdBinding reads and writes the id through
   * classId_NAME.
   */
  protected static final String classId_NAME = "classId";
  protected static final String className_NAME = "className";

  /**
   * Empty super-type list, passed to createPType and returned as-is by getSuperClassNames.
   */
  private static final String[][] SUPER_TYPES = new String[][]{};

  protected static final String JORM_CLASS_NAME = "org.objectweb.jorm.facility.naming.polymorphid.ClassId";

  private PBinder binder;
  private org.objectweb.jorm.metainfo.api.Class moc;
  private PMapper mapper;
  /**
   * Cached mappings of the sub-types, filled lazily by getPNameIterator.
   */
  private PClassMapping[] subPCMs = null;
  public Logger logger;
  public LoggerFactory loggerFactory;

  public void setPNameCoder(PNameCoder pnc)
      throws PException, UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public void setPNameCoder(String fn, PNameCoder pnc)
        throws PException, UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does\'nt contain field reference: " + fn);
  }

  public void setGenClassMapping(PClassMapping pcm)
        throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public void setGenClassMapping(String fn, PClassMapping pcm) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does not contain references to generic class");
  }

  /**
   * Ignored; getProjectName always returns PROJECT_NAME.
   */
  public void setProjectName(String projectname) {
  }

  /**
   * The created PType is stored through setPType into the binder, so a binder must already be set
   * or this throws a NullPointerException.
   */
  public void init(PMappingCallback m, MetaObject metaclass) throws PException {
    if (this.logger != null && this.logger.isLoggable(BasicLevel.DEBUG)) {
      this.logger.log(BasicLevel.DEBUG, "");
    }
      
    this.mapper = m;
    this.moc = (org.objectweb.jorm.metainfo.api.Class) metaclass;

    PType ptype = this.mapper.getPTypeSpace().createPType(JORM_CLASS_NAME, SUPER_TYPES);
    setPType(ptype);
    
    RdbPMappingStructuresManager msm = (RdbPMappingStructuresManager) this.mapper.getPMappingStructuresManager();
    // Both columns belong to table jf_ClassId; after both are registered, classDefined is called
    // for this class name.
    msm.addTableColumn(JORM_CLASS_NAME, "jf_ClassId", "CID", "BIGINT", false, false, true);
    msm.addTableColumn(JORM_CLASS_NAME, "jf_ClassId", "CN", "VARCHAR(254)", false, true, true);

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
    throw new UnsupportedOperationException("This class does\'nt contain field reference");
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
    return moc;
  }

  public String[][] getSuperClassNames() {
    return SUPER_TYPES;
  }

  public void setPBinder(PBinder b) {
    this.binder = b;
  }

  /**
   * The binding is initialised with this mapping, so it starts with status 4 and no name.
   */
  public PBinding createPBinding() throws PException {
    if (this.logger != null && this.logger.isLoggable(BasicLevel.DEBUG)) {
      this.logger.log(BasicLevel.DEBUG, "");
    }
      
    PBinding binding = new ClassIdBinding();
    binding.init(this);
    return binding;
  }

  public Iterator getPNameIterator(Object conn)
                throws PException {
    return getPNameIterator(conn, false, false);
  }

  /**
   * Scans every CN value. The statement and result set are handed to ClassIdResultIterator and are
   * not closed here; an SQL failure becomes PExceptionIO.
   */
  public PNameIterator getPNameIterator(Object conn, boolean withSubType, boolean prefetching)
      throws PException {
    PNameIterator it = null;
    Connection c = RdbConnectionWrapper.narrow2SQL(conn);
    try {
      PreparedStatement ps = c.prepareStatement("SELECT jf_ClassId.CN FROM jf_ClassId");
      try {
        it = new ClassIdResultIterator(ps, ps.executeQuery(), this.binder, prefetching);
      } catch (SQLException e) { ps.close(); throw e; }
    } catch (SQLException e) {
      throw new PExceptionIO(e, "SQL problem while computing the PName Iterator: class <ClassId>.");
    }
    if (!withSubType) return it;
    PType ptype = getPType();
    if (ptype == null) {
      throw new PException("No Ptype defined for the PClassMapping of the class" + JORM_CLASS_NAME);
    }
    PType[] subTypes = ptype.getSubTypes();
    if (subTypes == null || subTypes.length == 0) {
      // no sub types: only the names of this class
      return it;
    } else {
      // Lookups are redone only when the cached array is missing or its length differs from the
      // current number of sub-types.
      if (subPCMs == null || subPCMs.length != subTypes.length) {
        PMapper mapper = getPMapper();
        subPCMs = new PClassMapping[subTypes.length];
        for (int i = 0; i < subTypes.length; i++) {
          subPCMs[i] = mapper.lookup(subTypes[i].getJormName());
        }
      }
      // When this class has no names of its own, its iterator is dropped and only the sub-type
      // mappings are iterated.
      return it.hasNext()
        ? new MultiplePNameIterator(subPCMs, it, conn, prefetching)
        : new MultiplePNameIterator(subPCMs, conn, prefetching);
  }
  }

  public void configureRefFields(ReferenceConfigurator rc)
      throws PException, UnsupportedOperationException {
    // Not a genclass
  }

  /**
   * Delegates to the binder, so a binder must be set first.
   */
  public PType getPType() {
    return this.binder.getPType();
  }

  public void setPType(PType pt) {
    this.binder.setPType(pt);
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
}
