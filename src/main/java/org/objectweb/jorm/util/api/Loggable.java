package org.objectweb.jorm.util.api;

import org.objectweb.util.monolog.api.Logger;
import org.objectweb.util.monolog.api.LoggerFactory;

/**
 * An object that logs through a logger it is given.
 */
public interface Loggable {

    void setLogger(Logger logger);

    void setLoggerFactory(LoggerFactory loggerFactory);

    Logger getLogger();

    LoggerFactory getLoggerFactory();
}
