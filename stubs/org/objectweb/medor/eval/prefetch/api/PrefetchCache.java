/*
 * Stand-in for the query library's PrefetchCache interface: holds only what this project calls.
 */
package org.objectweb.medor.eval.prefetch.api;

import org.objectweb.medor.api.MedorException;
import org.objectweb.medor.tuple.api.Tuple;

public interface PrefetchCache {

    /**
     * The tuple prefetched for the given name, mapping and transaction context, or null.
     */
    Tuple getPrefetchTuple(Object pname, Object mapping, Object txctx) throws MedorException;
}
