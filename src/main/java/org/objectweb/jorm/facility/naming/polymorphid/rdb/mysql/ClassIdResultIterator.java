/*
 * Walks an already executed JDBC result set and turns column 1 of each row into a PName by passing
 * it to the binder's decodeString. hasNext and next share a one-row lookahead. The constructor
 * advances the cursor once. next consumes the current row and clears isForw, so the following
 * hasNext or next call moves the cursor again. Once no row remains, hasNext closes both the result
 * set and the statement.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

import org.objectweb.jorm.api.PExceptionIO;
import org.objectweb.jorm.api.PNameIterator;
import org.objectweb.jorm.naming.api.PBinder;

class ClassIdResultIterator
        implements PNameIterator {

    ResultSet rs;

    PBinder binder;

    Object fieldval;

    /**
     * Result of the last rs.next() call; it is meaningful only while isForw is true.
     */
    boolean hasNext;

    boolean prefetching;

    // is the cursor already positioned on the next row?
    boolean isForw;

    PreparedStatement ps;

    ClassIdResultIterator(PreparedStatement ps, ResultSet resultSet,
            PBinder binder, boolean prefetching)
            throws SQLException {
        this.ps = ps;
        this.binder = binder;
        this.prefetching = prefetching;
        this.rs = resultSet;
        // Moves to the first row right away, so the first hasNext answers from the flag without
        // touching the cursor.
        hasNext = this.rs.next();
        this.isForw = true;
    }

    public void finalize()
            throws Throwable {
        if (rs != null) {
            rs.close();
        }
        if (ps != null) {
            ps.close();
        }
        super.finalize();
    }

    public void close() {
        // When prefetching is set, close leaves the cursor open and the iteration state unchanged.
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
            isForw = true;
        }
    }

    public boolean hasNext() {
        boolean res;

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

    public void remove()
            throws UnsupportedOperationException,
            IllegalStateException {
        throw new UnsupportedOperationException();
    }

    public Object next()
            throws NoSuchElementException {
        try {
            if (!isForw) {
                hasNext = rs.next();
                isForw = true;
            }

            if (!hasNext) {
                throw new NoSuchElementException();
            }

            // The flag is cleared before reading, but the cursor has not moved yet, so getString
            // still reads the row just checked.
            isForw = false;

            return binder.decodeString(rs.getString(1));
        } catch (Exception e) {
            // Every failure is rethrown as a NoSuchElementException with the cause's message,
            // including the one thrown above when no row is left.
            throw new NoSuchElementException("Impossible to decode to an ID PName: " + e.getMessage());
        }
    }

}
