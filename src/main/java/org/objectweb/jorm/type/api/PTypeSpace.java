package org.objectweb.jorm.type.api;

/**
 * Creates and holds the types of the persistent classes.
 */
public interface PTypeSpace {

    PType createPType(String name, String[][] superTypes);
}
