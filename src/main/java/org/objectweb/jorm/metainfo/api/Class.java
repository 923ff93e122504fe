package org.objectweb.jorm.metainfo.api;

/**
 * Meta information on a persistent class.
 */
public interface Class extends MetaObject {
}
