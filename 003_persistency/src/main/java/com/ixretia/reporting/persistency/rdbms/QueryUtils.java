package com.ixretia.reporting.persistency.rdbms;

/**
 * Helpers for values used in queries.
 */
public class QueryUtils {

    /**
     * Doubles each single quote, the form a value takes inside an SQL string literal.
     */
    public static String escape(String value) {
        return value.replace("'", "''");
    }
}
