/*
 * Walks a JDBC result set row by row and turns the string in the first column of each row into a
 * name through the binder's decodeString. The cursor is kept one step ahead. The constructor
 * already moves to the first row. isForw true means the current row has not been handed out yet.
 * next() clears isForw, so the following hasNext() or next() call advances the cursor. When
 * hasNext() finds no further row, it closes the result set and the statement itself.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.oracle8;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

import org.objectweb.jorm.api.PExceptionIO;
import org.objectweb.jorm.api.PNameIterator;
import org.objectweb.jorm.naming.api.PBinder;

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
        this.rs = r;
        // Moving to the first row here means an empty result is known at once, and the first
        // hasNext() call then returns false and releases the resources.
        this.hasNext = rs.next();
        isForw = true;
    }

    public void finalize() throws Throwable {
        if (rs != null)
            rs.close();
        if (ps != null)
            ps.close();
        super.finalize();
    }

    /**
     * @see org.objectweb.jorm.api.PNameIterator#close()
     */
    public void close() {
        // With prefetching set, close() does nothing at all and leaves the result set and
        // statement open.
        if (!prefetching) {
            if (rs!=null) {
                try {
                    rs.close();
                } catch (Exception e) {}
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
        if (isForw) {
            res = hasNext;
        } else {
            // The last row was already returned by next(), so the cursor must move before
            // answering. Repeated hasNext() calls then reuse the stored flag instead of skipping
            // rows.
            isForw = true;
            try {
                res = hasNext = rs.next();
            } catch (Exception e) {
                throw new PExceptionIO(e, "SQL problem while fetching the next PName.");
            }
        }
        if (!res) {
            // Automatically closes the iterator 
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (ps != null) {
                    ps.close();
                    ps = null;
                }
            } catch (SQLException se) {
                rs = null;
                ps = null;
            }
        }
        return res;
    }

    /**
     * @see java.util.Iterator#remove()
     */
    public void remove() 
            throws UnsupportedOperationException, IllegalStateException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see java.util.Iterator#next()
     */
    public Object next() 
            throws NoSuchElementException {
        try {
            if (!isForw) {
                hasNext = rs.next();
                isForw = true;
            }
            if (hasNext) {
            	// Marks the row as consumed so that the next call advances the cursor rather than
            	// returning the same row twice.
            	isForw = false;
                return binder.decodeString(rs.getString(1));
            }
            throw new NoSuchElementException();
        } catch (Exception e) {
            // Any failure, including the NoSuchElementException just thrown or a decoding error,
            // is rethrown as a new NoSuchElementException carrying the cause's message.
            throw new NoSuchElementException(
                "Impossible to decode to an ID PName: " + e.getMessage());
        }
    }

}
