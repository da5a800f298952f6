package org.ixretia.reporting.persistency;

import java.io.InputStream;

/**
 * Stores the translation bundles of definitions and libraries, one per name and language code.
 * Creating an existing bundle raises DOCUMENT_ALREADY_EXISTS; reading, updating or deleting a
 * missing one raises DOCUMENT_NOT_FOUND.
 */
public interface ReportBundleStore {

    void createDefinitionBundle(String definitionName, InputStream bundleAsStream, String languageCode);

    /**
     * Returns the bundle's InputStream.
     */
    Object getDefinitionBundle(String definitionName, String languageCode);

    void updateDefinitionBundle(String definitionName, InputStream bundleAsStream, String languageCode);

    void deleteDefinitionBundle(String definitionName, String languageCode);

    void createLibraryBundle(String libraryName, InputStream bundleAsStream, String languageCode);

    /**
     * Returns the bundle's InputStream.
     */
    Object getLibraryBundle(String libraryName, String languageCode);

    void updateLibraryBundle(String libraryName, InputStream bundleAsStream, String languageCode);

    void deleteLibraryBundle(String libraryName, String languageCode);
}
