/*
 * Maps the persistent class IdClass onto the relational table jf_ClassId for the rdb.oracle8
 * mapper. The table has a numeric CID column and a VARCHAR CN column. init records the class's
 * PType and declares those columns to the mapper's structures manager. The PType is stored in the
 * binder, so setPBinder has to run before init or any PType access. createPBinding hands out
 * IdClassBinding objects, and getPNameIterator reads every CID and decodes it through the binder,
 * optionally chaining the iterators of sub-type class mappings. Operations about generic classes
 * or reference fields are rejected with UnsupportedOperationException.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.oracle8;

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
 * Class mapping with no super types and no reference fields; its mapper, metaclass and binder are
 * filled in by setPBinder and init, and the loggers by the Loggable setters.
 */
public class IdClassMapping implements PClassMapping, PClassMappingCtrl, Loggable
{
  
    /**
     * NAme of the mapper for which this PCM is adapted.
     */
    protected static final String MAPPER_NAME = "rdb.oracle8";
 
    /**
     * Name of the facilty to which this class mapping belongs
     */
    protected static final String PROJECT_NAME = "facility";

    /**
     * name of the <code>className</code> field.
     */
    protected static final String className_NAME = "className";

    /**
     * name of the <code>classId</code> field.
     */
    protected static final String classId_NAME = "classId";

    /**
     * Super type : no parent type.
     */
    private static final String[][] SUPER_TYPES = {};

    /**
     * Class name of the class mapped.
     */
    protected static final String JORM_CLASS_NAME = 
                                     "org.objectweb.jorm.facility.naming.polymorphid.IdClass";


    /**
     * PBinder used to sey/get the field values from the native objets.
     */
    private PBinder binder;

    /**
     * Meta-information of the class mapped
     */
    private org.objectweb.jorm.metainfo.api.Class moc;
 
    /**
     * sub pcm array (only used for pnameIterator)
     */
    private PClassMapping[] subPCMs = null;

    /**
     * logger used
     */
    public Logger logger;

    /**
     * logger factory used
     */
    public LoggerFactory loggerFactory;

    /**
     * Mapper.
     */
    private PMapper mapper; 

    // -------------------------------------------------------------
    // Methods from PClassMapping interface
    // -------------------------------------------------------------

    public void init(PMappingCallback m, MetaObject metaclass)
        throws PException {
        // The logger is only set through setLogger and may still be null, so each log call checks
        // it first.
        if ((logger != null) && (logger.isLoggable(BasicLevel.DEBUG))) {
            logger.log(BasicLevel.DEBUG , "");
        }
        // The metaobject must be a Class; anything else fails here with ClassCastException.
        mapper = m;
        // This class mapping must receive a Class metainfo
        // We remember it
        moc = (org.objectweb.jorm.metainfo.api.Class)metaclass;

        // We associate to the mapped class its PType
        // using the PTypeSpace given by the mapper
        PType ptype = mapper.getPTypeSpace().createPType(JORM_CLASS_NAME, SUPER_TYPES);
        // setPType stores the type in the binder, so a binder that was never set makes init fail
        // here with a NullPointerException.
        setPType(ptype);
	    
        // we declare the table in which the instances of this class mapping will be stored

        // Thus when creating the database, the administrator should create that table
        RdbPMappingStructuresManager msm = 
            (RdbPMappingStructuresManager)mapper.getPMappingStructuresManager();
        
        // CID is the numeric identifier column that getPNameIterator later selects and decodes as
        // a long.
        msm.addTableColumn(JORM_CLASS_NAME, "jf_ClassId", "CID", 
                           "NUMBER", false, true, true); 
        // CN stores the class name as text of at most 254 characters.
        msm.addTableColumn(JORM_CLASS_NAME, "jf_ClassId", "CN", 
                           "VARCHAR(254)", false, false, true);
        // We say the mapper that a mapping structure for the PClassMapping has been
        // defined.
        msm.classDefined(JORM_CLASS_NAME);
    }


    public PMapper getPMapper() {
        return mapper;
    }
    public PBinder getPBinder() {
        return binder;
    }

