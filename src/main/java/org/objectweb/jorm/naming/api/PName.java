package org.objectweb.jorm.naming.api;

/**
 * A persistent name, encoded to the value stored in the data store.
 */
public interface PName {

    String encodeString() throws org.objectweb.jorm.api.PException;

    long encodeLong() throws org.objectweb.jorm.api.PException;
}
