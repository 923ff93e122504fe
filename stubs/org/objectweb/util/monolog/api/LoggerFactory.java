/*
 * Stand-in for the logging library's LoggerFactory interface: this project only passes it on.
 */
package org.objectweb.util.monolog.api;

public interface LoggerFactory {
}
