package org.objectweb.jorm.facility.naming.generator;

/**
 * Base of the class mappings of LongGenIncr.
 */
public abstract class LongGenIncrMgr {
}
