/*
 * Registers the long-id generator class with an Oracle relational mapper and produces bindings and
 * name iterators over its jf_LongGen table. init creates the class's PType and declares the Name
 * and Id columns of the table. The PType is stored in the binder, so setPBinder must be called
 * before init, getPType or setPType. createPBinding hands out initialised LongGenIncrBinding
 * objects, which reach back into this object for the logger, binder, mapper and nextId field name.
 * The name-coder and generic-class-mapping setters and getters all throw
 * UnsupportedOperationException.
 */
package org.objectweb.jorm.facility.naming.generator.rdb.oracle;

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

public class LongGenIncrMapping extends LongGenIncrMgr
    implements PClassMapping, PClassMappingCtrl, Loggable
{
    //-- This class is used by the mapper of these classes ---
    //  org.objectweb.jorm.facility.naming.generator.LongGenIncr
    //--------------------------------------------------------

    protected static final String MAPPER_NAME = "rdb.oracle";
    protected static final String PROJECT_NAME = "facility";
    /**
     * Field name under which generic accessors hold the counter; the binding uses it when no typed
     * accessor is given.
     */
    protected static final String nextId_NAME = "nextId";
    protected static final String name_NAME = "name";
    /**
     * Empty: the PType is created with no super types, and getSuperClassNames returns this same
     * array.
     */
    private final static String[][] SUPER_TYPES = {};
    protected static final String JORM_CLASS_NAME = "org.objectweb.jorm.facility.naming.generator.LongGenIncr";

    private PBinder binder;
    private org.objectweb.jorm.metainfo.api.Class moc;
    private PMapper mapper;
    /**
     * Cache of sub-type mappings for getPNameIterator, rebuilt when the number of sub-types
     * changes.
     */
    private PClassMapping[] subPCMs = null;

    public Logger logger;
    public LoggerFactory loggerFactory;

    /**
     * Both name-coder setters reject the call outright; the matching getters below do the same.
     */
    public void setPNameCoder(PNameCoder pnc) throws PException, UnsupportedOperationException {
        throw new UnsupportedOperationException("This class is not a gen class");
    }

    public void setPNameCoder(String fn, PNameCoder pnc)
        throws PException, UnsupportedOperationException {
        throw new UnsupportedOperationException("This class does'nt contain field reference: " + fn);
    }

    /**
     * Both generic-class-mapping setters reject the call, as do the matching getters.
     */
    public void setGenClassMapping(PClassMapping pcm)
        throws UnsupportedOperationException {
        throw new UnsupportedOperationException("This class is not a gen class");
    }

    public void setGenClassMapping(String fn, PClassMapping pcm)
        throws UnsupportedOperationException {
        throw new UnsupportedOperationException("This class does not contain references to generic class");
    }

    /**
     * The argument is ignored; getProjectName always reports the fixed name facility.
     */
    public void setProjectName(String projectname) {
    }

    /**
     * Stores the mapper and the metaclass, then registers the PType and the table columns.
     * setPType goes through the binder, so the binder must already be set when this runs.
     */
    public void init(PMappingCallback m, MetaObject metaclass)
    throws PException {
        if ((logger != null) && (logger.isLoggable(BasicLevel.DEBUG))) {
            logger.log(BasicLevel.DEBUG, "");
        }
        mapper = m;
        moc = (org.objectweb.jorm.metainfo.api.Class) metaclass;

        // Create the PType
        PType ptype = mapper.getPTypeSpace().createPType(JORM_CLASS_NAME, SUPER_TYPES);
        setPType(ptype);

        // Create mapping structures
        RdbPMappingStructuresManager msm = (RdbPMappingStructuresManager) mapper.getPMappingStructuresManager();
        // Name is VARCHAR(252) and Id is NUMBER. The binding's SQL selects rows by Name and stores
        // the counter in Id.
        msm.addTableColumn(JORM_CLASS_NAME, "jf_LongGen",
                           "Name", "VARCHAR(252)",
                           false, true, true);
        msm.addTableColumn(JORM_CLASS_NAME, "jf_LongGen",
                           "Id", "NUMBER",
                           false, false, true);
        // Called after both column declarations for the class.
        msm.classDefined(JORM_CLASS_NAME);
    }

    public PMapper getPMapper() {
        return mapper;
    }

    public PBinder getPBinder() {
        return binder;
    }

    public PNameCoder getPNameCoder()
        throws UnsupportedOperationException {
        throw new UnsupportedOperationException("This class is not a gen class");
    }

    public PNameCoder getPNameCoder(String fn)
        throws UnsupportedOperationException {
        throw new UnsupportedOperationException("This class does'nt contain field reference");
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

    /**
     * Only the exact string rdb.oracle matches; null returns false.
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

    /**
     * init on the new binding sets its status to 4 and clears its name, so a name must be bound
     * before the binding reads or writes.
     */
    public PBinding createPBinding() throws PException {
        if ((logger != null) && (logger.isLoggable(BasicLevel.DEBUG))) {
            logger.log(BasicLevel.DEBUG, "");
        }
        PBinding binding = new LongGenIncrBinding();
        binding.init(this);
        return binding;
    }

    public Iterator getPNameIterator(Object conn) throws PException {
        return getPNameIterator(conn, false, false);
    }

    /**
     * Lists the names stored in jf_LongGen. If executeQuery fails, the statement is closed before
     * the error is wrapped as PExceptionIO. When sub-types are requested and exist, the result is
     * a MultiplePNameIterator over the sub-type mappings, seeded with this class's iterator only
     * when that iterator has at least one name.
     */
    public PNameIterator getPNameIterator(Object conn, boolean withSubType, boolean prefetching)
    throws PException {
        PNameIterator it = null;
        Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
        try {
            PreparedStatement ps = connection.prepareStatement("SELECT jf_LongGen.Name FROM jf_LongGen");
            try {
                it = new LongGenIncrResultIterator(ps, ps.executeQuery(), binder, prefetching);
            } catch (SQLException e) { ps.close(); throw e; }
        } catch (SQLException e) {
            throw new PExceptionIO(e, "SQL problem while computing the PName Iterator: class <" + "LongGenIncr" + ">.");
        }
        if (!withSubType) {
            return it;
        }
        PType ptype = getPType();
        // Reaching here without a PType means init never registered one in the binder.
        if (null == ptype) {
            throw new PException("No Ptype defined for the PClassMapping of the class" + JORM_CLASS_NAME);
        }
        PType[] subTypes = ptype.getSubTypes();
        if (subTypes == null || subTypes.length == 0) {
            return it;
        }
        // Lookups are redone only when the cache is missing or the sub-type count differs. For
        // example, two sub-types found on two calls in a row reuse the two cached mappings.
        if ((this.subPCMs == null) || (this.subPCMs.length != subTypes.length)) {
            PMapper mapper = getPMapper();
            this.subPCMs = new PClassMapping[subTypes.length];
            for (int i = 0; i < subTypes.length; i++) {
                this.subPCMs[i] = mapper.lookup(subTypes[i].getJormName());
            }
        }
        return it.hasNext() ? new MultiplePNameIterator(this.subPCMs, it, conn, prefetching) :
            new MultiplePNameIterator(this.subPCMs, conn, prefetching);
    }

    // nothing to do here
    public void configureRefFields(ReferenceConfigurator rc)
        throws PException, UnsupportedOperationException {
    }

    /**
     * Delegates to the binder, so a null binder makes this throw a NullPointerException.
     */
    public PType getPType() {
        return binder.getPType();
    }

    public void setPType(PType pt) {
        binder.setPType(pt);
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
