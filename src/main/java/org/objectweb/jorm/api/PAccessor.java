package org.objectweb.jorm.api;

/**
 * Marks the objects through which a binding reads and writes the fields of a persistent object.
 */
public interface PAccessor {
}
