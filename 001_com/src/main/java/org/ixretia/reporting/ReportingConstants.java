package org.ixretia.reporting;

/**
 * Constants shared by the reporting parts.
 */
public interface ReportingConstants {

    /**
     * MIME types that ask for JSON.
     */
    String[] MIME_JSON_FORMATS = new String[] {"application/json", "text/javascript", "application/javascript"};
}
