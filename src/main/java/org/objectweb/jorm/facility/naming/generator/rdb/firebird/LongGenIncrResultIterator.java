/*
 * Walks a JDBC result set of name strings, turning each into a PName through the PBinder's
 * decodeString. It keeps one row of lookahead: hasNext records whether the row at the cursor
 * exists, and isForw says whether that row is still unreturned. next marks the row returned, and
 * the following hasNext or next advances the cursor first. When the rows run out, hasNext closes
 * the result set and the statement.
 */
package org.objectweb.jorm.facility.naming.generator.rdb.firebird;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

import org.objectweb.jorm.api.PExceptionIO;
import org.objectweb.jorm.api.PNameIterator;
import org.objectweb.jorm.naming.api.PBinder;

class LongGenIncrResultIterator
  implements PNameIterator {
  ResultSet rs;
  PBinder binder;
  Object fieldval;
  boolean hasNext;
  boolean prefetching;
  boolean isForw;
  PreparedStatement ps;

  LongGenIncrResultIterator(PreparedStatement ps, ResultSet r,
                            PBinder binder, boolean prefetching)
    throws SQLException {
    this.ps = ps;
    this.binder = binder;
    this.prefetching = prefetching;
    rs = r;
    // Positions on the first row at once, so an empty result is known before the first call.
    hasNext = rs.next();
    isForw = true;
  }


  public void finalize() throws Throwable {
    if (rs != null)
      rs.close();
    if (ps != null)
      ps.close();
    super.finalize();
  }

  public void close() {
    // With prefetching the result set and statement are left open and the state untouched.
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
    // isForw true means the row at the cursor has not been returned yet; otherwise next already
    // used it and the cursor is moved on here.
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
    // On exhaustion both JDBC objects are released; a failure while closing just drops the
    // references, so later calls never touch a closed set.
    if (!res){
      
      try{
        if (rs != null) {
          rs.close(); rs = null; 
        }
        if(ps != null) {
          ps.close(); ps = null; 
        }

      }catch(SQLException ex){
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
      // Advancing here lets callers call next repeatedly without hasNext in between.
      if (!isForw) {
        hasNext = rs.next();
        isForw = true;
      }
      if (hasNext) {
        isForw = false;
        return binder.decodeString(rs.getString(1));
      } else
        throw new NoSuchElementException();
    } catch (Exception e) {
      // Every failure, including the plain end of rows and any decoding or SQL error, comes out as
      // a NoSuchElementException carrying the cause's message.
      throw new NoSuchElementException("Impossible to decode to an ID PName: " 
                                       + e.getMessage());
    }
  }
}
