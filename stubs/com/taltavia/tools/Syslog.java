/*
 * Stand-in for com.taltavia.tools.Syslog, the application's leveled debug log (not available to
 * this build). Messages go to the slf4j logger "com.taltavia.tools.Syslog".
 */
package com.taltavia.tools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug log with a numeric detail level.
 */
public class Syslog {
    private static final Logger logger = LoggerFactory.getLogger(Syslog.class);

    /**
     * Writes a debug message, tagged with its detail level.
     *
     * @param level detail level (higher is more detailed)
     * @param message the message
     */
    public static void dbg(int level, String message) {
        if (logger.isDebugEnabled()) {
            logger.debug("[" + level + "] " + message);
        }
    }
}
