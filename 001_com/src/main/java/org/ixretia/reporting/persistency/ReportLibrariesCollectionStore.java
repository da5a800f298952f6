package org.ixretia.reporting.persistency;

import org.ixretia.reporting.model.ReportLibrariesCollectionBean;

/**
 * Stores the collection of all report libraries.
 */
public interface ReportLibrariesCollectionStore {

    /**
     * Returns the collection with at most maxEntries libraries from firstEntry on, newest first.
     * A null filter selects every library.
     */
    ReportLibrariesCollectionBean feed(int firstEntry, int maxEntries, CategoryFilter filter);

    ReportLibrariesCollectionBean update(ReportLibrariesCollectionBean bean);
}
