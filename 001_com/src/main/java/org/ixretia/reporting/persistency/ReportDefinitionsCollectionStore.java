package org.ixretia.reporting.persistency;

import org.ixretia.reporting.model.ReportDefinitionsCollectionBean;

/**
 * Stores the collection of all report definitions.
 */
public interface ReportDefinitionsCollectionStore {

    /**
     * Returns the collection with at most maxEntries definitions from firstEntry on, newest first.
     * With maxEntries 0 only the collection's own metadata is read. A null filter selects every
     * definition.
     */
    ReportDefinitionsCollectionBean feed(int firstEntry, int maxEntries, CategoryFilter filter);

    ReportDefinitionsCollectionBean update(ReportDefinitionsCollectionBean bean);
}
