/*
 * Walks the rows of the Name query and decodes each value into a name with the binder. It reads
 * one row ahead: hasNext stores the result of the last rs.next(), and isForw stays true while that
 * row has not yet been returned by next. A call to next after another next moves the cursor
 * itself. When hasNext finds no further row, it closes the result set and the statement.
 */
package org.objectweb.jorm.facility.naming.generator.rdb.mysql;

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

  LongGenIncrResultIterator(PreparedStatement ps,
                        ResultSet r,
                        PBinder binder,
                        boolean prefetching
                        ) throws SQLException {
    this.ps = ps;
    this.binder = binder;
    this.prefetching = prefetching;
    rs = r;
    // Reads the first row ahead, so an empty result is known right away.
    hasNext = rs.next(); // Position on first element if element there is
    isForw = true;
  }

  public void finalize() throws Throwable {
    if (rs != null) rs.close();
    if (ps != null) ps.close();
    super.finalize();
  }
  /**
   * With prefetching this does nothing, and the cursor and statement stay open.
   */
  public void close() {
    // With prefetching the result set and the statement stay open.
    if (!prefetching) {
      if (rs != null) {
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
  public boolean hasNext() {
    boolean res;
    // If isForw is false, next has already returned the current row, so the cursor moves on
    // exactly once here.
    if (isForw)
      res = hasNext;
    else {
      isForw = true;
      try {
        hasNext = rs.next();
        res = hasNext;
      } catch (Exception e) {
        throw new PExceptionIO(e, "SQL problem while fetching the next PName.");
      }
    }
    // Once no row is left, the JDBC resources are released and the references cleared; this also
    // holds when closing fails.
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
  public Object next() throws NoSuchElementException {
    try {
      if (!isForw) {
        // hasNext was not called after a next
        hasNext = rs.next();
        isForw = true;
      }
      if (!hasNext)
        throw new NoSuchElementException();
      // Marks the row as returned, so the next call to hasNext or next moves the cursor.
      isForw = false;
      return binder.decodeString(rs.getString(1));
    } catch (Exception e) {
      throw new NoSuchElementException("Impossible to decode to an ID PName: "
                                       +e.getMessage());
    }
  }
}
