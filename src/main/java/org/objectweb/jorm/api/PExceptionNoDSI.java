package org.objectweb.jorm.api;

/**
 * Raised when no data store instance answers to a name.
 */
public class PExceptionNoDSI extends PException {

    public PExceptionNoDSI(String msg) {
        super(msg);
    }
}
