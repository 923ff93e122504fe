/*
 * Wraps a JDBC result set as a PNameIterator, turning the string in column 1 of each row into a
 * PName through the PBinder. The constructor reads the first row ahead, and the isForw flag
 * records whether the cursor is already on a row that has not yet been returned. next() clears
 * isForw, so the next hasNext() or next() call moves the cursor on. When hasNext() finds no row
 * left it closes both the result set and the statement. close() acts only when prefetching is
 * false, and finalize closes whatever is still open.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.postgres;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

import org.objectweb.jorm.api.PExceptionIO;
import org.objectweb.jorm.api.PNameIterator;
import org.objectweb.jorm.naming.api.PBinder;

/**
 * Iterator used to retrieve a list of PName as result of a query.
 *
 */
class ClassIdResultIterator implements PNameIterator {

    /**
     * The object encapsulating the JDBC resultset
     */
    ResultSet rs;

    /**
     * PBinder creating the PName
     */
    PBinder binder;

    /**
     * Attribute which will be used to build up the PName
     */
    Object fieldval;

    /**
     * boolean which remember if another result exists or not
     */
    boolean hasNext;

    /**
     * if true, don't close rs on close()
     */
    boolean prefetching;

    /**
     * indicate in which direction we are
     */
    boolean isForw;

    /**
     * The prepared statement
     */
    PreparedStatement ps;

    /**
     * Constructor
     * @param ps The JDBC prepared statement
     * @param r The JDBC resultset
     * @param binder The PBinder building PNames
     * @param prefetching if true, don't call rs.close() on close()
     */
    ClassIdResultIterator(PreparedStatement ps, ResultSet r,
                          PBinder binder, boolean prefetching)
        throws SQLException {
        this.ps = ps;
        this.binder = binder;
        this.prefetching = prefetching;
        rs = r;
        // Reads the first row ahead so that hasNext() can answer without moving the cursor. An
        // empty result makes this false at once.
        hasNext = rs.next();
        // isForw true means the hasNext field already describes the current, not yet returned row.
        isForw = true;
    }

    /**
     * Finilize method which ensures that JDBC elements associated must be closed
     */
    public void finalize() throws Throwable {
        // rs or ps may already be null here, because hasNext() and close() drop them once they are
        // closed.
        if (rs != null) rs.close();
        if (ps != null) ps.close();
        super.finalize();
    }

    /**
     *  Iterface Method
     * @see org.objectweb.jorm.api.PNameIterator#close
     */
    public void close() {
        // With prefetching, close() leaves the result set, the cursor and both flags as they are.
        if (!prefetching) {
            if (rs != null) {
                try {
                    // A failure while closing is swallowed, so close() never throws.
                    rs.close();
                } catch (Exception e) {
                    // TODO: c'est vraiment pas propre...
                }
                rs = null;
            }
            // Makes the iterator report no more rows from now on.
            hasNext = false;
            if (ps != null) {
                try { ps.close(); } catch (Exception e) {}
                ps = null;
            }
            isForw = true;
        }
    }


    /**
     * Returns true if there is another value in the associated resultset
     * @return True if there is another value in the associated resultset
     * @see java.util.Iterator#hasNext
     * @see org.objectweb.jorm.api.PNameIterator#hasNext
     */
    public boolean hasNext() {
        boolean res = false;
        // The cached answer is returned, so calling hasNext() twice in a row does not skip a row.
        if (isForw) {
            res = hasNext;
        } else {
            // next() consumed the last row, so the cursor moves now and isForw is set again so
            // that next() will not move it a second time.
            isForw = true;
            try {
                hasNext = rs.next();
                res = hasNext;
            } catch (Exception e) {
                throw new PExceptionIO(e, "SQL problem while fetching the next PName.");
            }
        }
        // When the rows are exhausted the JDBC resources are freed. Setting the references to null
        // keeps finalize from closing them again.
        if (!res) {
            // Free JDBC resources if possible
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
                // Even if closing fails, the references are dropped so that no second close is
                // tried.
                rs = null;
                ps = null;
            }
        }
        return res;
    }

    /**
     * Removes the last element returned by this iterator
     * @exception UnsupportedOperationException
     * If the remove operation is not supported by this Iterator
     * @see java.util.Iterator#remove
     */
    public void remove() throws UnsupportedOperationException,
        IllegalStateException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the next PName result in the associated JDBC resultset
     * @return The next PName result in the associated JDBC resultset
     * @exception NoSuchElementException If there is no such remaining element
     * @see java.util.Iterator#next
     */
    public Object next() throws NoSuchElementException {
        try  {
            // Moves the cursor only when the previous row was returned and hasNext() was not
            // called in between.
            if (!isForw) {
                hasNext = rs.next();
                isForw = true;
            }
            if (!hasNext) {
                throw new NoSuchElementException();
            } else {
                // Marks the row as consumed so that the following call moves the cursor on.
                isForw = false;
                return binder.decodeString(rs.getString(1));
            }
        } catch (Exception e) { // Encapsule all exception
            // Every failure, including the "no row" case thrown just above, comes out as a
            // NoSuchElementException that carries the cause's message.
            throw new NoSuchElementException("Impossible to decode to an ID PName: " +
                                             e.getMessage());
        }
    }

}
