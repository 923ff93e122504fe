package org.objectweb.jorm.api;

import java.util.Iterator;

/**
 * Iterates over names read from the data store; close releases what it holds.
 */
public interface PNameIterator extends Iterator {

    void close();
}
