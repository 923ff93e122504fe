/*
 * Walks a JDBC result set row by row, turning each row's first column, a string, into a name
 * through the PBinder's decodeString. The cursor is always kept one row ahead: the constructor and
 * hasNext cache whether a row is waiting, and isForw records whether that cached answer is still
 * current. This lets calls to hasNext and next interleave in any order. Once no row is left, both
 * the result set and the statement are closed and their fields set to null.
 */
package org.objectweb.jorm.facility.naming.generator.rdb.oracle;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

import org.objectweb.jorm.api.PExceptionIO;
import org.objectweb.jorm.api.PNameIterator;
import org.objectweb.jorm.naming.api.PBinder;

class LongGenIncrResultIterator implements PNameIterator {

    ResultSet rs;
    PBinder binder;
    Object fieldval;
    boolean hasNext;
    boolean prefetching;
    boolean isForw;
    PreparedStatement ps;

    LongGenIncrResultIterator(PreparedStatement ps, ResultSet r, PBinder binder, boolean prefetching) throws SQLException {
        this.ps = ps;
        this.binder = binder;
        this.prefetching = prefetching;
        this.rs = r;
        // Reads the first row now, so the first hasNext call can answer without moving the cursor.
        hasNext = rs.next();
        isForw = true;
    }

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
        // With prefetching set, close changes no field, and iteration can carry on.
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
            throws UnsupportedOperationException, IllegalStateException {
        throw new UnsupportedOperationException();
    }

    public Object next() throws NoSuchElementException {
        try {
            if (!isForw) {
                hasNext = rs.next();
                isForw = true;
            }
            if (!hasNext) {
                throw new NoSuchElementException();
            }
            // Marks the current row as used, so the following hasNext or next call advances the
            // cursor first.
            isForw = false;
            return binder.decodeString(rs.getString(1));
        } catch (Exception e) {
            throw new NoSuchElementException(
                    "Impossible to decode to an ID PName: " + e.getMessage());
        }
    }

}
