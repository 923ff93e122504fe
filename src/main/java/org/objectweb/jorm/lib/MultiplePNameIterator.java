package org.objectweb.jorm.lib;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.objectweb.jorm.api.PClassMapping;
import org.objectweb.jorm.api.PNameIterator;

/**
 * Chains the names of a class with those of its subclasses: first the names of the given
 * iterator, when there is one, then the names that each sub-mapping lists, in order. A
 * sub-mapping's names are queried only once the names before them are used up.
 */
public class MultiplePNameIterator implements PNameIterator {

    private final PClassMapping[] subPCMs;
    private final Object conn;
    private int nextSub = 0;
    private Iterator current;

    public MultiplePNameIterator(PClassMapping[] subPCMs, PNameIterator first, Object conn,
                                 boolean prefetching) {
        this.subPCMs = subPCMs;
        this.current = first;
        this.conn = conn;
    }

    public MultiplePNameIterator(PClassMapping[] subPCMs, Object conn, boolean prefetching) {
        this(subPCMs, null, conn, prefetching);
    }

    public boolean hasNext() {
        while (current == null || !current.hasNext()) {
            if (nextSub >= subPCMs.length) {
                return false;
            }
            current = subPCMs[nextSub++].getPNameIterator(conn);
        }
        return true;
    }

    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return current.next();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Closes the iterator in use; the sub-mappings not reached yet were never queried.
     */
    public void close() {
        if (current instanceof PNameIterator) {
            ((PNameIterator) current).close();
        }
    }
}
