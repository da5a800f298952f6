package org.ixretia.reporting.model;

import org.ixretia.reporting.model.atom.AtomCollectionBean;
import org.ixretia.reporting.model.atom.AtomDocumentBean;
import org.w3.x2005.atom.EntryDocument;
import org.w3.x2005.atom.FeedDocument;

/**
 * The collection of report libraries, a feed of their entries.
 */
public class ReportLibrariesCollectionBean extends AtomCollectionBean {

    private ReportLibraryBean[] entries;

    /**
     * A new collection holds the collection's fixed id, under which its store keeps it.
     */
    public ReportLibrariesCollectionBean() {
        setId("urn:ixretia2:reporting:collection:reportlibraries");
    }

    /**
     * Copies every field; the entry beans are shared.
     */
    public ReportLibrariesCollectionBean(ReportLibrariesCollectionBean source) {
        super(source);
        entries = source.entries;
    }

    public ReportLibrariesCollectionBean(FeedDocument feed) {
        fromAtom(feed);
    }

    public ReportLibraryBean[] getReportLibraries() {
        return entries;
    }

    public void setReportLibraries(ReportLibraryBean[] entries) {
        this.entries = entries;
    }

    protected AtomDocumentBean[] getEntries() {
        return entries;
    }

    protected void setEntries(EntryDocument.Entry[] atom) {
        entries = new ReportLibraryBean[atom.length];
        for (int i = 0; i < atom.length; i++) {
            entries[i] = new ReportLibraryBean(atom[i]);
        }
    }
}
