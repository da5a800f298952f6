/*
 * Distinct subclass with its own serialVersionUID, so class-based equals separates it from the
 * base bundle.
 */
package com.ixretia.reporting.persistency.rdbms.beans;

public class ReportDefinitionBundleRdbmsBean extends ReportBundleRdbmsBean {
    private static final long serialVersionUID = 7275088404207767507L;
}
