/*
 * Describes how ClassId objects map onto table jf_ClassId for the rdb.firebird mapper, and creates
 * the ClassIdBinding instances that read and write the rows. init registers the PType and the CID
 * and CN columns with the mapper's structures manager. The PType is kept by the binder, so
 * setPBinder must be called before init. getPNameIterator lists the CN values of the table and,
 * when asked, combines them with the names from sub-type mappings found through the mapper.
 * Generic-class and reference-field operations are refused with UnsupportedOperationException.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.firebird;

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
 * Class mapping of ClassId onto the jf_ClassId table.
 */
public class ClassIdMapping
    implements PClassMapping, PClassMappingCtrl , Loggable {

    /**
     * Compared by isConform: only the exact string rdb.firebird conforms, so isConform("rdb")
     * returns false.
     */
    protected static final String MAPPER_NAME = "rdb.firebird";
    protected static final String PROJECT_NAME = "facility";
    /**
     * Field name under which generic accessors hold the class id; the binding passes it to
     * paGetLongField and paSetLongField.
     */
    protected static final String classId_NAME = "classId";
    protected static final String className_NAME = "className";
    /**
     * Empty: used when the PType is created and returned by getSuperClassNames.
     */
    private static final String[][] SUPER_TYPES = new String[][]{};

    /**
     * Name of the managed class.
     */
    protected static final String JORM_CLASS_NAME =
        "org.objectweb.jorm.facility.naming.polymorphid.ClassId";

    /**
     * Also holds the PType, through getPType and setPType, and is used by bindings for bind,
     * unbind, export and unexport.
     */
    private PBinder binder;
    private org.objectweb.jorm.metainfo.api.Class moc;
    private PMapper mapper;
    /**
     * Lazily filled cache of sub-type mappings for getPNameIterator, rebuilt when the number of
     * sub types changes.
     */
    private PClassMapping[] subPCMs = null;
    /**
     * Public so ClassIdBinding reads it directly for its debug messages.
     */
    public Logger logger;
    public LoggerFactory loggerFactory;


    /**
     * Not supported: this class is not a generic class.
     * @param pnc The PNameCoder.
     */
    public void setPNameCoder(PNameCoder pnc)
        throws PException, UnsupportedOperationException {
        throw new UnsupportedOperationException("This class is not a gen class");
    }

    /**
     * Not supported: this class has no reference fields.
     * @param pnc The PNameCoder.
     */
    public void setPNameCoder(String fieldname, PNameCoder pnc)
        throws PException, UnsupportedOperationException {
        throw new UnsupportedOperationException("This class does'nt contain field reference: " + fieldname);
    }

    /**
     * Not supported: this class is not a generic class.
     * @param pcm The PClassMapping.
     */
    public void setGenClassMapping(PClassMapping pcm)
        throws UnsupportedOperationException {
        throw new UnsupportedOperationException("This class is not a gen class");
    }

    /**
     * Not supported: this class has no references to generic classes.
     * @param pcm The PClassMapping.
     */
    public void setGenClassMapping(String fieldname, PClassMapping pcm)
        throws UnsupportedOperationException {
        throw new UnsupportedOperationException("This class does not contain references to generic class");
    }


    /**
     * The project name is fixed to facility, so the argument is ignored.
     */
    public void setProjectName(String pn) {}

    /**
     * Initializes the class mapping.
     * @param m The PMapper containning the class mapping.
     * @param moc A meta-information object containning informations on
     * the managed class.
     */
    public void init(PMappingCallback m, MetaObject moc)
        throws PException {
	if ((logger != null) && (logger.isLoggable(BasicLevel.DEBUG)))
	    logger.log(BasicLevel.DEBUG, ""); 
        this.mapper = m;
        this.moc = (org.objectweb.jorm.metainfo.api.Class)moc;
        // The PType needs the mapper stored just above, and setPType writes it into the binder, so
        // a binder must already be set or this throws NullPointerException.
        PType pt = mapper.getPTypeSpace().createPType(JORM_CLASS_NAME, SUPER_TYPES);
        setPType(pt);
        // Mapping structures
        RdbPMappingStructuresManager mapManager = 
            (RdbPMappingStructuresManager)mapper.getPMappingStructuresManager();
        // Declares CID as NUMERIC(18) and CN as VARCHAR(254) NOT NULL in jf_ClassId, the columns
        // the binding's SQL reads and writes.
        mapManager.addTableColumn(JORM_CLASS_NAME, "jf_ClassId", "CID", "NUMERIC(18)", false, false, true);
        mapManager.addTableColumn(JORM_CLASS_NAME, "jf_ClassId", "CN", "VARCHAR(254) NOT NULL", false, true, true);
        // Called only after both columns of the class have been declared.
        mapManager.classDefined(JORM_CLASS_NAME);
    }

    /**
     * Gets the PMapper associated to this class mapping.
     * @return The PMapper passed in the init() method.
     */
    public PMapper getPMapper() {
        return mapper;
    }

    /**
     * Gets the PBinder associated to this class mapping.
     * @return The PBinder passed into setPBinder().
     */
    public PBinder getPBinder() {
        return binder;
    }

    /**
     * Not supported: this class is not a generic class.
     */
    public PNameCoder getPNameCoder()
        throws UnsupportedOperationException {
        throw new UnsupportedOperationException("This class is not a gen class");
    }

    /**
     * Not supported: this class has no reference fields.
     */
    public PNameCoder getPNameCoder(String fieldname)
        throws UnsupportedOperationException {
        throw new UnsupportedOperationException("This class does'nt contain field reference");
    }

    /**
     * Gets the full qualified name of the managed class.
     * @return Name of the managed reference class.
     */
    public String getClassName() {
        return JORM_CLASS_NAME;
    }

    /**
     * Not supported: this class is not a generic class.
     */
    public PClassMapping getGenClassMapping()
        throws UnsupportedOperationException  {
        throw new UnsupportedOperationException("This class is not a gen class");
    }

    /**
     * Not supported: this class has no references to generic classes.
     * @param fieldname The name of the field into the class mapping.
     */
    public PClassMapping getGenClassMapping(String fieldname)
        throws UnsupportedOperationException  {
        throw new UnsupportedOperationException("This class does not contain references to generic class");
    }

    /**
     * Tests if the class mapping is conform to the given mapper.
     * @param mapper The mapper to test conformance to.
     * @return true if the class mapping is conform to the given mapper,
     * false otherwise.
     */
    public boolean isConform(String mapper)  {
        return MAPPER_NAME.equals(mapper);
    }

    /**
     * Gets the project name of the class mapping.
     * @return The project name of the class mapping.
     */
    public String getProjectName() {
        return PROJECT_NAME;
    }

    /**
     * Gets a meta-information object for the managed class.
     * @return Meta-information object for the managed class.
     */
    public MetaObject getMetaInfo() {
        return moc;
    }

    /**
     * Gets the names of the super classes.
     * @return The names of the super classes (none for this class).
     */
    public String[][] getSuperClassNames() {
        return SUPER_TYPES;
    }

    /**
     * Sets the PBinder of this class mapping.
     * @param pb The PBinder of the class mapping.
     */
    public void setPBinder(PBinder pb) {
        this.binder = pb;
    }
  
    /**
     * Creates a binding instance. 
     */
    public PBinding createPBinding() throws PException {
	if ((logger != null) && (logger.isLoggable(BasicLevel.DEBUG)))
	    logger.log(BasicLevel.DEBUG, ""); 
        // init sets status 4 and no PName, so the caller must bind or set a name before reading or
        // writing through the new binding.
        PBinding pbinding = new ClassIdBinding();
        pbinding.init(this);
        return pbinding;
    }

    /**
     * Gets an iterator over the PNames of this class mapping, without
     * sub types and without prefetching.
     * @return An iterator over the PNames of this class mapping.
     */
    public Iterator getPNameIterator(Object conn)
        throws PException {
        return getPNameIterator(conn, false, false);
    }

    /**
     * Gets an iterator over the PNames of this class mapping.
     * @param conn The protocol connector used to query the information system.
     * @param withSubType if true, this method return the Iterator over the PNames
     * of this class mapping and its sub classMapping.
     * @param prefetching true if put in cache the return result.
     * @return An iterator over the PNames of this class mapping.
     */
    public PNameIterator getPNameIterator(Object conn, boolean withSubType, boolean prefetching)
        throws PException {
        PNameIterator ret = null;
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        try {
            PreparedStatement pstmt = connection.prepareStatement(
                                          "SELECT jf_ClassId.CN " +
			      "FROM jf_ClassId");
            // The iterator receives the open statement and its result set, so neither is closed
            // here; the binder and the prefetching flag are passed on.
            try {
                ret = new ClassIdResultIterator(pstmt, pstmt.executeQuery(), binder, prefetching);
            } catch (SQLException e) { pstmt.close(); throw e; }
        } catch (SQLException se) {
            throw new PExceptionIO(se, "SQL problem while computing the PName " +
                                    "Iterator: class <ClassId>.");
        }
        // Without sub types, the table's own names are returned as they are.
        if(!withSubType) {
            return ret;
        }
        PType pt = getPType();
        if(pt == null) {
            throw new PException("No Ptype defined for the PClassMapping of the class" +
				  JORM_CLASS_NAME);
        }
        PType[] pts = pt.getSubTypes();
        if(pts != null && pts.length != 0) {
            // Sub mappings are looked up by JORM name only when the cache is empty or its size no
            // longer matches; for example 2 cached entries with 3 sub types triggers a fresh
            // lookup of all 3.
            if(subPCMs == null || subPCMs.length != pts.length) {
                PMapper mapper = getPMapper();
                subPCMs = new PClassMapping[pts.length];
                for (int i = 0; i < pts.length; i++) {
                    subPCMs[i] = mapper.lookup(pts[i].getJormName());
                }
            }
            // An own iterator with no rows is left out, so the combined iterator then walks only
            // the sub mappings.
            if(ret.hasNext()) {
                return new MultiplePNameIterator(subPCMs, ret, conn, prefetching);
            } else {
                return new MultiplePNameIterator(subPCMs, conn, prefetching);
            }
        } else {
            return ret;
        }
    }

    /**
     * Initializes the reference fields configurator.
     * @param rc The reference configurator to initialize. 
     */
    public void configureRefFields(ReferenceConfigurator rc)
        throws PException, UnsupportedOperationException {}
  
    /**
     * Gets the PType associated to this mapping strategy.
     */
    public PType getPType() {
        // The PType lives in the binder, so this throws NullPointerException until setPBinder has
        // been called.
        return binder.getPType();
    }

    /**
     * Sets the PType associated to this mapping strategy.
     * @param pt The PType to set.
     */
    public void setPType(PType pt) {
        binder.setPType(pt);
    }

    /**
     * Sets the logger to use.
     * @param logger The logger to use.
     */
    public void setLogger(Logger logger) {
	this.logger = logger;
    }

    /**
     * Sets the logger factory for the logger to use.
     * @param loggerFactory Logger's factory.
     */
    public void setLoggerFactory(LoggerFactory loggerFactory) {
	// Stored only so getLoggerFactory can return it; the logger itself comes from setLogger.
	this.loggerFactory = loggerFactory;
    }
   
    /**
     * Get the logger.
     * @return The logger.
     */
    public Logger getLogger() {
	return logger;
    }

    /**
     * Gets the factory used to get the logger.
     * @return The logger's factory.
     */
    public LoggerFactory getLoggerFactory() {
	return loggerFactory;
    }
}
