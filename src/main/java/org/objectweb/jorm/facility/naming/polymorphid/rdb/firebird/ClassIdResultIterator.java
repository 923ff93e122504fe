/*
 * Walks a JDBC result set whose first column holds encoded identifiers, turning each row into a
 * name through the supplied PBinder. The constructor reads the first row ahead. The isForw flag
 * records whether the cursor sits on a row not yet returned, so hasNext can be called repeatedly
 * without skipping rows, and next advances only after the previous row was consumed. Once hasNext
 * finds no more rows, it closes both the result set and the statement.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.firebird;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

import org.objectweb.jorm.api.PExceptionIO;
import org.objectweb.jorm.api.PNameIterator;
import org.objectweb.jorm.naming.api.PBinder;

/**
 * An iterator over ID PNames.
 */
class ClassIdResultIterator implements PNameIterator {
    ResultSet rs;
    PBinder binder;
    Object fieldval;
    boolean hasNext;
    boolean prefetching;
    boolean isForw;
    PreparedStatement ps;

    ClassIdResultIterator(PreparedStatement ps, ResultSet r, PBinder binder,
                          boolean prefetching) throws SQLException {
        this.ps = ps;
        this.binder = binder;
        this.prefetching = prefetching;
        rs = r;
        // Reading ahead here lets the first hasNext answer without moving the cursor.
        hasNext = rs.next();
        isForw = true;
    }
    /**
     * Finalize the iterator by closing the ResultSet and the statement.
     */
    public void finalize() throws Throwable {
        if (rs != null) {
            rs.close();
        }
        if (ps != null) {
            ps.close();
        }
        super.finalize();
    }

    public void close() {
        // A prefetching iterator keeps its result set open on close; only a non-prefetching one
        // closes it and marks itself exhausted.
        if (!prefetching) {
            if (rs != null) {
                try{
                    rs.close();
                } catch (Exception e){}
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
     * Return true if there are other elements.
     * @return true if there are other elements
     */
    public boolean hasNext() {
        boolean res;
        // True means the current row has not been returned yet, so the cached answer still holds;
        // false means next consumed it and the cursor must move first.
        if (isForw) {
            res = hasNext;
        } else {
            isForw = true;
            try {
                res = hasNext = rs.next();
            } catch (Exception e) {
                throw new PExceptionIO(e, "SQL problem while fetching the next PName.");
            }
        }
        if (!res) {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (ps != null) {
                    ps.close();
                    ps = null;
                }
            } catch (SQLException e) {
                rs = null;
                ps = null;
            }
        }
        return res;
    }

    /**
     * Remove the last element that has been returned by next().
     * NOT SUPPORTED
     */
    public void remove() throws UnsupportedOperationException, 
        IllegalStateException {
        throw new UnsupportedOperationException();
    }

    /**
     * Return the next element.
     * @return the next element
     */
    public Object next() throws NoSuchElementException {
        try {
            if (!isForw) {
                hasNext = rs.next();
                isForw = true;
            }
            if (!hasNext) {
                throw new NoSuchElementException();
            }
            // Marks the row as consumed so the following hasNext or next advances the cursor
            // before reading.
            isForw = false;
            return binder.decodeString(rs.getString(1));
        } catch (Exception e) {
            throw new NoSuchElementException("Impossible to decode to an ID PName: "
                    + e.getMessage());
        }
    }
}
