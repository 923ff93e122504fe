package org.objectweb.jorm.api;

/**
 * Root of the persistence exceptions. It is unchecked, so bindings may hold one in a
 * RuntimeException variable and rethrow it.
 */
public class PException extends RuntimeException {

    public PException(String msg) {
        super(msg);
    }

    public PException(Exception nested, String msg) {
        super(msg, nested);
    }
}
