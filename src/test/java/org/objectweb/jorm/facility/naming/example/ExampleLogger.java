package org.objectweb.jorm.facility.naming.example;

import org.objectweb.util.monolog.api.Logger;

/**
 * The logger of the example's caller: writes to standard error when debug is asked for.
 */
public class ExampleLogger implements Logger {

    private final boolean debug;

    public ExampleLogger(boolean debug) {
        this.debug = debug;
    }

    public boolean isLoggable(int level) {
        return debug;
    }

    public void log(int level, Object message) {
        System.err.println("[" + level + "] " + message);
    }
}
