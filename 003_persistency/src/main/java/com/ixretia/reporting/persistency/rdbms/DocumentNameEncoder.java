package com.ixretia.reporting.persistency.rdbms;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.ixretia.reporting.ReportingException;

/**
 * Names of stored definitions, documents, executions and libraries become parts of REST URIs.
 */
public class DocumentNameEncoder {

    /**
     * Returns the URL-encoded (UTF-8) form of the name: letters, digits and ".-*_" stay, every
     * other character is escaped. A name that comes back unchanged is safe in a URI.
     */
    public static String encode(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ReportingException(e);
        }
    }
}
