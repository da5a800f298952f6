/*
 * QName constants that name failures of the REST layer, each in the inherited NAMESPACE with a
 * hyphenated local part. As interface fields they are implicitly public static final, so every
 * class that implements or names the interface shares the same instances.
 */
package com.ixretia.reporting;

import javax.xml.namespace.QName;

import org.ixretia.reporting.ReportingErrorCodes;

/**
 * Error codes of the REST layer, added to the inherited reporting error codes. Each maps to an
 * HTTP status in AbstractRestDispatcher.
 */
public interface RestErrorCodes extends ReportingErrorCodes {

    QName CONCURRENT_MODIFICATION = new QName(NAMESPACE, "concurrent-modification");

    QName COLLECTION_NOT_FOUND = new QName(NAMESPACE, "collection-not-found");

    QName EXECUTE_ERROR = new QName(NAMESPACE, "execute-error");

    /**
     * BirtRenderingService raises this when a document is opened before its execution has
     * finished.
     */
    QName EXEC_NOT_FINISHED = new QName(NAMESPACE, "exec-not-finished");

    QName HTTP_ERROR_GENERAL = new QName(NAMESPACE, "http-error-general");

    QName HTTP_ERROR_UNAUTHORIZED = new QName(NAMESPACE, "http-error-unauthorized");

    QName MALFORMED_XML_ERROR = new QName(NAMESPACE, "malformed-xml-error");

    QName EMPTY_CONTENT = new QName(NAMESPACE, "empty-content");

    QName REPORT_ERROR = new QName(NAMESPACE, "report-error");

    QName REPORTING_ERROR = new QName(NAMESPACE, "reporting-error");

    /**
     * BirtRenderingService raises this when no engine format has the requested MIME type.
     */
    QName REST_INVALID_CONTENT_TYPE = new QName(NAMESPACE, "rest-invalid-content-type");

    QName REST_INVALID_OPERATION = new QName(NAMESPACE, "rest-invalid-operation");

    QName NOT_IMPLEMENTED = new QName(NAMESPACE, "not-implemented");

    QName SECURITY_USER_STORE_ERROR = new QName(NAMESPACE, "security-user-store-error");

    QName SECURITY_VIOLATION = new QName(NAMESPACE, "security-violation");

    QName FORBIDDEN_OPERATION = new QName(NAMESPACE, "forbidden-operation");

    QName FORBIDDEN_SET_OWNERSHIP = new QName(NAMESPACE, "forbidden-set-ownership");

    QName FORBIDDEN_SET_ACL = new QName(NAMESPACE, "forbidden-set-acl");
}
