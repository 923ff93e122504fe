/*
 * Describes the ClassId persistent class for the rdb.oracle8 mapper. init registers a PType and
 * the two columns of table jf_ClassId, createPBinding hands out ClassIdBinding objects tied to
 * this mapping, and getPNameIterator lists stored names by scanning the CN column. PType storage
 * is delegated to the PBinder, so setPBinder must be called before init. The generic-class and
 * name-coder hooks throw UnsupportedOperationException, and the logger set through Loggable is
 * also read by every binding of this mapping.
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

public class ClassIdMapping implements PClassMapping, PClassMappingCtrl, Loggable {

    protected final static String MAPPER_NAME = "rdb.oracle8";
    protected final static String PROJECT_NAME = "facility";

    /**
     * Field name under which a PAccessorGen exposes the long class id; the bindings pass it to
     * paGetLongField and paSetLongField.
     */
    protected final static String classId_NAME = "classId";
    protected final static String className_NAME = "className";

    /**
     * Empty list of super-type names; getSuperClassNames returns this same shared array.
     */
    private static final String[][] SUPER_TYPES = new String[0][];

    protected final static String JORM_CLASS_NAME = "org.objectweb.jorm.facility.naming.polymorphid.ClassId";

    private PBinder binder;
    private org.objectweb.jorm.metainfo.api.Class moc;
    private PMapper mapper;
    /**
     * Cache of the sub-type mappings, rebuilt in getPNameIterator when its length no longer
     * matches the number of sub types.
     */
    private PClassMapping[] subPCMs = null;

    // monolog
    public Logger logger;
    public LoggerFactory loggerFactory;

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

    public void init(PMappingCallback callback, MetaObject metaclass) throws PException {
	if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
	    logger.log(BasicLevel.DEBUG, "");
	}
	// The metaclass is cast to a metainfo Class, so other implementations throw
	// ClassCastException.
	mapper = callback;
	moc = (org.objectweb.jorm.metainfo.api.Class) metaclass;
	// Storing the new PType through setPType calls binder.setPType, so the binder must already be
	// set.
	PType ptype = mapper.getPTypeSpace().createPType(JORM_CLASS_NAME, SUPER_TYPES);
	setPType(ptype);
	RdbPMappingStructuresManager msm = (RdbPMappingStructuresManager)
	mapper.getPMappingStructuresManager();
	// CID is declared as NUMBER and CN as VARCHAR(254); CN is the column the bindings filter on in
	// every WHERE clause.
	msm.addTableColumn(JORM_CLASS_NAME, "jf_ClassId", "CID", "NUMBER",
		false, false, true);
	msm.addTableColumn(JORM_CLASS_NAME, "jf_ClassId", "CN", "VARCHAR(254)",
		false, true, true);
	// Tells the structures manager the class is defined, after both of its columns have been
	// registered.
	msm.classDefined(JORM_CLASS_NAME);
    }

    public PMapper getPMapper () {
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
     * True only for exactly "rdb.oracle8"; a null name gives false.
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
	binder = b;
    }

    public PBinding createPBinding() throws PException {
	if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
	    logger.log(BasicLevel.DEBUG, "");
	}
	// The binding is initialised with this mapping, so it starts at status 4 with no name.
	PBinding b = new ClassIdBinding();
	b.init(this);
	return b;
    }

    public Iterator getPNameIterator(Object conn) throws PException {
	// Lists this class only, without sub types and without prefetching.
	return getPNameIterator(conn, false, false);
    }

    public PNameIterator getPNameIterator(Object conn, boolean withSubType, boolean prefetching) throws PException {
	PNameIterator it = null;
	Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
	try {
	    // The statement and its open result set are handed to the iterator, which steps through
	    // the CN values using the binder.
	    PreparedStatement ps = connection.prepareStatement("SELECT jf_ClassId.CN FROM jf_ClassId");
	    try {
		it = new ClassIdResultIterator(ps, ps.executeQuery(), binder, prefetching);
	    } catch (SQLException e) { ps.close(); throw e; }
	} catch (SQLException e) {
	    throw new PExceptionIO(e, "SQL problem while computing the PName Iterator: class <ClassId>."); 
	}
	// With withSubType set, the result depends on the PType's sub types rather than only on this
	// table.
	if (withSubType) {
	    PType ptype = getPType();
	    if (ptype == null) {
		throw new PException("No Ptype defined for the PClassMapping of the class" +
			JORM_CLASS_NAME);
	    }
	    PType[] subTypes = ptype.getSubTypes();
	    if (subTypes == null || subTypes.length == 0) {
		// no sub type
		return it;
	    } else {
		// Example: with two sub types and a cached array of length 2, the cache is reused; if the
		// count becomes 3, the array is rebuilt by looking up each sub type's JORM name in the
		// mapper.
		if (subPCMs == null || subPCMs.length != subTypes.length) {
		    PMapper mapper = getPMapper();
		    subPCMs = new PClassMapping[subTypes.length];
		    for (int i = 0 ; i < subTypes.length ; i++) {
			subPCMs[i] = mapper.lookup(subTypes[i].getJormName());
		    }
		}
		// When this table's query has rows they are iterated together with the sub-type mappings;
		// otherwise only the sub-type mappings are iterated.
		return it.hasNext()?
			new MultiplePNameIterator(subPCMs, it, conn, prefetching) :
			new MultiplePNameIterator(subPCMs, conn, prefetching);
	    }
	}
	return it;
    }

    public void configureRefFields(PClassMapping.ReferenceConfigurator rc) throws PException, UnsupportedOperationException {
    }

    // PType accessors, delegated to the binder
    // ---------------------------------------------------------------------
    
    public PType getPType() {
	// Calls the binder directly, so it throws NullPointerException until setPBinder has been
	// called.
	return binder.getPType();
    }
    
    public void setPType(PType pt) {
	binder.setPType(pt);
    }
    
    // implementation of the Loggable interface
    // ---------------------------------------------------------------------
    public void setLogger(Logger log) {
	logger = log;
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
