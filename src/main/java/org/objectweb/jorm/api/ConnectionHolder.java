package org.objectweb.jorm.api;

/**
 * Holds the connection of the data store.
 */
public interface ConnectionHolder {

    Object getCHConnection();
}
