package org.objectweb.jorm.facility.naming.generator;

/**
 * The persistent long generator: a name and the next id it hands out. The bindings extend it.
 */
public class LongGenIncr {
}
