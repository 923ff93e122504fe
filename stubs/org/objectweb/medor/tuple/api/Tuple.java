/*
 * Stand-in for the query library's Tuple interface: holds only what this project calls.
 */
package org.objectweb.medor.tuple.api;

import org.objectweb.medor.api.MedorException;

public interface Tuple {

    long getLong(int i) throws MedorException;

    String getString(int i) throws MedorException;
}
