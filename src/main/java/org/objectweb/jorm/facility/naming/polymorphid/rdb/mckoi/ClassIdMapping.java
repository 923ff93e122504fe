/*
 * Describes the class-identifier class to a JORM mapper named "rdb.mckoi". During init it creates
 * the PType, registers the CID and CN columns of jf_ClassId, and declares the class defined. It
 * creates ClassIdBinding objects for single records and iterates over all stored class names,
 * optionally together with the names of subtypes resolved through the mapper. The PType is kept in
 * the PBinder, not in this object, so setPBinder must be called before init, getPType or setPType.
 * Operations meant for generic classes or reference fields throw UnsupportedOperationException.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.mckoi;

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
 * Mapping class for the mapping facility jorm.rdb.mckoi.ClassId
 */
public class ClassIdMapping
    implements PClassMapping, PClassMappingCtrl, Loggable
{

    ///////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////

    protected static final String MAPPER_NAME = "rdb.mckoi";
    /**
     * Returned by getProjectName. setProjectName ignores its argument, so this value is fixed.
     */
    protected static final String PROJECT_NAME = "facility";

    /**
     * Field name that ClassIdBinding gives generic accessors to get and set the class id.
     */
    protected static final String classId_NAME = "classId";
    protected static final String className_NAME = "className";

    /**
     * An empty array: the class has no super types, both when its PType is created and in
     * getSuperClassNames.
     */
    private static final String[][] SUPER_TYPES = new String[0][];

    /**
     * Key under which the PType, the table columns and the class definition are registered. It is
     * also returned by getClassName.
     */
    protected static final String JORM_CLASS_NAME = "org.objectweb.jorm.facility.naming.polymorphid.ClassId";

    ///////////////////////////////////////////////
    // Attributes
    ///////////////////////////////////////////////

    /** PBinder associated with this class */
    private PBinder binder;

    /**
     * Metadata given to init. The cast there fails for a MetaObject that is not a Class.
     */
    private org.objectweb.jorm.metainfo.api.Class moc;
    /**
     * Set in init from the callback, so getPMapper returns null before init.
     */
    private PMapper mapper;

    /**
     * Cached mappings for the subtypes of the PType, filled in lazily by getPNameIterator.
     */
    private PClassMapping[] subPCMs = null;

    ///////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////

    public ClassIdMapping() {
    }

    ///////////////////////////////////////////////
    // Public methods implementing the PClassMapping interface
    ///////////////////////////////////////////////

    /**
     * @see PClassMappingCtrl#setPNameCoder(PNameCoder pnco)
     */
    public void setPNameCoder(PNameCoder pnco)
        throws PException, UnsupportedOperationException
    {
        // No PName coder applies to this class, so every coder setter and getter refuses the call.
        throw new UnsupportedOperationException("This class is not a gen class");
    }

    /**
     * @see PClassMappingCtrl#setPNameCoder(String fieldname, PNameCoder pnco)
     */
    public void setPNameCoder(String fieldname, PNameCoder pnco)
        throws PException, UnsupportedOperationException
    {
        throw new UnsupportedOperationException("This class does'nt contain field reference: " + fieldname);
    }

    /**
     * @see PClassMappingCtrl#setGenClassMapping(PClassMapping pcm)
     */
    public void setGenClassMapping(PClassMapping pcm)
        throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("This class is not a gen class");
    }

    /**
     * @see PClassMappingCtrl#setGenClassMapping(String fieldname, PClassMapping pcm)
     */
    public void setGenClassMapping(String fieldname, PClassMapping pcm)
        throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("This class does not contain references to generic class");
    }

    /**
     * @see PClassMappingCtrl#setProjectName(String projectName)
     */
    public void setProjectName(String projectName)
    {
        // Do nothing.
    }

    /**
     * @see PClassMappingCtrl#init(PMappingCallback m, MetaObject moc)
     */
    public void init(PMappingCallback m,
                     MetaObject metaclass)
        throws PException
    {
        // The logger is checked for null because it is set only through setLogger.
        if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "");
        }
        // The callback is kept as the mapper. Later code reaches the type space, the structures
        // manager and the prefetch cache through it.
        mapper = m;
        moc = (org.objectweb.jorm.metainfo.api.Class) metaclass;

        // Creates the PType with no super types and stores it in the binder, which must already be
        // set.
        PType ptype = mapper.getPTypeSpace().createPType(JORM_CLASS_NAME,
                                                         SUPER_TYPES);
        setPType(ptype);
        // The cast requires a structures manager of type RdbPMappingStructuresManager.
        RdbPMappingStructuresManager msm =
            (RdbPMappingStructuresManager) mapper.getPMappingStructuresManager();

        // Columns of the jf_ClassId table
        msm.addTableColumn(
            JORM_CLASS_NAME, "jf_ClassId", "CID", "BIGINT",
            false, false, true);
        // CN holds the encoded PName that ClassIdBinding queries use as key, while CID holds the
        // long class id.
        msm.addTableColumn(
            JORM_CLASS_NAME, "jf_ClassId", "CN", "VARCHAR(254)",
            false, true, true);
        // Called after both columns are added, marking the class definition as complete for the
        // structures manager.
        msm.classDefined(JORM_CLASS_NAME);
    }

    /**
     * @see PClassMapping#getPMapper()
     */
    public PMapper getPMapper() {
        return mapper;
    }

    /**
     * @see PClassMapping#getPBinder()
     */
    public PBinder getPBinder() {
        return binder;
    }

    /**
     * @see PClassMapping#getPNameCoder()
     */
    public PNameCoder getPNameCoder()
        throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("This class is not a gen class");
    }

    /**
     * @see PClassMapping#getPNameCoder(String fieldname)
     */
    public PNameCoder getPNameCoder(String fieldname)
        throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("This class does'nt contain field reference");
    }

    /**
     * @see PClassMapping#getClassName()
     */
    public String getClassName() {
        return JORM_CLASS_NAME;
    }

    /**
     * @see PClassMapping#getGenClassMapping()
     */
    public PClassMapping getGenClassMapping()
        throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("This class is not a gen class");
    }

    /**
     * @see PClassMapping#getGenClassMapping(String fieldname)
     */
    public PClassMapping getGenClassMapping(String fieldname)
        throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("This class does not contain references to generic class");
    }

    /**
     * @see PClassMapping#isConform(String mapperName)
     */
    public boolean isConform(String mapperName) {
        // Only the exact string "rdb.mckoi" conforms, and null does not.
        return MAPPER_NAME.equals(mapperName);
    }

    /**
     * @see PClassMapping#getProjectName()
     */
    public String getProjectName() {
        return PROJECT_NAME;
    }

    /**
     * @see PClassMapping#getMetaInfo()
     */
    public MetaObject getMetaInfo() {
        return moc;
    }

    /**
     * @see PClassMapping#getSuperClassNames()
     */
    public String[][] getSuperClassNames() {
        return SUPER_TYPES;
    }

    /**
     * @see PClassMappingCtrl#setPBinder(PBinder pb)
     */
    public void setPBinder(PBinder pb) {
        binder = pb;
    }

    /**
     * @see PClassMappingCtrl#createPBinding()
     */
    public PBinding createPBinding()
        throws PException
    {
        if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "");
        }
        // Each call creates a new binding, which init sets to status 4 with no name.
        PBinding binding = new ClassIdBinding();
        binding.init(this);
        return binding;
    }

    /**
     * @see PClassMappingCtrl#getPNameIterator(Object connection)
     */
    public Iterator getPNameIterator(Object conn)
        throws PException
    {
        // Own table only, with no subtypes and no prefetching.
        return getPNameIterator(conn, false, false);
    }

    /**
     * @see PClassMappingCtrl#getPNameIterator(Object connection,
     *                                         boolean withSubType,
     *                                         boolean prefetching)
     */
    public PNameIterator getPNameIterator(Object conn,
                                          boolean withSubType,
                                          boolean prefetching)
        throws PException
    {
        PNameIterator it = null;
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        try {
            // Reads every CN in the table. The statement and its result set are handed to the
            // iterator rather than closed here.
            PreparedStatement ps = connection.prepareStatement("SELECT jf_ClassId.CN"+
                                                               " FROM jf_ClassId");

            try {
                it = new ClassIdResultIterator(ps,
                                               ps.executeQuery(),
                                               binder, prefetching);
            } catch (SQLException e) { ps.close(); throw e; }
        } catch (SQLException e) {
            // SQL errors while preparing or executing the query become PExceptionIO.
            throw new PExceptionIO(e, "SQL problem while computing " +
                                   "the PName Iterator: class <ClassId>.");
        }
        // Without subtypes, the iterator over this class's own names is the result.
        if (!withSubType) { return it; }

        PType ptype = getPType();
        if (ptype == null) {
            throw new PException
                ("No Ptype defined for the PClassMapping of the class"+
                 JORM_CLASS_NAME);
        }
        PType[] subTypes = ptype.getSubTypes();
        if (subTypes == null || subTypes.length == 0) {
            return it;
        }
        // The subtype mapping array is rebuilt only when it is absent or the number of subtypes
        // differs, and each entry is resolved by the mapper from the subtype's Jorm name.
        if (subPCMs == null || subPCMs.length != subTypes.length) {
            PMapper m = getPMapper();
            subPCMs = new PClassMapping[subTypes.length];
            for (int i = 0; i < subTypes.length; i++) {
                subPCMs[i] = m.lookup(subTypes[i].getJormName());
            }
        }
        // If this class has names of its own, its iterator is chained with the subtype mappings.
        // Otherwise only the subtype mappings are iterated.
        return (it.hasNext() ?
                new MultiplePNameIterator(subPCMs,
                                          it,
                                          conn,
                                          prefetching) :
                new MultiplePNameIterator(subPCMs,
                                          conn,
                                          prefetching));
    }

    public void configureRefFields(PClassMapping.ReferenceConfigurator rc)
        throws PException, UnsupportedOperationException
    {
        // Nothing to do for classId class
    }

    /**
     *   @see PClassMapping#getPType()
     */
    public PType getPType() {
        // Delegates to the binder, which must be set, because the PType is not stored in this
        // object.
        return binder.getPType();
    }

    /**
     *   @see PClassMappingCtrl#setPType(PType p)
     */
    public void setPType(PType p) {
        // Stores the type in the binder, so it is shared with everything that reads the binder's
        // PType.
        binder.setPType(p);
    }

    ////////////////////////////////////////////
    // Logging management
    ////////////////////////////////////////////

    /** Logger instance for this class */
    public Logger logger;

    /** LoggerFactory */
    public LoggerFactory loggerFactory;

    /**
     *   @see Loggable#setLogger(Logger logger)
     */
    public void setLogger(Logger l) {
        logger = l;
    }

    /**
     *   @see Loggable#setLoggerFactory(LoggerFactory lf)
     */
    public void setLoggerFactory(LoggerFactory lf) {
        loggerFactory = lf;
    }

    /**
     *   @see Loggable#getLogger()
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     *   @see Loggable#getLoggerFactory()
     */
    public LoggerFactory getLoggerFactory() {
        return loggerFactory;
    }
}
