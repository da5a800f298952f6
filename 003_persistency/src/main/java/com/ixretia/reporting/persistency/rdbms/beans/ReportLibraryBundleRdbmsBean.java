/*
 * Adds nothing beyond ReportBundleRdbmsBean except its own serialVersionUID.
 */
package com.ixretia.reporting.persistency.rdbms.beans;

public class ReportLibraryBundleRdbmsBean extends ReportBundleRdbmsBean {
    private static final long serialVersionUID = -5450949790295818309L;

}
