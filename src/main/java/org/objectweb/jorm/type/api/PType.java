package org.objectweb.jorm.type.api;

/**
 * The type of a persistent class.
 */
public interface PType {

    PType[] getSubTypes();

    String getJormName();
}
