package com.ixretia.reporting.persistency;

import javax.xml.namespace.QName;

import org.ixretia.reporting.ReportingErrorCodes;

/**
 * Adds a category-not-found code to the inherited reporting error codes.
 */
public interface PersistencyErrorCodes extends ReportingErrorCodes {

    QName CATEGORY_NOT_FOUND = new QName("http://ixretia.com/2007/01/reporting", "category-not-found");
}
