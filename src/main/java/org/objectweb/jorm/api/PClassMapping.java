package org.objectweb.jorm.api;

import java.util.Iterator;

import org.objectweb.jorm.metainfo.api.MetaObject;
import org.objectweb.jorm.naming.api.PBinder;

/**
 * Maps one persistent class onto the data store and creates its bindings.
 */
public interface PClassMapping {

    void init(PMappingCallback m, MetaObject metaclass) throws PException;

    void setPBinder(PBinder b);

    PBinder getPBinder();

    PBinding createPBinding() throws PException;

    /**
     * The names stored for this class.
     */
    Iterator getPNameIterator(Object conn) throws PException;

    boolean isConform(String mapperName);

    String getClassName();

    /**
     * Configures the reference fields of a class mapping.
     */
    interface ReferenceConfigurator {
    }
}
