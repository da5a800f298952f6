package org.ixretia.reporting.persistency;

/**
 * Stores the resources of report documents, such as the images of rendered HTML.
 */
public interface ResourceStore {

    /**
     * A missing resource raises DOCUMENT_NOT_FOUND.
     */
    TypedInputStream get(String definitionName, String documentName, String preferredName);
}
