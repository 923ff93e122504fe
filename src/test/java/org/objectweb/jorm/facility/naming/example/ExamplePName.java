package org.objectweb.jorm.facility.naming.example;

import org.objectweb.jorm.naming.api.PName;

/**
 * A name of the example's caller: a string, or a long written as a string.
 */
public class ExamplePName implements PName {

    private final String value;

    public ExamplePName(String value) {
        this.value = value;
    }

    public String encodeString() {
        return value;
    }

    public long encodeLong() {
        return Long.parseLong(value);
    }

    public String toString() {
        return value;
    }
}
