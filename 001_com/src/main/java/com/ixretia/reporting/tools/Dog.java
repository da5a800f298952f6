package com.ixretia.reporting.tools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A stopwatch that writes elapsed times to the debug log.
 */
public class Dog {

    private static final Log logger = LogFactory.getLog(Dog.class);

    private long start = System.currentTimeMillis();

    /**
     * Logs the time since the start; with restart the next bark counts from now.
     */
    public void bark(String label, boolean restart) {
        long now = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
            logger.debug(label + ": " + (now - start) + " ms");
        }
        if (restart) {
            start = now;
        }
    }

    /**
     * Logs the time since the start, which stays where it is.
     */
    public void debark(String label) {
        bark(label, false);
    }
}
