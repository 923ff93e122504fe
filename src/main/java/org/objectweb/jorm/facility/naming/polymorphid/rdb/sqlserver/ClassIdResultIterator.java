/*
 * Hands out, one at a time, the PNames decoded by the PBinder from the first column of a JDBC
 * ResultSet. The constructor moves the cursor onto the first row. After that, hasNext and next
 * share the hasNext and isForw flags, so the cursor moves exactly once per element whichever of
 * the two is called first. When hasNext finds no further row, it closes both the ResultSet and its
 * statement. close() releases both only when not prefetching, and finalize closes
 * whatever is still open.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.sqlserver;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

import org.objectweb.jorm.api.PExceptionIO;
import org.objectweb.jorm.api.PNameIterator;
import org.objectweb.jorm.naming.api.PBinder;

/**
 * <code>ClassIdResultIterator</code> provides an iterator over a ResultSet
 * containing encoded PNames.
 */
class ClassIdResultIterator implements PNameIterator {

    // The ResultSet to iterate over.
    ResultSet rs = null;
    // The PBinder to transform DSIs encoded PNames into PName.
    PBinder binder = null;
    // The iterated value.
    Object fieldval = null;
    // Has a next element?
    boolean hasNext = false;
    // True if the iterator is iterating over a resource that must be prefetched
    // otherwise false.
    boolean prefetching = false;

    /*
     * Remembers whether the cursor has already been moved forward, so that
     * "hasNext()" does not move it again.
     */
    boolean isForw = false;

    /**
     * Kept so the statement can be closed together with the ResultSet once iteration runs out.
     */
    PreparedStatement ps = null;
    

    /**
     * Constructor.
     * 
     * @param ps The statement that produced the <code>ResultSet</code>.
     * @param resultSet The <code>ResultSet</code> to iterate over.
     * @param binder The <code>PBinder</code> to transform DSIs encoded PNames into PName.
     * @param prefetching True if the resource must be prefetched.
     * @throws SQLException
     */
    ClassIdResultIterator(PreparedStatement ps, ResultSet resultSet, PBinder binder, 
                          boolean prefetching) throws SQLException {
        this.ps = ps;
        this.binder = binder;
        this.prefetching = prefetching;
        
        this.rs = resultSet;
        // Moving onto the first row here means the first hasNext or next call uses this answer
        // without advancing; an empty result gives hasNext false from the start.
        this.hasNext = rs.next(); 
        this.isForw = true;
    }

    // Frees the resources.
    public void finalize() throws Throwable {
        if (rs!=null) {
            rs.close();
        }
        if (ps!=null) {
            ps.close();
        }
        super.finalize();
    }
    
    /**
     * @see java.util.Iterator#remove()
     */
    public void remove() throws UnsupportedOperationException, IllegalStateException {
        throw new UnsupportedOperationException();
    }
    
    // -----------------------------------------------------------
    // Implementation of the PNameIterator interface
    // -----------------------------------------------------------
    
    /**
     * Closes the ResultSet and its statement unless prefetching.
     */
    public void close() {
        // A prefetching iterator keeps its ResultSet open and its flags untouched, so close() has
        // no effect on it.
        if (!prefetching) {
            if (rs!=null) {
                try {rs.close();} catch (Exception e) {}
                rs = null;
            }
            hasNext = false;
            if (ps != null) {
                try { ps.close(); } catch (Exception e) {}
                ps = null;
            }
            isForw = true;
        }
    }

    /**
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext() {
        boolean res;
        // isForw true means the cursor already sits on the row that next() will return; false
        // means that row was consumed and the cursor must advance first.
        if (isForw) {
            res = hasNext;
        } else {
            isForw = true;
            try {
                hasNext = rs.next();
                res = hasNext;
            } catch (Exception e) {
                throw new PExceptionIO(e, "SQL problem while fetching the next PName.");
            }
        }
        // Once the end is reached both resources are released and nulled, so repeated hasNext
        // calls return false without closing twice.
        if (!res) {
            // No more elements: release the ResultSet and the statement
            try {
                if (rs!=null) {
                    rs.close();
                    rs = null;
                }
                if (ps!=null) {
                    ps.close();
                    ps = null;
                }
            } catch (SQLException e) {
                // If closing fails, the references are still dropped, so no later call tries to
                // close them again.
                rs = null;
                ps = null;
            }
        }
        return res;
    }

    /**
     * @see java.util.Iterator#next()
     */
    public Object next() throws NoSuchElementException {
        try {
            // Lets next() be called without a prior hasNext(): the cursor is advanced here
            // instead.
            if (!isForw) {
                hasNext = rs.next();
                isForw = true;
            }
            if (hasNext) {
                // From this DSI field extract the DSI PName field
                isForw = false;
                return binder.decodeString(rs.getString(1));
            } else {
                throw new NoSuchElementException();
            }
        } catch (Exception e) {
            // Every failure, including running past the last row, surfaces as
            // NoSuchElementException with the cause's message appended.
            throw new NoSuchElementException(
                "Impossible to decode to an ID PName: "+e.getMessage());
        }
    }

}
