/*
 * Maps the persistent class that pairs a numeric class identifier with a class name onto the
 * "rdb.db2" mapper, declaring the two-column jf_ClassId table and listing the stored identifiers
 * as names. init needs the binder to be set first, because the PType it creates is stored through
 * the binder. That binder also backs getPType and setPType. createPBinding returns IdClassBinding
 * objects tied to this mapping. getPNameIterator queries the CID column and, when subtypes are
 * requested, combines that result with the subtype class mappings cached in subPCMs. Every
 * name-coder and generic-class accessor here throws UnsupportedOperationException.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.db2;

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

public class IdClassMapping implements PClassMapping, PClassMappingCtrl, Loggable {

  protected static final String MAPPER_NAME = "rdb.db2";
  protected static final String PROJECT_NAME = "facility";

  protected static final String className_NAME = "className";
  protected static final String classId_NAME = "classId";
  /**
   * Empty, so the PType is created with no super types; getSuperClassNames returns this same
   * array.
   */
  private static final String[][] SUPER_TYPES = new String[][] {};
  protected static final String JORM_CLASS_NAME = "org.objectweb.jorm.facility.naming.polymorphid.IdClass";

  private PBinder binder;
  private org.objectweb.jorm.metainfo.api.Class moc;
  private PMapper mapper;

  /**
   * Subtype class mappings, in the same order as the PType's subtypes; filled lazily by
   * getPNameIterator and null until subtypes are first requested.
   */
  private PClassMapping[] subPCMs = null;


  //-------------------------------
  // PClassMapping Implementation
  //-------------------------------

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
   * Precondition: setPBinder must have run, since setPType calls the binder and throws
   * NullPointerException if it is null.
   */
  public void init(PMappingCallback m, MetaObject metaclass) throws PException {
    if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "");
    }
    this.mapper = m;
    this.moc = (org.objectweb.jorm.metainfo.api.Class) metaclass;

    PType ptype = mapper.getPTypeSpace().createPType(JORM_CLASS_NAME, SUPER_TYPES);
    setPType(ptype);

    RdbPMappingStructuresManager msm =
        (RdbPMappingStructuresManager) mapper.getPMappingStructuresManager();

    // CID holds the BIGINT value that getPNameIterator selects and IdClassResultIterator decodes
    // with decodeLong.
    msm.addTableColumn(JORM_CLASS_NAME, "jf_ClassId",
        "CID", "BIGINT NOT NULL", false, true, true);

    msm.addTableColumn(JORM_CLASS_NAME, "jf_ClassId",
        "CN", "VARCHAR(254)", false, false, true);

    // Called only after both columns are registered for the same class name and table.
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
   * Case-sensitive exact match against "rdb.db2"; a null argument yields false.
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
    this.binder = b;
  }

  public PBinding createPBinding() throws PException {
    if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "");
    }
    // A new binding is created and initialised with this mapping on each call; none are cached.
    PBinding binding = new IdClassBinding();
    binding.init(this);
    return binding;
  }

  /**
   * Same as the three-argument form with no subtypes and no prefetching.
   */
  public Iterator getPNameIterator(Object conn) throws PException {
    return getPNameIterator(conn, false, false);
  }

  public PNameIterator getPNameIterator(Object conn, boolean withSubType, boolean prefetching)
      throws PException {
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    PNameIterator it = null;
    try {
      // The statement is prepared on the caller's connection. It belongs to the iterator on
      // success, and it is closed here if executing or building the iterator fails.
      PreparedStatement ps = connection.prepareStatement("SELECT jf_ClassId.CID FROM jf_ClassId");
      try {
        it = new IdClassResultIterator(ps, ps.executeQuery(), this.binder, prefetching);
      } catch (SQLException e) { ps.close(); throw e; }
    } catch (SQLException e) {
      throw new PExceptionIO(e,
          "SQL problem while computing the PName Iterator: class <IdClass>.");
    }

    // Without subtypes the plain iterator is returned, even when the PType has subtypes.
    if (!withSubType) {
      return it;
    }

    // The PType comes from the binder, so it is only available after init has stored it.
    PType ptype = getPType();
    if (ptype == null) {
      throw new PException(
          "No Ptype defined for the PClassMapping of the class" + JORM_CLASS_NAME);
    }
    PType[] subTypes = ptype.getSubTypes();
    if (subTypes != null && subTypes.length != 0) {
      // The cache is rebuilt only when it is missing or the subtype count differs. For example,
      // going from 2 subtypes to 3 triggers three mapper lookups.
      if (this.subPCMs == null || this.subPCMs.length != subTypes.length) {
        PMapper mapper = this.getPMapper();
        this.subPCMs = new PClassMapping[subTypes.length];
        for (int i = 0; i < subTypes.length; i++) {
          this.subPCMs[i] = mapper.lookup(subTypes[i].getJormName());
        }
      }
      // An empty iterator is left out of the combined one. Its hasNext has already closed its
      // result set and statement.
      if (it.hasNext()) {
        return new MultiplePNameIterator(this.subPCMs, it, conn, prefetching);
      } else {
        return new MultiplePNameIterator(this.subPCMs, conn, prefetching);
      }
    } else {
      // no sub types: only the names of this class
      return it;
    }
  }

  public void configureRefFields(ReferenceConfigurator rc)
      throws PException, UnsupportedOperationException {}

  //-------------------------------
  // Additional methods
  //-------------------------------

  public PType getPType() {
    // Delegates to the binder; throws NullPointerException before setPBinder.
    return this.binder.getPType();
  }

  public void setPType(PType pt) {
    this.binder.setPType(pt);
  }


  //-------------------------------
  // Loggable Implementation
  //-------------------------------

  public Logger logger;
  /**
   * Both logging fields may stay null; init and createPBinding log only when logger is non-null.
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
