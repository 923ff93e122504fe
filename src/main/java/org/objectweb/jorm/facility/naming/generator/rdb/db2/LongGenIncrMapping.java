/*
 * Class mapping for the LongGenIncr generator on the rdb.db2 mapper. init declares table
 * jf_LongGen, with a VARCHAR(252) NOT NULL Name column and a BIGINT Id column, to the mapping
 * structures manager and creates a PType with no super types. createPBinding returns
 * LongGenIncrBinding instances initialised against this mapping. getPNameIterator lists stored
 * names by selecting every Name, optionally chained with iterators over subtype mappings. PType
 * storage is delegated to the binder, so setPBinder must be called before init, getPType or
 * setPType. The generic-class and name-coder accessors throw UnsupportedOperationException.
 */
package org.objectweb.jorm.facility.naming.generator.rdb.db2;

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

public class LongGenIncrMapping
  extends LongGenIncrMgr 
  implements PClassMapping, PClassMappingCtrl, Loggable
{
  public LongGenIncrMapping() {}

  /**
   * The class declares no generic-class or reference fields, so this setter, the other generic
   * setters and the matching getters reject every call.
   */
  public void setPNameCoder(PNameCoder pnc) 
    throws PException, UnsupportedOperationException 
  {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public void setPNameCoder(String fieldName, PNameCoder pnc) 
    throws PException, UnsupportedOperationException 
  {
    throw new UnsupportedOperationException("This class does'nt contain field reference: " + fieldName);
  }
   
  public void setGenClassMapping(PClassMapping pcm) 
    throws UnsupportedOperationException 
  {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public void setGenClassMapping(String fieldName, PClassMapping pcm) 
    throws UnsupportedOperationException 
  {
    throw new UnsupportedOperationException("This class does not contain references to generic class");
  }

  /**
   * The given value is ignored; getProjectName always returns the constant PROJECT_NAME.
   */
  public void setProjectName (String projectname) {}

  public void init(PMappingCallback m, MetaObject metaclass)
    throws PException 
  {
    if ((logger != null) && logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "");
    // mapper and moc are set before use: the PType space and the structures manager are both
    // obtained from this mapper.
    mapper = m;
    moc = (org.objectweb.jorm.metainfo.api.Class)metaclass;
    // The PType is built with the empty SUPER_TYPES array, and setPType then stores it in the
    // binder, which must not be null here.
    PType ptype = mapper.getPTypeSpace().
    createPType("org.objectweb.jorm.facility.naming.generator.LongGenIncr", SUPER_TYPES);
    setPType(ptype);
    // Builds the mapping structures 
    RdbPMappingStructuresManager structuresManager = 
    (RdbPMappingStructuresManager)mapper.getPMappingStructuresManager();
    // Name holds the string written from pname.encodeString() by the binding, and Id holds the
    // long counter; both columns belong to the same jf_LongGen table.
    structuresManager.addTableColumn("org.objectweb.jorm.facility.naming.generator.LongGenIncr","jf_LongGen","Name","VARCHAR(252) NOT NULL",false,true,true);
    structuresManager.addTableColumn("org.objectweb.jorm.facility.naming.generator.LongGenIncr","jf_LongGen","Id","BIGINT",false,false,true);
    // The class is declared defined only after both columns have been added.
    structuresManager.classDefined("org.objectweb.jorm.facility.naming.generator.LongGenIncr");
  }

  public PMapper getPMapper() { return mapper; }

  public PBinder getPBinder() { return binder; }

  public PNameCoder getPNameCoder() 
    throws UnsupportedOperationException 
  {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public PNameCoder getPNameCoder(String fieldName) 
    throws UnsupportedOperationException 
  {
    throw new UnsupportedOperationException("This class does'nt contain field reference");
  }
   
  public String getClassName() { return JORM_CLASS_NAME; }

  public PClassMapping getGenClassMapping() 
    throws UnsupportedOperationException 
  {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public PClassMapping getGenClassMapping(String fieldName) 
    throws UnsupportedOperationException 
  {
    throw new UnsupportedOperationException("This class does not contain references to generic class");
  }

  /**
   * Only the exact string "rdb.db2" conforms; equals is called on the constant, so a null name
   * yields false.
   */
  public boolean isConform(String mapperName) { return MAPPER_NAME.equals(mapperName); }

  public String getProjectName() { return PROJECT_NAME; }

  public MetaObject getMetaInfo() { return moc; }

  public String[][] getSuperClassNames() { return SUPER_TYPES; }

  public void setPBinder(PBinder b) { binder = b; }

  public PBinding createPBinding()
    throws PException  
  {
    if ((logger != null) && logger.isLoggable(BasicLevel.DEBUG))
	logger.log(BasicLevel.DEBUG, "");
    // The new binding is initialised against this mapping, which puts it at status 4 with no name.
    PBinding binding = new LongGenIncrBinding();
    binding.init(this);
    return binding;
  }

  public Iterator getPNameIterator(Object conn) 
    throws PException 
  {
    // The plain form lists only this table's names, without subtypes or prefetching.
    return this.getPNameIterator(conn,false,false);
  }
 
  public PNameIterator getPNameIterator(Object conn, 
                                        boolean withSubType,
                                        boolean prefetching) 
    throws PException 
  {
    PNameIterator it = null;
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    try {
      PreparedStatement ps =
      connection.prepareStatement("SELECT jf_LongGen.Name FROM jf_LongGen");
      try {
        it = new LongGenIncrResultIterator
          (ps, ps.executeQuery(), binder, prefetching);
      } catch (SQLException e) { ps.close(); throw e; }
    } catch (SQLException e) {
      throw new PExceptionIO(e, 
                             "SQL problem while computing the PName Iterator: class <LongGenIncr>.");
    }
    if (!withSubType) return it;
    PType ptype = getPType();
    // Subtype listing needs a PType; this check relies on the binder's stored type, and getPType
    // itself fails when no binder has been set.
    if (ptype==null) throw new PException("No Ptype defined for the PClassMapping of the class" + JORM_CLASS_NAME);
    PType[] subTypes = ptype.getSubTypes();
    if (subTypes == null || subTypes.length==0) 
      return it;
    else {
      // Sub-mappings are looked up once and cached in subPCMs; they are refetched only when the
      // subtype count differs from the cached length. For example, 2 cached entries and 3 subtypes
      // trigger three new lookups.
      if (subPCMs == null || subPCMs.length != subTypes.length){
        PMapper mapper = getPMapper();
        subPCMs = new PClassMapping[subTypes.length];
        for(int i=0;i<subTypes.length;i++)
              subPCMs[i]=mapper.lookup(subTypes[i].getJormName());
      }
      // When this table returns no names, the combined iterator is built from the sub-mappings
      // alone instead of including the empty local iterator.
      if(it.hasNext())
        return new MultiplePNameIterator(subPCMs,it,conn,prefetching);
      else
        return new MultiplePNameIterator(subPCMs,conn,prefetching);
    }
  }

  public void configureRefFields
                 (ReferenceConfigurator configurator) 
  throws PException, UnsupportedOperationException {}

  /**
   * Both PType accessors forward to the binder, so they throw NullPointerException until
   * setPBinder has run.
   */
  public PType getPType() { return binder.getPType(); }


  public void setPType(PType pt) { binder.setPType(pt); }

  // ----- 
  // Fields
  // ------
   
  /**
   * Defines the super-types of this class.
   */
  private static final String[][] SUPER_TYPES = {};
  
  
  /**
   * Stores the JORM class name.
   */
  protected static final String JORM_CLASS_NAME = "org.objectweb.jorm.facility.naming.generator.LongGenIncr";
  
  /**
   * Stores the mapper name.
   */
  protected static final String MAPPER_NAME = "rdb.db2";
  
  /**
   * Stores the project name.
   */
  protected static final String PROJECT_NAME = "facility";
  
  
  
  /**
   * Stores the equivalent JORM name of "nextId" field.
   */
  protected static final String nextId_NAME = "nextId";
  
  /**
   * Stores the equivalent JORM name of "name" field.
   */
  protected static final String name_NAME = "name";
  
  /**
   * Stores the binder used by the class mapping.
   */
  private PBinder binder;

  /**
   * Stores the mapped object's meta info.
   */
  private org.objectweb.jorm.metainfo.api.Class moc;


  /**
   * Stores the mapper used by the class mapping.
   */
  private PMapper mapper;

  /**
   * Lazily filled cache of the mappings for this PType's subtypes, used only by getPNameIterator.
   */
  private PClassMapping[] subPCMs = null;
  /** 
   * Stores the monologger, if any.
   */ 
  public Logger logger;
  /** 
   * Stores the logger factory, if any.
   */ 
  public LoggerFactory loggerFactory;

  /**
   * The logger may stay null; every logging call site in these classes checks for null before use.
   */
  public void setLogger(Logger l) {this.logger=l;}

  public void setLoggerFactory(LoggerFactory lf) {this.loggerFactory=lf;}

  public Logger getLogger() {return logger;}

  public LoggerFactory getLoggerFactory() {return loggerFactory;}

}
