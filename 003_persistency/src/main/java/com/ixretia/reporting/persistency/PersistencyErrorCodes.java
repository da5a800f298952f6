/*
 * Adds a category-not-found error code, in the namespace inherited from the reporting error codes,
 * to the persistency layer's error codes.
 */
package com.ixretia.reporting.persistency;

import javax.xml.namespace.QName;

import org.ixretia.reporting.ReportingErrorCodes;

public interface PersistencyErrorCodes extends ReportingErrorCodes {

    QName CATEGORY_NOT_FOUND = new QName(NAMESPACE, "category-not-found");
}
