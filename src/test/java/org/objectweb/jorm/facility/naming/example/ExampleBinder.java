/*
 * Attaches names to bindings through PBindingCtrl and records state as a status byte: 3 after
 * export, 2 after unexport. Decoding turns a string, or a long written in decimal, into an
 * ExamplePName.
 */
package org.objectweb.jorm.facility.naming.example;

import org.objectweb.jorm.api.PBinding;
import org.objectweb.jorm.api.PBindingCtrl;
import org.objectweb.jorm.api.PExceptionProtocol;
import org.objectweb.jorm.naming.api.PBinder;
import org.objectweb.jorm.naming.api.PName;
import org.objectweb.jorm.type.api.PType;

/**
 * The binder of the example's caller. Export binds the name given as hints and marks the binding
 * new (status 3); unexport marks it removed (status 2).
 */
public class ExampleBinder implements PBinder {

    private PType ptype;

    public PName export(Object conn, PBinding pb) {
        // Export without hints always throws, so every export must pass a name.
        throw new PExceptionProtocol("The example names every binding it exports: give the name as hints");
    }

    public PName export(Object conn, PBinding pb, Object hints) {
        // Hints that are not a PName throw ClassCastException before anything is bound.
        PName pn = (PName) hints;
        bind(pn, pb);
        ((PBindingCtrl) pb).setStatus((byte) 3);
        return pn;
    }

    public void unexport(Object conn, PName pn, PBinding pb) {
        ((PBindingCtrl) pb).setStatus((byte) 2);
    }

    public void bind(PName pn, PBinding pb) {
        ((PBindingCtrl) pb).setPName(pn);
    }

    public void unbind(PBinding pb) {
        ((PBindingCtrl) pb).setPName(null);
    }

    public PType getPType() {
        return ptype;
    }

    public void setPType(PType pt) {
        ptype = pt;
    }

    public PName decodeString(String en) {
        return new ExamplePName(en);
    }

    public PName decodeLong(long en) {
        // For example, 42 becomes "42", and encodeLong parses it back.
        return new ExamplePName(Long.toString(en));
    }
}
