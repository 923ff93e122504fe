/*
 * Holds field values in a map keyed by field name, with longs boxed.
 */
package org.objectweb.jorm.facility.naming.example;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.jorm.api.PAccessorGen;

/**
 * The fields of one persistent object of the example's caller, reached by field name.
 */
public class ExampleAccessor implements PAccessorGen {

    private final Map<String, Object> fields = new HashMap<>();

    public long paGetLongField(String fieldName) {
        // Reading an unset long unboxes null and throws NullPointerException; a field last set as
        // a String throws ClassCastException.
        return (Long) fields.get(fieldName);
    }

    public void paSetLongField(String fieldName, long value) {
        fields.put(fieldName, value);
    }

    public String paGetStringField(String fieldName) {
        return (String) fields.get(fieldName);
    }

    public void paSetStringField(String fieldName, String value) {
        fields.put(fieldName, value);
    }
}
