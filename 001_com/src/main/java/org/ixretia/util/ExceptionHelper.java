package org.ixretia.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception utilities.
 */
public final class ExceptionHelper {

    private ExceptionHelper() {
    }

    /**
     * The stack trace as printed by printStackTrace, causes included.
     */
    public static String stackTraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
