/*
 * Iterates a JDBC result set whose first column holds encoded identifiers, and hands each one back
 * as a PName decoded by the binder. The constructor advances the cursor once, so `hasNext` starts
 * as a plain field read. `next()` consumes the current row and clears `isForw`, which makes the
 * following `hasNext()` or `next()` move the cursor first. Once the cursor is exhausted,
 * `hasNext()` closes both the result set and the statement.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb.sapdb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

import org.objectweb.jorm.api.PExceptionIO;
import org.objectweb.jorm.api.PNameIterator;
import org.objectweb.jorm.naming.api.PBinder;

/**
 * <B>Note:</B> If the {@link #prefetching prefetching} was initialized to true,
 * nothing is done in the close() method.
 */
class ClassIdResultIterator implements PNameIterator {
  
  ResultSet rs;
  PBinder binder;
  Object fieldval;
  boolean hasNext, prefetching, isForw;
  PreparedStatement ps;
    
  ClassIdResultIterator(PreparedStatement ps, ResultSet rs, PBinder binder, boolean prefetching) 
      throws SQLException {
    this.ps = ps;
    this.binder = binder;
    this.prefetching = prefetching;
    this.rs = rs;
    // Advancing here means an empty result gives `hasNext` false before any call.
    hasNext = rs.next();
    isForw = true;
  }
  
  public void finalize() throws Throwable{
    if (rs != null)
      rs.close();
    if (ps != null)
      ps.close();
    super.finalize();
  }
  
  public void close() {
    if (!prefetching) {
      if (rs != null) {
        try { rs.close();} catch (Exception e) {}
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
    if (isForw)
      res = hasNext;
    else {
      // `isForw` false means `next()` already used the current row, so the cursor must move before
      // answering.
      isForw = true;
      try {
        hasNext = rs.next();
        res = hasNext;
      } catch (Exception e) {
        throw new PExceptionIO(e, "SQL problem while fetching the next PName.");
      }
    }
    
    if (!res) {
      // The cursor reached the end, we can close all.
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
      if (!isForw){
        hasNext = rs.next();
        isForw = true;
      }
      if (!hasNext) 
        throw new NoSuchElementException();
      isForw = false; // hasNext is not up to date any more
      return binder.decodeString(rs.getString(1));
    } catch (Exception e) {
      throw new NoSuchElementException
        ("Impossible to decode to an ID PName: " + e.getMessage());
    }
  }
  
}
