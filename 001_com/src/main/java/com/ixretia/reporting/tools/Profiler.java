package com.ixretia.reporting.tools;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Times the phases of a report's processing per thread and logs each at debug level. The static
 * methods take the profiler a caller holds, which may be null when none is set.
 */
public class Profiler {

    private static final Log logger = LogFactory.getLog(Profiler.class);

    private final ThreadLocal starts = new ThreadLocal() {
        protected Object initialValue() {
            return new HashMap();
        }
    };

    public static void enter(Profiler profiler, String name, String phase) {
        if (profiler != null) {
            ((Map) profiler.starts.get()).put(name + '/' + phase, new Long(System.currentTimeMillis()));
        }
    }

    public static void leave(Profiler profiler, String name, String phase) {
        if (profiler != null) {
            Long start = (Long) ((Map) profiler.starts.get()).remove(name + '/' + phase);
            if (start != null && logger.isDebugEnabled()) {
                logger.debug(name + ", " + phase + ": " + (System.currentTimeMillis() - start.longValue()) + " ms");
            }
        }
    }
}
