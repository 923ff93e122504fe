/*
 * Stand-in for the logging library's Logger interface: holds only what this project calls.
 */
package org.objectweb.util.monolog.api;

public interface Logger {

    boolean isLoggable(int level);

    void log(int level, Object message);
}
