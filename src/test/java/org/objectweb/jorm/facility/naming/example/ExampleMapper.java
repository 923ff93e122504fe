package org.objectweb.jorm.facility.naming.example;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.jorm.api.PClassMapping;
import org.objectweb.jorm.api.PExceptionProtocol;
import org.objectweb.jorm.api.PMappingCallback;
import org.objectweb.jorm.mapper.rdb.lib.RdbPMappingStructuresManager;
import org.objectweb.jorm.type.api.PTypeSpace;
import org.objectweb.jorm.util.api.Loggable;
import org.objectweb.medor.eval.prefetch.api.PrefetchCache;
import org.objectweb.util.monolog.api.Logger;

/**
 * The mapper runtime of the example's caller, on one JDBC connection. It has no prefetch cache.
 */
public class ExampleMapper implements PMappingCallback {

    private final PTypeSpace typeSpace = new ExamplePType.Space();
    private final RdbPMappingStructuresManager structures;
    private final Map<String, PClassMapping> mappings = new HashMap<>();
    private final Logger logger;

    public ExampleMapper(Connection connection, Logger logger) {
        this.structures = new RdbPMappingStructuresManager(connection);
        this.logger = logger;
    }

    /**
     * Loads the class mapping of the given class name for the given mapper name, gives it a
     * binder and the logger, and initialises it: its tables are created.
     */
    public PClassMapping load(String mappingClassName, String mapperName) throws Exception {
        PClassMapping pcm = (PClassMapping) Class.forName(mappingClassName)
            .getDeclaredConstructor().newInstance();
        if (!pcm.isConform(mapperName)) {
            throw new PExceptionProtocol(mappingClassName + " does not conform to " + mapperName);
        }
        pcm.setPBinder(new ExampleBinder());
        ((Loggable) pcm).setLogger(logger);
        pcm.init(this, null);
        mappings.put(pcm.getClassName(), pcm);
        return pcm;
    }

    public PTypeSpace getPTypeSpace() {
        return typeSpace;
    }

    public Object getPMappingStructuresManager() {
        return structures;
    }

    public PClassMapping lookup(String className) {
        return mappings.get(className);
    }

    public PrefetchCache getPrefetchCache() {
        return null;
    }
}
