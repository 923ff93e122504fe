/*
 * Walks the rows of a result set, turning the first column of each row into a PName by decoding it
 * as a long with the binder. It works with one row of look-ahead: the cursor is moved once in the
 * constructor, and isForw true means hasNext already holds the state of a row not yet returned.
 * next returns that row and clears isForw, so the following hasNext or next advances the cursor.
 * The result set and statement are released once hasNext reports no more rows, or by close when
 * not prefetching.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.oracle8;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

import org.objectweb.jorm.api.PExceptionIO;
import org.objectweb.jorm.api.PNameIterator;
import org.objectweb.jorm.naming.api.PBinder;

class IdClassResultIterator implements PNameIterator {
    ResultSet rs;
    PBinder binder;
    Object fieldval;
    boolean hasNext;
    boolean prefetching;
    boolean isForw;
    PreparedStatement ps;

    IdClassResultIterator(PreparedStatement ps, ResultSet rs, PBinder b, boolean prefetching) throws SQLException {
        this.ps = ps;
        binder = b;
        this.prefetching = prefetching;
        this.rs = rs;
        // Reading the first row here lets hasNext answer without moving the cursor; an empty
        // result leaves hasNext false from the start.
        hasNext = rs.next();
        isForw = true;
    }
    
    /**
     * Last-resort release of the cursor and statement if neither close nor an exhausted hasNext
     * released them.
     */
    public void finalize() throws Throwable {
        if (rs != null)
            rs.close();
        if (ps != null)
            ps.close();
        super.finalize();
    }

    /**
     * When prefetching, close leaves the cursor open so rows stay readable. Otherwise the result
     * set and the statement are closed here.
     */
    public void close() {
        if (!prefetching) {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
                rs = null;
            }
            hasNext = false;
            if (ps != null) {
                try { ps.close(); } catch (Exception e) {}
                ps = null;
            }
            // Resetting isForw makes later hasNext calls return the stored false without touching
            // the now null result set.
            isForw = true;
        }
    }
    
    public boolean hasNext() {
        boolean res;
        if (isForw) {
            res = hasNext;
        } else {
            // The previous row was already returned by next, so the cursor moves on before
            // answering.
            isForw = true;
            try {
                hasNext = rs.next();
                res = hasNext;
            } catch (Exception e) {
                throw new PExceptionIO(e, "SQL problem while fetching the next PName.");
            }
        }
        // Once exhausted, the cursor and statement are released immediately and the fields nulled
        // so they are never closed twice.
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
                // Even when closing fails, the references are dropped so no second close is tried.
                rs = null;
                ps = null;
            }
        }
        return res;
    }

    public void remove()
        throws UnsupportedOperationException, IllegalStateException {
        throw new UnsupportedOperationException();
    }

    public Object next()
        throws NoSuchElementException {
        try {
            // Handles two next calls without hasNext between them. Example with rows 5 and 7: the
            // constructor reads 5; next returns decodeLong(5) and clears isForw; the second next
            // advances to 7 and returns it; a third advances past the end and throws.
            if (!isForw) {
                hasNext = rs.next();
                isForw = true;
            }
            if (hasNext) {
                isForw = false;
                return binder.decodeLong(rs.getLong(1));
            } else {
                throw new NoSuchElementException();
            }
        } catch (Exception e) {
            throw new NoSuchElementException
                ("Impossible to decode to an ID PName: " + e.getMessage());
        }
    }

}
