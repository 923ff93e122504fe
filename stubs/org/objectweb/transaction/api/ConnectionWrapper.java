/*
 * Stand-in for the transaction library's ConnectionWrapper interface: holds only what this project
 * calls.
 */
package org.objectweb.transaction.api;

public interface ConnectionWrapper {

    Object getNonCCIConnection();
}
