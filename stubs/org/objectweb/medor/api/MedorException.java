/*
 * Stand-in for the query library's MedorException: holds only what this project calls.
 */
package org.objectweb.medor.api;

public class MedorException extends Exception {

    public MedorException(String msg) {
        super(msg);
    }
}
