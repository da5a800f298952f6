package org.ixretia.reporting.rendering;

import java.io.OutputStream;

/**
 * Where a rendered report goes.
 */
public interface ReportOutput {

    /**
     * The stream to render into, given the MIME type of the format rendered.
     */
    OutputStream getReportStream(String format);

    /**
     * Called once rendering into the stream has finished.
     */
    void closeReportStream(OutputStream reportStream);

    /**
     * Whether the client is to be redirected instead of receiving the output.
     */
    boolean doRedirect();
}
