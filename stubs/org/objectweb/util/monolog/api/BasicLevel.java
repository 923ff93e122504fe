/*
 * Stand-in for the logging library's BasicLevel: holds only the level this project uses.
 */
package org.objectweb.util.monolog.api;

public class BasicLevel {

    public static final int DEBUG = 10;
}
