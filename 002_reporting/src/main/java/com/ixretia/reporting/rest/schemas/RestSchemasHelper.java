package com.ixretia.reporting.rest.schemas;

import org.apache.xmlbeans.XmlAnySimpleType;

/**
 * Conversions to XML schema types.
 */
public final class RestSchemasHelper {

    private RestSchemasHelper() {
    }

    /**
     * A simple-typed value holding the string, e.g. for an xml:base attribute.
     */
    public static XmlAnySimpleType stringToAnySimpleType(String value) {
        XmlAnySimpleType result = XmlAnySimpleType.Factory.newInstance();
        result.setStringValue(value);
        return result;
    }
}
