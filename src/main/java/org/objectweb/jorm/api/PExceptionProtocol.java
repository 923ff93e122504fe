package org.objectweb.jorm.api;

/**
 * Raised when an operation is called out of order or with a wrong argument.
 */
public class PExceptionProtocol extends PException {

    public PExceptionProtocol(String msg) {
        super(msg);
    }

    public PExceptionProtocol(Exception nested, String msg) {
        super(nested, msg);
    }
}
