package org.objectweb.jorm.naming.api;

import org.objectweb.jorm.api.PBinding;
import org.objectweb.jorm.api.PException;
import org.objectweb.jorm.type.api.PType;

/**
 * Names the bindings of one class and decodes the values that the data store holds.
 */
public interface PBinder {

    PName export(Object conn, PBinding pb) throws PException;

    PName export(Object conn, PBinding pb, Object hints) throws PException;

    void unexport(Object conn, PName pn, PBinding pb) throws PException;

    void bind(PName pn, PBinding pb) throws PException;

    void unbind(PBinding pb) throws PException;

    PType getPType();

    void setPType(PType pt);

    PName decodeString(String en) throws PException;

    PName decodeLong(long en) throws PException;
}
