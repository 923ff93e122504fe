package org.objectweb.jorm.api;

import org.objectweb.jorm.type.api.PTypeSpace;
import org.objectweb.medor.eval.prefetch.api.PrefetchCache;

/**
 * The mapper runtime, as the class mappings see it.
 */
public interface PMapper {

    PTypeSpace getPTypeSpace();

    /**
     * The structures manager of the data store; the rdb mappings cast it to
     * RdbPMappingStructuresManager.
     */
    Object getPMappingStructuresManager();

    PClassMapping lookup(String className) throws PException;

    PrefetchCache getPrefetchCache();
}
