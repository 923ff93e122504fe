/*
 * Describes how the ClassId class is stored for the "rdb.postgres" mapper. init registers the
 * jf_ClassId table's CID (INT8) and CN (VARCHAR(254)) columns with the mapper's structures
 * manager, createPBinding hands out initialised ClassIdBinding objects, and getPNameIterator lists
 * the stored names. The PType is kept in the PBinder, so setPBinder must be called before init,
 * getPType or setPType. The generic-class and name-coder accessors all throw
 * UnsupportedOperationException because the class has no reference fields.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.postgres;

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

public class ClassIdMapping implements PClassMapping, PClassMappingCtrl, Loggable {

  protected static final String MAPPER_NAME = "rdb.postgres";
  protected static final String PROJECT_NAME = "facility";
  protected static final String classId_NAME = "classId";
  protected static final String className_NAME = "className";

  /**
   * Empty, so the PType created in init has no supertypes.
   */
  private static final String[][] SUPER_TYPES = new String[0][];

  protected static final String JORM_CLASS_NAME = "org.objectweb.jorm.facility.naming.polymorphid.ClassId";
  private PBinder binder;
  private org.objectweb.jorm.metainfo.api.Class moc;

  private PMapper mapper;


  /**
   * Sub-type mappings cached by getPNameIterator and rebuilt only when the number of sub types
   * changes.
   */
  private PClassMapping[] subPCMs = null;

  /**
   * Public because ClassIdBinding reads it directly, always after checking the mapping is
   * non-null.
   */
  public Logger logger;
  public LoggerFactory loggerFactory;

  public ClassIdMapping() {
  }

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

  public void setProjectName(String projectname) {
  }

  public void init(PMappingCallback m, MetaObject metaclass) throws PException {
    if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "");
    }
    this.mapper = m;
    this.moc = (org.objectweb.jorm.metainfo.api.Class) metaclass;

    // Goes through setPType into the binder, so a null binder fails here.
    PType ptype = mapper.getPTypeSpace().createPType(JORM_CLASS_NAME, SUPER_TYPES);
    setPType(ptype);

    RdbPMappingStructuresManager msm =
      (RdbPMappingStructuresManager) mapper.getPMappingStructuresManager();

  // Registers both columns of jf_ClassId, matching the names used in ClassIdBinding's SQL.
  // classDefined follows once all columns are added.
  msm.addTableColumn(JORM_CLASS_NAME,"jf_ClassId","CID","INT8",false,false,true);
  msm.addTableColumn(JORM_CLASS_NAME,"jf_ClassId","CN","VARCHAR(254)",false,true,true);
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

  /**
   * Name of the class which it is the mapping
   * (and whose name is famifield by class-mapping meta-information).
   */
  public String getClassName() {
    return JORM_CLASS_NAME;
  }

  /**
   * PClassMapping of one of the generic classes referenced from the mapped class.
   */
  public PClassMapping getGenClassMapping() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  /**
   * PClassMapping of one of the generic classes referenced from the mapped class.
   */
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
    return this.moc;
  }

  public String[][] getSuperClassNames() {
    return SUPER_TYPES;
  }

  public void setPBinder(PBinder b) {
    this.binder = b;
  }

  /**
   * init links the new binding to this mapping and sets its status to 4, so callers must still
   * bind a name before reading or writing.
   */
  public PBinding createPBinding() throws PException {
    if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "");
    }
    PBinding binding = new ClassIdBinding();
    binding.init(this);
    return binding;
  }

  public Iterator getPNameIterator(Object conn) throws PException {
    return getPNameIterator(conn, false, false);
  }

  public PNameIterator getPNameIterator(Object conn,
                                        boolean withSubType,
                                        boolean prefetching) throws PException {
    PNameIterator it = null;
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    try {
      PreparedStatement ps = connection.prepareStatement(
            "SELECT jf_ClassId.CN FROM jf_ClassId");
      // The statement and result set stay open, handed to ClassIdResultIterator along with the
      // binder that turns each CN into a PName.
      try {
        it = new ClassIdResultIterator(ps, ps.executeQuery(), binder, prefetching);
      } catch (SQLException e) { ps.close(); throw e; }
    } catch (SQLException e) {
      throw new PExceptionIO(e, "SQL problem while computing the PName Iterator: class <" + "ClassId" + ">.");
    }
    // With withSubType false, the PType is never consulted.
    if (!withSubType) {
      return it;
    }
    PType ptype = getPType();
    if (ptype == null) {
      throw new PException("No Ptype defined for the PClassMapping of the class" + JORM_CLASS_NAME);
    }
    PType[] subTypes = ptype.getSubTypes();
    if (subTypes != null && subTypes.length != 0) {
      // For example, with 2 sub types and an empty cache, an array of 2 is filled by looking up
      // each sub type's JORM name in the mapper. Later calls with 2 sub types reuse it.
      if ((subPCMs == null) || (subPCMs.length != subTypes.length)) {
        PMapper mapper = getPMapper();
        subPCMs = new PClassMapping[subTypes.length];
        for (int i = 0; i < subTypes.length; i++) {
          subPCMs[i] = mapper.lookup(subTypes[i].getJormName());
        }
      }
      // This class's own iterator is passed in only when it has at least one name, so an empty
      // table yields names from the sub types alone.
      return it.hasNext() ? new MultiplePNameIterator(subPCMs, it, conn, prefetching) : new MultiplePNameIterator(subPCMs, conn, prefetching);
    } else {
      // no sub types: only the names of this class
      return it;
    }

  }

  public void configureRefFields(PClassMapping.ReferenceConfigurator rc) throws PException, UnsupportedOperationException {
  }

  public PType getPType() {
    // Delegates to the binder, so setPBinder must already have been called.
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
