package org.objectweb.jorm.api;

/**
 * The side of a class mapping that the mapper drives while it loads the mappings.
 */
public interface PClassMappingCtrl {

    void configureRefFields(PClassMapping.ReferenceConfigurator rc) throws PException;
}
