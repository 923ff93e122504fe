/*
 * Stand-in for the persistence library's ConnectionHolder interface: holds only what this project
 * calls.
 */
package org.objectweb.perseus.persistence.api;

public interface ConnectionHolder {

    Object getCHConnectionForWrite() throws PersistenceException;
}
