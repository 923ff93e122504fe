package org.objectweb.jorm.metainfo.api;

/**
 * Meta information on a persistent element.
 */
public interface MetaObject {
}
