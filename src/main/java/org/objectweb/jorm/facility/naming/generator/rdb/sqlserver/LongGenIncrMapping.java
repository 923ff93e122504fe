/*
 * Describes the LongGenIncr class to the relational mapper and creates the bindings that store its
 * counters. init registers the type and the two jf_LongGen columns, Name as primary key and Id for
 * the counter, with the mapper's structures manager. createPBinding hands out LongGenIncrBinding
 * instances tied to this mapping, and getPNameIterator lists the stored names, optionally merged
 * with those of subtype mappings. The PType is kept on the PBinder rather than here, so setPBinder
 * must be called before init, getPType or setPType.
 */
package org.objectweb.jorm.facility.naming.generator.rdb.sqlserver;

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
    extends LongGenIncrMgr implements PClassMapping, PClassMappingCtrl, Loggable {

    /**
     * The only mapper name for which isConform returns true.
     */
    protected static final String MAPPER_NAME = "rdb.sqlserver";
    protected static final String PROJECT_NAME = "facility";
    /**
     * Field name that the binding passes to a PAccessorGen to get or set the counter when the
     * accessor is generic.
     */
    protected static final String nextId_NAME = "nextId";
    protected static final String name_NAME = "name";
    /**
     * Empty because the type has no super classes, so createPType receives no parents and
     * getSuperClassNames returns an empty array.
     */
    private static final String[][] SUPER_TYPES = {};
    protected static final String JORM_CLASS_NAME="org.objectweb.jorm.facility.naming.generator.LongGenIncr";
    private PBinder binder;
    private org.objectweb.jorm.metainfo.api.Class moc;
    private PMapper mapper;

    /**
     * Cache of subtype mappings for getPNameIterator, rebuilt whenever its length no longer
     * matches the number of subtypes.
     */
    private PClassMapping[] subPCMs = null;

    /**
     * Public so that LongGenIncrBinding can log through it; it may be null, which the checks
     * before each log call allow for.
     */
    public Logger logger;
    public LoggerFactory loggerFactory;

    /**
     * Always throws, because this class has no generic-class or reference fields; the other name
     * coder and gen class mapping setters and getters below do the same.
     */
    public void setPNameCoder(PNameCoder pnc)
            throws PException, UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "This class is not a gen class");
    }

    public void setPNameCoder(String fn, PNameCoder pnc)
            throws PException, UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "This class does'nt contain field reference: " + fn);
    }

    public void setGenClassMapping(PClassMapping pcm)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "This class is not a gen class");
    }

    public void setGenClassMapping(String fn, PClassMapping pcm)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "This class does not contain references to generic class");
    }

    /**
     * Ignored, since getProjectName always returns the fixed PROJECT_NAME.
     */
    public void setProjectName(String projectname) { }

    /**
     * Must run after setPBinder, because setPType stores the new type on the binder.
     */
    public void init(PMappingCallback m, MetaObject metaclass) throws PException {
        if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "");
        }
        mapper = m;
        moc = (org.objectweb.jorm.metainfo.api.Class) metaclass;
        PType ptype = mapper.getPTypeSpace()
                .createPType(JORM_CLASS_NAME, SUPER_TYPES);
        setPType(ptype);
        RdbPMappingStructuresManager msm = (RdbPMappingStructuresManager)
                mapper.getPMappingStructuresManager();
        // Name is a VARCHAR(252) flagged as primary key, so each generator name has at most one
        // row. Id holds the counter as BIGINT, matching the long that the binding reads and
        // writes.
        msm.addTableColumn(JORM_CLASS_NAME,
            "jf_LongGen", "Name", "VARCHAR(252)", false, true /*pk*/, true);
        msm.addTableColumn(JORM_CLASS_NAME,
            "jf_LongGen", "Id", "BIGINT", false, false /*pk*/, true);
        // Called only after both columns have been registered.
        msm.classDefined(JORM_CLASS_NAME);
    }

    public PMapper getPMapper() {
        return mapper;
    }

    public PBinder getPBinder() {
        return binder;
    }

    public PNameCoder getPNameCoder() throws UnsupportedOperationException  {
        throw new UnsupportedOperationException(
            "This class is not a gen class");
    }

    public PNameCoder getPNameCoder(String fn)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "This class does'nt contain field reference");
    }

    public String getClassName() {
        return JORM_CLASS_NAME;
    }

    public PClassMapping getGenClassMapping() throws UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "This class is not a gen class");
    }

    public PClassMapping getGenClassMapping(String fn)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "This class does not contain references to generic class");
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
        binder = b;
    }

    public PBinding createPBinding() throws PException {
        if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
            logger.log(BasicLevel.DEBUG, "");
        }
        // Each call returns a new binding, which init leaves with status 4 and no name.
        PBinding binding = new LongGenIncrBinding();
        binding.init(this);
        return binding;
    }

    public Iterator getPNameIterator(Object conn) throws PException {
        return getPNameIterator(conn, false, false);
    }

    /**
     * Lists every Name in jf_LongGen as PNames produced through the binder, and optionally adds
     * the names held by subtype mappings.
     */
    public PNameIterator getPNameIterator(Object conn
            , boolean withSubType, boolean prefetching) throws PException {
        PNameIterator it = null;
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        try {
            PreparedStatement ps = connection
                    .prepareStatement("SELECT jf_LongGen.Name" +
                    " FROM jf_LongGen");
            try {
                // On success the statement and its result set are handed to
                // LongGenIncrResultIterator; if executeQuery fails, the statement is closed here
                // before the error is wrapped.
                it = new LongGenIncrResultIterator(
                        ps, ps.executeQuery(), binder, prefetching);
            } catch (SQLException e) { ps.close(); throw e; }
        } catch (SQLException e) {
            throw new PExceptionIO(e,
                    "SQL problem while computing the PName Iterator: class <LongGenIncr>.");
        }
        // When subtypes are not requested, the plain iterator is returned as is.
        if (!withSubType) {
            return it;
        }
        PType ptype = getPType();
        if (ptype == null) {
            throw new PException(
                    "No Ptype defined for the PClassMapping of the class"
                    + JORM_CLASS_NAME);
        }
        PType[] subTypes = ptype.getSubTypes();
        if (subTypes == null || subTypes.length == 0) {
            return it;
        }
        // Subtype mappings are looked up by JORM name and reused while the subtype count stays the
        // same; going from two subtypes to three, for example, rebuilds the array.
        if (subPCMs == null || subPCMs.length != subTypes.length) {
            PMapper mapper = getPMapper();
            subPCMs = new PClassMapping[subTypes.length];
            for (int i = 0; i < subTypes.length; i++) {
                subPCMs[i] = mapper.lookup(subTypes[i].getJormName());
            }
        }
        // When this class has no names of its own, the constructor without it is used, so only
        // subtype names are returned.
        return ((it.hasNext())
                ? new MultiplePNameIterator(subPCMs, it, conn, prefetching)
                : new MultiplePNameIterator(subPCMs, conn, prefetching));
    }

    public void configureRefFields(ReferenceConfigurator rc)
        throws PException, UnsupportedOperationException {}

    /**
     * The type lives on the binder, so this throws NullPointerException until setPBinder has been
     * called.
     */
    public PType getPType() {
        return binder.getPType();
    }

    public void setPType(PType pt) {
        binder.setPType(pt);
    }

    // From Loggable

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
