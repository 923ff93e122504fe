package org.objectweb.jorm.facility.naming.polymorphid;

import org.objectweb.jorm.api.PAccessor;
import org.objectweb.jorm.api.PException;

/**
 * Reaches the fields of a ClassId: the class id and the class name.
 */
public interface ClassIdAccessor extends PAccessor {

    long paGetClassId() throws PException;

    void paSetClassId(long val) throws PException;

    String paGetClassName() throws PException;

    void paSetClassName(String val) throws PException;
}
