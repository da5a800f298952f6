package org.ixretia.reporting.model;

import org.ixretia.reporting.model.atom.AtomCollectionBean;
import org.ixretia.reporting.model.atom.AtomDocumentBean;
import org.w3.x2005.atom.EntryDocument;
import org.w3.x2005.atom.FeedDocument;

/**
 * The collection of report definitions, a feed of their entries.
 */
public class ReportDefinitionsCollectionBean extends AtomCollectionBean {

    private ReportDefinitionBean[] entries;

    /**
     * A new collection holds the collection's fixed id, under which its store keeps it.
     */
    public ReportDefinitionsCollectionBean() {
        setId("urn:ixretia2:reporting:collection:reportdefinition");
    }

    /**
     * Copies every field; the entry beans are shared.
     */
    public ReportDefinitionsCollectionBean(ReportDefinitionsCollectionBean source) {
        super(source);
        entries = source.entries;
    }

    public ReportDefinitionsCollectionBean(FeedDocument feed) {
        fromAtom(feed);
    }

    public ReportDefinitionBean[] getReportDefinitions() {
        return entries;
    }

    public void setReportDefinitions(ReportDefinitionBean[] entries) {
        this.entries = entries;
    }

    protected AtomDocumentBean[] getEntries() {
        return entries;
    }

    protected void setEntries(EntryDocument.Entry[] atom) {
        entries = new ReportDefinitionBean[atom.length];
        for (int i = 0; i < atom.length; i++) {
            entries[i] = new ReportDefinitionBean(atom[i]);
        }
    }
}
