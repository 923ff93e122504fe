/*
 * Stand-in for the persistence library's PersistenceException: holds only what this project calls.
 */
package org.objectweb.perseus.persistence.api;

public class PersistenceException extends Exception {

    public PersistenceException(String msg) {
        super(msg);
    }
}
