package org.objectweb.jorm.naming.api;

/**
 * Encodes and decodes names of referenced classes.
 */
public interface PNameCoder {
}
