/*
 * Resolves the JDBC connection from the kinds of connection object the mapper runtime passes,
 * trying them in a fixed order: a plain Connection, a jorm holder, a persistence holder, then a
 * transaction wrapper.
 */
package org.objectweb.jorm.mapper.rdb.lib;

import java.sql.Connection;

import org.objectweb.jorm.api.ConnectionHolder;
import org.objectweb.jorm.api.PExceptionProtocol;
import org.objectweb.perseus.persistence.api.PersistenceException;
import org.objectweb.transaction.api.ConnectionWrapper;

/**
 * Finds the JDBC connection in the connection objects that the mapper runtime hands on.
 */
public class RdbConnectionWrapper {

    public static Connection narrow2SQL(Object conn) throws PExceptionProtocol {
        if (conn == null) {
            throw new PExceptionProtocol("Impossible to access the data store without connection");
        } else if (conn instanceof Connection) {
            return (Connection) conn;
        } else if (conn instanceof ConnectionHolder) {
            // The held object is cast to Connection; any other type raises ClassCastException.
            return (Connection) ((ConnectionHolder) conn).getCHConnection();
        } else if (conn instanceof org.objectweb.perseus.persistence.api.ConnectionHolder) {
            try {
                // The write connection is asked for, and its PersistenceException becomes a
                // PExceptionProtocol.
                return (Connection) ((org.objectweb.perseus.persistence.api.ConnectionHolder) conn)
                    .getCHConnectionForWrite();
            } catch (PersistenceException pe) {
                throw new PExceptionProtocol(pe, "Impossible to access the data store with this connection: ");
            }
        } else if (conn instanceof ConnectionWrapper) {
            return (Connection) ((ConnectionWrapper) conn).getNonCCIConnection();
        }
        // Reached only for a non-null object of none of these types; its class name goes into the
        // message.
        throw new PExceptionProtocol("Impossible to access the data store with this connection type: "
                                     + conn.getClass().getName());
    }
}
