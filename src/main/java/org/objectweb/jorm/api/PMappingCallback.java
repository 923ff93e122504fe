package org.objectweb.jorm.api;

/**
 * The mapper, as handed to a class mapping at init.
 */
public interface PMappingCallback extends PMapper {
}
