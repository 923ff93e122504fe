/*
 * Runs the same jobs against each dialect's mapping on that dialect's database: the table is made,
 * then a name is stored, read, updated, tested for, listed and removed. Each row of the parameter
 * list holds a mapper name, a JDBC URL, a user and a password. A test whose mapping class cannot
 * be loaded is skipped rather than failed. The H2 databases outlive their connections and the
 * server databases keep their data, so every test first drops both tables to start empty.
 */
package org.objectweb.jorm.facility.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.objectweb.jorm.api.PBinding;
import org.objectweb.jorm.api.PClassMapping;
import org.objectweb.jorm.api.PExceptionNoDSI;
import org.objectweb.jorm.api.PNameIterator;
import org.objectweb.jorm.facility.naming.example.ExampleAccessor;
import org.objectweb.jorm.facility.naming.example.ExampleLogger;
import org.objectweb.jorm.facility.naming.example.ExampleMapper;

/**
 * The jobs of every dialect, end to end on its database: init creates the table, then a name is
 * stored, read, updated, tested, listed and removed. A dialect is one row; a job that a dialect
 * package does not have is skipped.
 */
@RunWith(Parameterized.class)
public class DialectJobsTest {

    /**
     * Each run is named after its mapper name. The Postgres, MariaDB and Firebird URLs point at a
     * local server unless a system property gives another; the Firebird password also comes from a
     * property.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> dialects() throws Exception {
        return Arrays.asList(new Object[][] {
            {"rdb.oracle", "jdbc:h2:mem:oracle;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", ""},
            {"rdb.db2", "jdbc:h2:mem:db2;MODE=DB2;DB_CLOSE_DELAY=-1", "sa", ""},
            {"rdb", "jdbc:h2:mem:rdb;DB_CLOSE_DELAY=-1", "sa", ""},
            {"rdb.sapdb", "jdbc:h2:mem:sapdb;DB_CLOSE_DELAY=-1", "sa", ""},
            {"rdb.oracle8", "jdbc:h2:mem:oracle8;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", ""},
            {"rdb.sqlserver", "jdbc:h2:mem:sqlserver;MODE=MSSQLServer;DB_CLOSE_DELAY=-1", "sa", ""},
            {"rdb.postgres", System.getProperty("postgres.url",
                "jdbc:postgresql://localhost:5432/test"), "postgres", ""},
            {"rdb.mysql", System.getProperty("mysql.url", "jdbc:mariadb://localhost:3306/test"), "root", ""},
            {"rdb.mckoi", mckoi(), "admin", "admin"},
            {"rdb.firebird", System.getProperty("firebird.url",
                "jdbc:firebird://localhost:3050//var/lib/firebird/3.0/data/tests.fdb"), "sysdba",
                System.getProperty("firebird.password", "")},
        });
    }

    /**
     * A new McKoi database in a fresh folder under target/: only its first connection creates it.
     */
    private static String mckoi() throws Exception {
        // The folder is made under target/, creating target/ when needed. The config file gives
        // relative data and log paths.
        Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "mckoi");
        Files.writeString(dir.resolve("db.conf"),
                          "database_path=./data\nlog_path=./log\nroot_path=configuration\n");
        String url = "jdbc:mckoi:local://" + dir + "/db.conf";
        // The connection opened with create=true builds the database and is closed at once; the
        // tests connect with the plain URL.
        DriverManager.getConnection(url + "?create=true", "admin", "admin").close();
        return url;
    }

    private final String mapperName;
    private final String url;
    private final String user;
    private final String password;
    private Connection conn;
    private ExampleMapper mapper;

    public DialectJobsTest(String mapperName, String url, String user, String password) {
        this.mapperName = mapperName;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * Opens the connection on empty tables.
     */
    @Before
    public void open() throws SQLException {
        conn = DriverManager.getConnection(url, user, password);
        // A failed drop means the table is absent and is ignored. Without the drops, rows from an
        // earlier test would stay in the listings.
        for (String table : new String[] {"jf_LongGen", "jf_ClassId"}) {
            try (Statement st = conn.createStatement()) {
                st.executeUpdate("DROP TABLE " + table);
            } catch (SQLException absent) {
            }
        }
        mapper = new ExampleMapper(conn, new ExampleLogger(false));
    }

    @After
    public void close() throws SQLException {
        conn.close();
    }

    private PClassMapping load(String className) throws Exception {
        try {
            // The class is looked up first so that a dialect package without this mapping makes
            // JUnit skip the test instead of failing it.
            Class.forName("org.objectweb.jorm.facility.naming." + className);
        } catch (ClassNotFoundException e) {
            Assume.assumeNoException(mapperName + " has no " + className, e);
        }
        return mapper.load("org.objectweb.jorm.facility.naming." + className, mapperName);
    }

    /**
     * The stored names; where the mapping also lists with subtypes, that listing of a class with
     * no subtypes must give the same names. A listing closed before its end releases its statement.
     */
    private static List<String> names(PClassMapping pcm, Connection conn) throws Exception {
        // The set compares by identity, so the proxies' equals and hashCode, which the handler
        // would pass on to the targets, are never called. A listing is opened on a recording
        // connection and closed at once; each statement it prepared must have been closed by then.
        Set<Object> open = Collections.newSetFromMap(new IdentityHashMap<>());
        ((PNameIterator) pcm.getPNameIterator(recording(Connection.class, conn, open))).close();
        assertTrue("left open: " + open, open.isEmpty());
        List<String> names = names(pcm.getPNameIterator(conn));
        try {
            // The three-argument listing is found by reflection on the runtime class; a mapping
            // without it throws NoSuchMethodException and the check is skipped. An exception
            // thrown inside the call arrives wrapped in InvocationTargetException and fails the
            // test.
            Method withSubTypes = pcm.getClass().getMethod("getPNameIterator", Object.class,
                                                           boolean.class, boolean.class);
            // The listing is run with sub types on and prefetching off; with no sub types
            // registered it must give exactly the plain listing's names.
            assertEquals(names, names((Iterator) withSubTypes.invoke(pcm, conn, true, false)));
        } catch (NoSuchMethodException noSubtypeListing) {
        }
        return names;
    }

    /**
     * Hands on each call to the target; the statements it prepares are kept in open until closed.
     */
    private static <T> T recording(Class<T> type, Object target, Set<Object> open) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> {
                // Any call named close removes that proxy from open before it is passed on, for
                // statement and connection proxies alike.
                if (method.getName().equals("close")) {
                    open.remove(proxy);
                }
                Object result;
                try {
                    result = method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // The cause is thrown instead of the reflection wrapper, so callers see the
                    // driver's own SQLException.
                    throw e.getCause();
                }
                // Only results that are PreparedStatement are wrapped and recorded; the wrapper
                // shares the same set, so closing it removes it again.
                if (result instanceof PreparedStatement) {
                    result = recording(PreparedStatement.class, result, open);
                    open.add(result);
                }
                return result;
            }));
    }

    private static List<String> names(Iterator it) {
        List<String> names = new ArrayList<>();
        while (it.hasNext()) {
            names.add(it.next().toString());
        }
        return names;
    }

    private static ExampleAccessor accessor(String field, Object value) {
        ExampleAccessor a = new ExampleAccessor();
        // A Long fills a long field; any other value is cast to String, so a value of another type
        // would throw ClassCastException.
        if (value instanceof Long) {
            a.paSetLongField(field, (Long) value);
        } else {
            a.paSetStringField(field, (String) value);
        }
        return a;
    }

    private static void assertRemoved(PBinding b, Connection conn) {
        // Unexport followed by write is how a removal is stored. Afterwards exist must be false
        // and read must throw PExceptionNoDSI.
        b.unexport(conn);
        b.write(conn, new ExampleAccessor());
        assertFalse(b.exist(conn));
        try {
            b.read(conn, new ExampleAccessor());
            fail("read of a removed row");
        } catch (PExceptionNoDSI expected) {
        }
    }

    @Test
    public void longGenIncr() throws Exception {
        PClassMapping gen = load("generator." + mapperName + ".LongGenIncrMapping");
        // Loading the mapping already made its table, so the first listing must be empty.
        assertEquals(List.of(), names(gen, conn));
        PBinding b = gen.createPBinding();
        b.export(conn, gen.getPBinder().decodeString("orders"));
        b.write(conn, accessor("nextId", 10L));
        ExampleAccessor a = new ExampleAccessor();
        b.read(conn, a);
        assertEquals(10L, a.paGetLongField("nextId"));
        // The second write on the same binding is an update of the row, which the following read
        // must show.
        b.write(conn, accessor("nextId", 11L));
        b.read(conn, a);
        assertEquals(11L, a.paGetLongField("nextId"));
        assertTrue(b.exist(conn));
        assertEquals(List.of("orders"), names(gen, conn));
        assertRemoved(b, conn);
    }

    @Test
    public void classId() throws Exception {
        // Like the generator test, but the name is a class name and the stored field is classId.
        PClassMapping classId = load("polymorphid." + mapperName + ".ClassIdMapping");
        PBinding b = classId.createPBinding();
        b.export(conn, classId.getPBinder().decodeString("com.x.Order"));
        b.write(conn, accessor("classId", 3L));
        ExampleAccessor a = new ExampleAccessor();
        b.read(conn, a);
        assertEquals(3L, a.paGetLongField("classId"));
        b.write(conn, accessor("classId", 4L));
        b.read(conn, a);
        assertEquals(4L, a.paGetLongField("classId"));
        assertTrue(b.exist(conn));
        assertEquals(List.of("com.x.Order"), names(classId, conn));
        assertRemoved(b, conn);
    }

    /**
     * IdClass shares the table of ClassId: what one writes, the other reads.
     */
    @Test
    public void idClass() throws Exception {
        // ClassId is loaded first as well, since the test reads IdClass's row back through
        // ClassId.
        PClassMapping classId = load("polymorphid." + mapperName + ".ClassIdMapping");
        PClassMapping idClass = load("polymorphid." + mapperName + ".IdClassMapping");
        PBinding b = idClass.createPBinding();
        // An IdClass name is decoded from a long, so its listing shows it as "8".
        b.export(conn, idClass.getPBinder().decodeLong(8));
        b.write(conn, accessor("className", "com.x.Item"));
        ExampleAccessor a = new ExampleAccessor();
        b.read(conn, a);
        assertEquals("com.x.Item", a.paGetStringField("className"));
        b.write(conn, accessor("className", "com.x.Line"));
        b.read(conn, a);
        assertEquals("com.x.Line", a.paGetStringField("className"));
        assertTrue(b.exist(conn));
        assertEquals(List.of("8"), names(idClass, conn));
        PBinding c = classId.createPBinding();
        // Binding ClassId to the class name that was written last reads back 8, so both mappings
        // work on one row.
        c.bind(classId.getPBinder().decodeString("com.x.Line"));
        c.read(conn, a);
        assertEquals(8L, a.paGetLongField("classId"));
        assertRemoved(b, conn);
        // Removing the row through IdClass also leaves ClassId with nothing to find.
        assertFalse(c.exist(conn));
    }
}
