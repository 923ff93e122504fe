/*
 * Checks that narrow2SQL returns the very same Connection whether it gets it directly or through
 * any of three holder or wrapper interfaces, each given as a lambda. It also checks that a holder
 * which throws, a null, and a String are all refused with PExceptionProtocol.
 */
package org.objectweb.jorm.mapper.rdb.lib;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;
import org.objectweb.jorm.api.ConnectionHolder;
import org.objectweb.jorm.api.PExceptionProtocol;
import org.objectweb.perseus.persistence.api.PersistenceException;
import org.objectweb.transaction.api.ConnectionWrapper;

public class RdbConnectionWrapperTest {

    /**
     * Passes only on PExceptionProtocol; if the connection is accepted, fail is called, and any
     * other exception errors the test.
     */
    private static void assertRefused(Object conn) {
        try {
            RdbConnectionWrapper.narrow2SQL(conn);
            fail("accepted " + conn);
        } catch (PExceptionProtocol expected) {
        }
    }

    @Test
    public void narrowsEveryKindOfConnection() throws Exception {
        // The in-memory database is closed by try-with-resources; the refusal cases below need no
        // open connection.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:narrow", "sa", "")) {
            assertSame(c, RdbConnectionWrapper.narrow2SQL(c));
            assertSame(c, RdbConnectionWrapper.narrow2SQL((ConnectionHolder) () -> c));
            assertSame(c, RdbConnectionWrapper.narrow2SQL(
                (org.objectweb.perseus.persistence.api.ConnectionHolder) () -> c));
            assertSame(c, RdbConnectionWrapper.narrow2SQL((ConnectionWrapper) () -> c));
        }
        // The holder's PersistenceException must surface as PExceptionProtocol.
        assertRefused((org.objectweb.perseus.persistence.api.ConnectionHolder) () -> {
            throw new PersistenceException("closed");
        });
        assertRefused(null);
        assertRefused("jdbc:h2:mem:narrow");
    }
}
