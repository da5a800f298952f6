package com.ixretia.reporting.security;

import java.util.Set;

/**
 * Reads the owner and the ACL entries of stored resources for the security checks.
 */
public interface AclHelper {

    /**
     * Returns the document's AclEntryBean entries. A missing document raises DOCUMENT_NOT_FOUND.
     */
    Set getDocumentAclEntries(String reportDefinition, String reportDocument);

    /**
     * A missing document raises DOCUMENT_NOT_FOUND.
     */
    String getDocumentOwner(String reportDefinition, String reportDocument);
}
