package org.ixretia.reporting.persistency;

import org.ixretia.reporting.model.ReportDocumentsCollectionBean;

/**
 * Stores the collection of the documents of one report definition.
 */
public interface ReportDocumentsCollectionStore {

    /**
     * Returns at most maxEntries documents from firstEntry on, newest first, that the caller may
     * see. With maxEntries 0 only the collection's metadata is read. A null filter selects every
     * document.
     */
    ReportDocumentsCollectionBean feed(String reportDefinition, int firstEntry, int maxEntries,
                                       CategoryFilter filter);

    ReportDocumentsCollectionBean update(String reportDefinition, ReportDocumentsCollectionBean bean);
}
