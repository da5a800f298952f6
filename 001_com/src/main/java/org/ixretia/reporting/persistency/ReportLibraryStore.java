package org.ixretia.reporting.persistency;

import org.ixretia.reporting.model.ReportLibraryBean;

/**
 * Stores report libraries by name. A name that is not stored raises DOCUMENT_NOT_FOUND.
 */
public interface ReportLibraryStore {

    /**
     * The bean's id is the name; without one a name is generated.
     */
    ReportLibraryBean create(ReportLibraryBean bean);

    ReportLibraryBean get(String name);

    /**
     * The name becomes the bean's id and self name before the stored library is updated.
     */
    ReportLibraryBean update(ReportLibraryBean bean, String name);

    /**
     * Returns the deleted library.
     */
    ReportLibraryBean delete(String name);
}
