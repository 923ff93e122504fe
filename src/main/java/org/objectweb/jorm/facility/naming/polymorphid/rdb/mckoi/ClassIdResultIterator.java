/*
 * Wraps a JDBC result set and its prepared statement as a name iterator, turning the string in
 * column 1 of each row into a name through the binder's decodeString. The constructor reads the
 * first row at once. After that, hasNext and next share two flags, hasNext and isForw, so that the
 * cursor moves forward at most once per element, whichever of the two is called first. When
 * hasNext finds no more rows, it closes both the result set and the statement.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.mckoi;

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
    /**
     * True while hasNext holds the state of the current, not yet returned row; next() clears it so
     * that the following call moves the cursor forward.
     */
    boolean isForw;
    PreparedStatement ps; 
    ClassIdResultIterator(PreparedStatement ps, ResultSet r, PBinder binder,
			  boolean prefetching) throws SQLException {
        this.ps = ps;
        this.binder = binder;
        this.prefetching = prefetching;
	this.rs = r;
	// The first row is read here, so a hasNext() straight after construction only reports the
	// stored flag.
	hasNext = rs.next();
	isForw = true;
    }

    public void finalize() throws Throwable {
        if (this.rs != null)
            this.rs.close();
        if (this.ps != null)
            this.ps.close();
        super.finalize();
    }

    /**
     * Close internal resources used by this <code>PNameIterator</code>
     */
    public void close() {
        // In prefetching mode close() does nothing, so the result set stays open and the iterator
        // keeps its position.
        if (!prefetching) {
            if (this.rs != null) {
                try {
                    this.rs.close();
                } catch (Exception e) {
                }
                this.rs = null;
            }
            this.hasNext = false;
            if (this.ps != null) {
                try { this.ps.close(); } catch (Exception e) {}
                this.ps = null;
            }
            this.isForw = true;
        }
    }

    public boolean hasNext()  {
	boolean res;
	if (this.isForw) {
	    res  = this.hasNext;
	} else {
	    // The previous row was returned by next(), so the cursor moves forward once here and
	    // isForw is set so that next() will not move it again.
	    this.isForw = true;
	    try {
		this.hasNext = this.rs.next();
		res = this.hasNext;
	    } catch (Exception e) {
		throw new PExceptionIO(e, "SQL problem while fetching the next PName.");
	    }
	}
        // Once the rows run out, the result set and statement are released and nulled.
        if (!res) {
            try {
                if (this.rs != null) {
                    this.rs.close();
                    this.rs = null;
                }
                if (this.ps != null) {
                    this.ps.close();
                    this.ps = null;
                }
            } catch (SQLException e) {
                this.rs = null;
                this.ps = null;
            }
        }
        return res;
    }

    public void remove() throws UnsupportedOperationException,
				IllegalStateException {
	throw new UnsupportedOperationException();
    }
    
    public Object next() throws NoSuchElementException {
	try {
	    if (!this.isForw) {
		this.hasNext = this.rs.next();
		this.isForw = true;
	    }

	    if (!this.hasNext)
		throw new NoSuchElementException();

	    // Marks the row as consumed before decoding; even if decoding fails, the next call still
	    // moves past this row.
	    this.isForw = false;
	    return binder.decodeString(rs.getString(1));
	} catch (Exception e) {
	    // Every failure, including the NoSuchElementException thrown above and any SQL error, is
	    // turned into a NoSuchElementException with this message.
	    throw new NoSuchElementException("Impossible to decode to an ID PName: " + e.getMessage());
	}
    }
}
