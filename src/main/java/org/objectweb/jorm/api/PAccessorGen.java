package org.objectweb.jorm.api;

/**
 * An accessor that reaches fields by name instead of by typed methods.
 */
public interface PAccessorGen extends PAccessor {

    long paGetLongField(String fieldName) throws PException;

    void paSetLongField(String fieldName, long value) throws PException;

    String paGetStringField(String fieldName) throws PException;

    void paSetStringField(String fieldName, String value) throws PException;
}
