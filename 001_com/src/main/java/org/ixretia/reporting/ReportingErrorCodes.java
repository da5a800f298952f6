/*
 * Error codes as qualified names that all share one reporting namespace, so a code matches only on
 * namespace and local part together; ReportingException falls back to INTERNAL_SERVER_ERROR.
 */
package org.ixretia.reporting;

import javax.xml.namespace.QName;

/**
 * Error codes of the reporting service, in its namespace.
 */
public interface ReportingErrorCodes {

    String NAMESPACE = "http://ixretia.com/2007/01/reporting";

    QName INTERNAL_SERVER_ERROR = new QName(NAMESPACE, "internal-server-error");

    QName DOCUMENT_NOT_FOUND = new QName(NAMESPACE, "document-not-found");

    QName DOCUMENT_ALREADY_EXISTS = new QName(NAMESPACE, "document-already-exists");

    QName LANG_NOT_SPECIFIED = new QName(NAMESPACE, "lang-not-specified");

    QName REST_INVALID_PATH = new QName(NAMESPACE, "rest-invalid-path");
}