    /**
     * IdClass is neither a generic class nor holds reference fields, so this and every other
     * name-coder or gen-class accessor and setter below throws.
     */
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
        throw new UnsupportedOperationException ("This class is not a gen class");
    }

    public PClassMapping getGenClassMapping(String fn) 
        throws UnsupportedOperationException {
        throw new UnsupportedOperationException ("This class does not contain references to generic class");
    }

    /**
     * Only the exact string "rdb.oracle8" matches; a null or any other mapper name gives false.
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

    /**
     * The argument is ignored, so getProjectName keeps returning "facility".
     */
    public void setProjectName(String projectname) {
    }
    
    public void setPNameCoder(PNameCoder pnc)
        throws PException, UnsupportedOperationException {
        throw new UnsupportedOperationException 
            ("This class is not a gen class");
    }

    public void setPNameCoder(String fn, PNameCoder pnc)
        throws PException, UnsupportedOperationException { 
        throw new UnsupportedOperationException 
            ("This class does'nt contain field reference: " + fn); 
    }

    public void setGenClassMapping(PClassMapping pcm) 
        throws UnsupportedOperationException {
        throw new UnsupportedOperationException ("This class is not a gen class");
    }

    public void setGenClassMapping(String fn, PClassMapping pcm)
        throws UnsupportedOperationException {
        throw new UnsupportedOperationException ("This class does not contain references to generic class");
    }

    /**
     * Needs to be called before init, getPType or setPType, all of which go through this binder.
     */
    public void setPBinder(PBinder b){
        binder = b;
    }

    public PBinding createPBinding()
        throws PException {
        if ((logger != null) && (logger.isLoggable(BasicLevel.DEBUG))) {
            logger.log(BasicLevel.DEBUG , "");
        }

        // Each call returns a fresh binding initialised against this mapping.
        PBinding binding = new IdClassBinding();
        binding.init(this);
        return binding;
    }

    public Iterator getPNameIterator(Object conn)
        throws PException {
        // Plain variant: only this class's own identifiers, with no sub-types and no prefetching.
        return getPNameIterator(conn, false, false);
    }

    public PNameIterator getPNameIterator(Object conn, boolean withSubType, boolean prefetching)
        throws PException {
        PNameIterator it = null;

        // Extracts the JDBC connection from whatever connection object the caller passes.
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        try {
            PreparedStatement ps = 
                connection.prepareStatement("SELECT jf_ClassId.CID FROM jf_ClassId");
            try {
                // If the query or the iterator's first row read fails, the statement is closed
                // before rethrowing so it is not leaked; on success the iterator owns the
                // statement and result set and closes them.
                it = new IdClassResultIterator(ps, ps.executeQuery(), binder, prefetching);
            } catch (SQLException e) { ps.close(); throw e; }
        } catch(SQLException e) {
            // Any SQL failure is rethrown as a PExceptionIO naming the class.
            throw new PExceptionIO(e, "SQL problem while computing the PName Iterator: class <" 
					   + "IdClass" + ">.");
        }

        if (!withSubType)
            return it;
        else {
            // Goes through the binder, so the PType set during init is what is read here.
            PType ptype = getPType();
        
            if (ptype == null)
                throw new PException
                    ("No Ptype defined for the PClassMapping of the class"+JORM_CLASS_NAME);
        
            PType[] subTypes = ptype.getSubTypes();
        
            // Without sub-types the own-class iterator is returned unchanged, even when
            // withSubType was requested.
            if ((subTypes == null) || (subTypes.length == 0)) {
                return it;
            }

            // The sub-type mappings are looked up once and cached; they are only rebuilt when the
            // number of sub-types differs from the cached array's length.
            if ((subPCMs == null) || (subPCMs.length != subTypes.length)){
                PMapper mapper = getPMapper();
                subPCMs = new PClassMapping[subTypes.length];
            
                for (int i=0; i<subTypes.length; i++)
                    subPCMs[i] = mapper.lookup(subTypes[i].getJormName());
            }

        
            // When this class has no rows of its own, the iterator has already released its
            // statement, and only the sub-type mappings are combined.
            if (it.hasNext()) {
                return new MultiplePNameIterator(subPCMs, it, conn, prefetching);
            } else {
                return new MultiplePNameIterator(subPCMs, conn, prefetching);
            }
        }
    }
    
    /**
     * With no reference fields there is nothing to configure.
     */
    public void configureRefFields(ReferenceConfigurator rc)
        throws PException, UnsupportedOperationException {}

    // -------------------------------------------------------------
    // PType accessors, delegated to the binder
    // -------------------------------------------------------------

    public PType getPType(){
        // Delegates to the binder; fails with a NullPointerException when setPBinder was never
        // called.
        return binder.getPType();
    }

    public void setPType(PType pt){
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
