/*
 * Checks on the rdb.db2 mappings over an in-memory H2 database in DB2 mode how a binding handles
 * its status, its accessor, its key, a prefetched tuple and a listing with sub types. Each test
 * opens a fresh connection and loads the LongGenIncrMapping into a new mapper. The in-memory
 * database has no close delay, so it is dropped when the connection closes after each test, and
 * the next test starts with no tables.
 */
package org.objectweb.jorm.facility.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.objectweb.jorm.api.PAccessor;
import org.objectweb.jorm.api.PBinding;
import org.objectweb.jorm.api.PBindingCtrl;
import org.objectweb.jorm.api.PClassMapping;
import org.objectweb.jorm.api.PExceptionIO;
import org.objectweb.jorm.api.PExceptionProtocol;
import org.objectweb.jorm.facility.naming.example.ExampleAccessor;
import org.objectweb.jorm.facility.naming.example.ExampleLogger;
import org.objectweb.jorm.facility.naming.example.ExampleMapper;
import org.objectweb.jorm.facility.naming.generator.rdb.db2.LongGenIncrMapping;
import org.objectweb.medor.api.MedorException;
import org.objectweb.medor.eval.prefetch.api.PrefetchCache;
import org.objectweb.medor.tuple.api.Tuple;

/**
 * The rules that the bindings and mappings of every dialect rest on, each once, on rdb.db2 over
 * H2.
 */
public class BindingRulesTest {

    private static final String GEN = "org.objectweb.jorm.facility.naming.generator.";
    private static final String POLY = "org.objectweb.jorm.facility.naming.polymorphid.";

    private Connection conn;
    private Tuple prefetched;
    private ExampleMapper mapper;
    private PClassMapping gen;

    @Before
    public void open() throws Exception {
        conn = DriverManager.getConnection("jdbc:h2:mem:rules;MODE=DB2", "sa", "");
        // The prefetch cache returns the prefetched field for every lookup. That field stays null
        // until a test sets it, so reads fall back to the database until then.
        mapper = new ExampleMapper(conn, new ExampleLogger(false)) {
            public PrefetchCache getPrefetchCache() {
                return (pname, mapping, txctx) -> prefetched;
            }
        };
        gen = mapper.load(GEN + "rdb.db2.LongGenIncrMapping", "rdb.db2");
    }

    @After
    public void close() throws SQLException {
        conn.close();
    }

    /**
     * Exporting a new name and then writing stores one row for it, with nextId as given.
     */
    private PBinding stored(String name, long nextId) {
        PBinding b = gen.createPBinding();
        b.export(conn, gen.getPBinder().decodeString(name));
        ExampleAccessor a = new ExampleAccessor();
        a.paSetLongField("nextId", nextId);
        b.write(conn, a);
        return b;
    }

    /**
     * Only PExceptionProtocol counts as a refusal; any other exception leaves this method and
     * fails the test.
     */
    private static void assertRefused(Runnable action) {
        try {
            action.run();
            fail("not refused");
        } catch (PExceptionProtocol expected) {
        }
    }

    @Test
    public void stateTableRefusesAndStatusFourWritesNothing() {
        // A binding that is only bound, not exported, writes no row, so exist is expected to stay
        // false afterwards.
        PBinding b = gen.createPBinding();
        b.bind(gen.getPBinder().decodeString("n"));
        b.write(conn, new ExampleAccessor());
        assertFalse(b.exist(conn));
        ((PBindingCtrl) b).setStatus((byte) 3);
        assertRefused(() -> b.read(conn, new ExampleAccessor()));
        ((PBindingCtrl) b).setStatus((byte) 0);
        assertRefused(() -> b.write(conn, new ExampleAccessor()));
        assertRefused(() -> b.exist(conn));
    }

    @Test
    public void wrongAccessorTypeIsRefused() {
        PBinding b = gen.createPBinding();
        b.export(conn, gen.getPBinder().decodeString("n"));
        assertRefused(() -> b.write(conn, new PAccessor() { }));
    }

    @Test
    public void writeThatChangesNoRowReportsItsSql() {
        // Status 1 on a name with no row makes write issue an update that changes nothing; the
        // error is expected to carry the update's SQL text.
        PBinding b = gen.createPBinding();
        b.bind(gen.getPBinder().decodeString("absent"));
        ((PBindingCtrl) b).setStatus((byte) 1);
        try {
            b.write(conn, new ExampleAccessor() {{ paSetLongField("nextId", 1); }});
            fail("an update of no row passed");
        } catch (PExceptionIO e) {
            assertTrue(e.getMessage(), e.getMessage().contains("UPDATE jf_LongGen SET Id = ? WHERE Name = ?"));
        }
    }

    /**
     * init declares the key of the table, so a second insert of one name fails.
     */
    @Test
    public void insertOfAStoredNameFails() {
        // The first call stores the row and the second hits the declared key, which is expected to
        // surface as PExceptionIO.
        stored("n", 1);
        try {
            stored("n", 2);
            fail("a second row for one name");
        } catch (PExceptionIO expected) {
        }
    }

    @Test
    public void readTakesThePrefetchedTupleAndFallsBackToTheDatabase() {
        // With no tuple prefetched yet, the read with context "tx" returns the stored value 5 from
        // the database.
        PBinding b = stored("n", 5);
        ExampleAccessor a = new ExampleAccessor();
        b.read(conn, a, "tx");
        assertEquals(5L, a.paGetLongField("nextId"));
        // The tuple knows only column 1, as a long, so the read must take nextId from that column;
        // 42 in place of the stored 5 shows the cached tuple wins.
        prefetched = new Tuple() {
            public long getLong(int i) throws MedorException {
                if (i != 1) {
                    throw new MedorException("no column " + i);
                }
                return 42;
            }

            public String getString(int i) throws MedorException {
                throw new MedorException("no string column");
            }
        };
        b.read(conn, a, "tx");
        assertEquals(42L, a.paGetLongField("nextId"));
    }

    private static List<String> names(Iterator it) {
        List<String> names = new ArrayList<>();
        while (it.hasNext()) {
            names.add(it.next().toString());
        }
        return names;
    }

    @Test
    public void listingWithSubtypesChainsTheSubMappings() throws Exception {
        LongGenIncrMapping m = (LongGenIncrMapping) gen;
        stored("a", 1);
        assertEquals(List.of("a"), names(m.getPNameIterator(conn, true, false)));
        PClassMapping classId = mapper.load(POLY + "rdb.db2.ClassIdMapping", "rdb.db2");
        // Creating the ClassId type with the generator's class as its super type makes ClassId a
        // sub type, so its mapping joins the generator's listing with sub types.
        mapper.getPTypeSpace().createPType(classId.getClassName(), new String[][] {{gen.getClassName()}});
        PBinding c = classId.createPBinding();
        c.export(conn, classId.getPBinder().decodeString("sub"));
        c.write(conn, new ExampleAccessor() {{ paSetLongField("classId", 1); }});
        // The generator's own names come first, then those of each sub mapping.
        assertEquals(List.of("a", "sub"), names(m.getPNameIterator(conn, true, false)));
        PBinding a = gen.createPBinding();
        a.bind(gen.getPBinder().decodeString("a"));
        // Unexport followed by write removes "a", so the generator's own listing is empty and only
        // the sub mapping's name is left.
        a.unexport(conn);
        a.write(conn, new ExampleAccessor());
        assertEquals(List.of("sub"), names(m.getPNameIterator(conn, true, false)));
    }
}
