package org.objectweb.jorm.api;

import org.objectweb.jorm.naming.api.PName;

/**
 * The side of a binding that its binder drives.
 */
public interface PBindingCtrl extends PBinding {

    void setPName(PName pn);

    void setStatus(byte s);
}
