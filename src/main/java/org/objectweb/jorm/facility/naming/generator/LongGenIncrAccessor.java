package org.objectweb.jorm.facility.naming.generator;

import org.objectweb.jorm.api.PAccessor;
import org.objectweb.jorm.api.PException;

/**
 * Reaches the nextId field of a LongGenIncr.
 */
public interface LongGenIncrAccessor extends PAccessor {

    long paGetNextId() throws PException;

    void paSetNextId(long val) throws PException;
}
