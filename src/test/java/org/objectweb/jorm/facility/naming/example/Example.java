/*
 * Runs a class-name and id-generator mapping against a real database from the command line. It
 * loads up to three class mappings by name, then, for each name=number item, writes a generator
 * row and a class-name/class-id row and reads each one back. All of this shares one JDBC
 * connection and one list of bindings. The order matters: every store happens first, then every
 * loaded mapping lists its names, then each stored binding is removed. The connection is closed
 * last.
 */
package org.objectweb.jorm.facility.naming.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.objectweb.jorm.api.PBinding;
import org.objectweb.jorm.api.PClassMapping;
import org.objectweb.jorm.api.PException;

/**
 * Plays the mapper runtime that uses this library: for each item name=number it stores a
 * generator and a class name/class id pair, reads them back, lists the stored names and removes
 * them again. Every value printed is read back from the database. A dialect package that has no
 * generator, or no class id pair, skips that part.
 *
 * Usage: Example mapperName jdbcUrl user password name=number ...
 */
public class Example {

    /**
     * The trailing dot lets load append a relative name directly, so mapper "m" gives
     * org.objectweb.jorm.facility.naming.generator.m.LongGenIncrMapping.
     */
    static final String PACKAGE = "org.objectweb.jorm.facility.naming.";

    public static void main(String[] args) throws Exception {
        // With fewer than four arguments the program exits with status 2 before any connection is
        // opened.
        if (args.length < 4) {
            System.err.println("Usage: Example mapperName jdbcUrl user password name=number ...");
            System.exit(2);
        }
        String mapperName = args[0];
        Connection conn = DriverManager.getConnection(args[1], args[2], args[3]);
        ExampleMapper mapper = new ExampleMapper(conn, new ExampleLogger(false));
        // Each of the three mappings may come back null if its class is absent; every later use
        // checks for null before touching it.
        PClassMapping gen = load(mapper, "generator." + mapperName + ".LongGenIncrMapping", mapperName);
        PClassMapping classId = load(mapper, "polymorphid." + mapperName + ".ClassIdMapping", mapperName);
        PClassMapping idClass = load(mapper, "polymorphid." + mapperName + ".IdClassMapping", mapperName);
        List<PBinding> stored = new ArrayList<>();
        for (int i = 4; i < args.length; i++) {
            // A limit of 2 keeps everything after the first '=', so "a=b=3" yields the number text
            // "b=3" and is skipped. An item with no '=' parses the empty string and is skipped
            // too.
            String[] item = args[i].split("=", 2);
            long number;
            try {
                number = Long.parseLong(item.length == 2 ? item[1] : "");
            } catch (NumberFormatException e) {
                System.out.println("skipped " + args[i] + ": no name=number");
                continue;
            }
            if (gen != null) {
                // One item can add up to two bindings, and removal later walks them in the order
                // they were added.
                stored.add(storeGenerator(conn, gen, item[0], number));
            }
            if (classId != null) {
                stored.add(storeClassId(conn, classId, idClass, item[0], number));
            }
        }
        // Mappings print in the order generator, ClassId, IdClass, so the listing runs before any
        // removal and shows every stored name.
        for (PClassMapping pcm : new PClassMapping[] {gen, classId, idClass}) {
            if (pcm != null) {
                System.out.println(simpleName(pcm) + " lists " + names(pcm, conn));
            }
        }
        // Only the generator and IdClass bindings are in the list, so removal runs through them
        // and never through the ClassId binding.
        for (PBinding b : stored) {
            remove(conn, b);
        }
        conn.close();
    }

    /**
     * Only ClassNotFoundException becomes null, printed with the last segment ("x.ClassIdMapping"
     * gives "ClassIdMapping"); a non-conforming mapping or a reflection failure propagates out of
     * main.
     */
    static PClassMapping load(ExampleMapper mapper, String className, String mapperName) throws Exception {
        try {
            return mapper.load(PACKAGE + className, mapperName);
        } catch (ClassNotFoundException e) {
            System.out.println(mapperName + " has no " + className.substring(className.lastIndexOf('.') + 1));
            return null;
        }
    }

    /**
     * Stores the generator, reads it, updates it and reads it again; returns its binding.
     */
    static PBinding storeGenerator(Connection conn, PClassMapping gen, String name, long number) {
        PBinding g = gen.createPBinding();
        ExampleAccessor a = new ExampleAccessor();
        // The same accessor is written twice, so number 5 prints nextId 5 and then 6; the second
        // read shows whether the update reached the row.
        a.paSetLongField("nextId", number);
        g.export(conn, gen.getPBinder().decodeString(name));
        g.write(conn, a);
        System.out.println("LongGenIncr " + name + ": nextId = " + read(conn, g).paGetLongField("nextId"));
        a.paSetLongField("nextId", number + 1);
        g.write(conn, a);
        System.out.println("LongGenIncr " + name + ": nextId = " + read(conn, g).paGetLongField("nextId")
                           + " after the update");
        return g;
    }

    /**
     * Stores the class name with its id through ClassId and reads the name back by the id through
     * IdClass; returns the IdClass binding.
     */
    static PBinding storeClassId(Connection conn, PClassMapping classId, PClassMapping idClass,
                                 String name, long number) {
        PBinding c = classId.createPBinding();
        ExampleAccessor a = new ExampleAccessor();
        a.paSetLongField("classId", number);
        c.export(conn, classId.getPBinder().decodeString(name));
        c.write(conn, a);
        PBinding ic = idClass.createPBinding();
        // The IdClass binding is only bound to the decimal name of the number (7 becomes "7"), not
        // exported, and is then read to fetch className.
        ic.bind(idClass.getPBinder().decodeLong(number));
        System.out.println("ClassId " + name + " -> " + read(conn, c).paGetLongField("classId")
                           + ", IdClass " + number + " -> " + read(conn, ic).paGetStringField("className"));
        return ic;
    }

    static ExampleAccessor read(Connection conn, PBinding b) {
        // A fresh accessor per read keeps values from an earlier read from showing through.
        ExampleAccessor a = new ExampleAccessor();
        b.read(conn, a);
        return a;
    }

    static List<String> names(PClassMapping pcm, Connection conn) {
        List<String> names = new ArrayList<>();
        for (Iterator it = pcm.getPNameIterator(conn); it.hasNext(); ) {
            names.add(it.next().toString());
        }
        return names;
    }

    static String simpleName(PClassMapping pcm) {
        // With no dot in the name, lastIndexOf returns -1 and the whole name is kept.
        return pcm.getClassName().substring(pcm.getClassName().lastIndexOf('.') + 1);
    }

    static void remove(Connection conn, PBinding b) {
        // The label is taken before the binding is unexported and written.
        String what = simpleName(b.getPClassMapping()) + " " + b.getPName();
        b.unexport(conn);
        b.write(conn, new ExampleAccessor());
        System.out.print(what + " removed, exists: " + b.exist(conn));
        // Only a PException from read is reported as a failure message; any other exception
        // propagates.
        try {
            b.read(conn, new ExampleAccessor());
            System.out.println(", read: still there");
        } catch (PException e) {
            System.out.println(", read fails: " + e.getMessage());
        }
    }
}
