/*
 * Adds a report-definitions table name and two integer format codes to the inherited reporting
 * constants.
 */
package com.ixretia.reporting.rest;

import org.ixretia.reporting.ReportingConstants;

/**
* Various constants.
*/

public interface RestConstants extends ReportingConstants {

    public static final String TABLE_REPORT_DEFINITIONS = "REPORT_DEFINITIONS";

    public static final int XHTML = 1;
    public static final int TEXT = 2;
}
