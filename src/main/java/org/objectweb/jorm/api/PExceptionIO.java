package org.objectweb.jorm.api;

/**
 * Raised when the data store fails or a statement does not change the expected rows.
 */
public class PExceptionIO extends PException {

    public PExceptionIO(String msg) {
        super(msg);
    }

    public PExceptionIO(Exception nested) {
        super(nested, nested.getMessage());
    }

    public PExceptionIO(Exception nested, String msg) {
        super(nested, msg);
    }
}
