/*
 * Turns each row of a JDBC result set into a name by passing the long in its first column to the
 * binder's decodeLong. The cursor reads one row ahead: isForw true means the current row is still
 * unreturned, and next() clears it so the following hasNext() or next() advances first. Once
 * hasNext() sees no more rows, it releases the result set and the statement.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.mysql;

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

  IdClassResultIterator(PreparedStatement ps, ResultSet r, PBinder binder, boolean prefetching)
      throws SQLException {
    this.ps = ps;
    this.binder = binder;
    this.prefetching = prefetching;
    rs = r;
    // Reading ahead here means an empty result is known at once.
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
    // With prefetching set, close() does nothing and leaves the result set and statement open.
    if (prefetching) {
      return;
    }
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

  public void remove() throws UnsupportedOperationException, IllegalStateException {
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
      // Marks the row as consumed, so the next call advances rather than returning it twice.
      isForw = false;
      return binder.decodeLong(rs.getLong(1));
    } catch (Exception e) {
      throw new NoSuchElementException(
          "Impossible to decode to an ID PName: " + e.getMessage());
    }
  }
}
