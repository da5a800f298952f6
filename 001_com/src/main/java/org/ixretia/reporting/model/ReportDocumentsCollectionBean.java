/*
 * Feed of the report documents of one definition: AtomCollectionBean calls getEntries when writing
 * the feed and setEntries when reading it, and this class keeps those entries as
 * ReportDocumentBean objects. Unlike the collections that fix their id in the constructor, a new
 * instance has no id until one is set.
 */
package org.ixretia.reporting.model;

import org.ixretia.reporting.model.atom.AtomCollectionBean;
import org.ixretia.reporting.model.atom.AtomDocumentBean;
import org.w3.x2005.atom.EntryDocument;
import org.w3.x2005.atom.FeedDocument;

/**
 * The documents of one report definition, a feed of their entries.
 */
public class ReportDocumentsCollectionBean extends AtomCollectionBean {

    private ReportDocumentBean[] entries;

    public ReportDocumentsCollectionBean() {
    }

    public ReportDocumentsCollectionBean(FeedDocument feed) {
        fromAtom(feed);
    }

    public ReportDocumentBean[] getReportDocuments() {
        return entries;
    }

    public void setReportDocuments(ReportDocumentBean[] entries) {
        this.entries = entries;
    }

    protected AtomDocumentBean[] getEntries() {
        return entries;
    }

    protected void setEntries(EntryDocument.Entry[] atom) {
        entries = new ReportDocumentBean[atom.length];
        for (int i = 0; i < atom.length; i++) {
            // Each entry is parsed through the ReportDocumentBean entry constructor, so its own
            // readAtom runs; a feed with no entries gives an empty array, not null.
            entries[i] = new ReportDocumentBean(atom[i]);
        }
    }
}
