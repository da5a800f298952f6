package org.ixretia.reporting.persistency;

import org.ixretia.reporting.model.ReportExecutionsCollectionBean;

/**
 * Stores the collection of the executions of one report definition.
 */
public interface ReportExecutionsCollectionStore {

    /**
     * Returns at most maxEntries executions from firstEntry on, newest first. A null filter
     * selects every execution.
     */
    ReportExecutionsCollectionBean feed(String reportDefinition, int firstEntry, int maxEntries,
                                        CategoryFilter filter);

    ReportExecutionsCollectionBean update(String definitionName, ReportExecutionsCollectionBean bean);
}
