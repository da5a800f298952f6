/*
 * Contract for producing a document self name within one report definition.
 */
package com.ixretia.reporting.persistency.rdbms.beans;

public interface DocumentIdGenerator {

    public String generateDocumentSelfName(String definitionID);
}
