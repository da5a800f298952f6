/*
 * Feed of the executions of one report definition, carrying one extra string, the control URL.
 * writeAtom adds it after the fields the superclass writes, readAtom reads it back and toJson adds
 * it under "control". No getter for it exists here, so it is set by the caller and read back only
 * into the field.
 */
package org.ixretia.reporting.model;

import org.ixretia.reporting.model.atom.AtomCollectionBean;
import org.ixretia.reporting.model.atom.AtomDocumentBean;
import org.ixretia.reporting.model.atom.AtomOptions;
import org.json.JSONObject;
import org.w3.x2005.atom.CommonType;
import org.w3.x2005.atom.EntryDocument;
import org.w3.x2005.atom.FeedDocument;

/**
 * The executions of one report definition, a feed of their entries, with the URL of the documents
 * collection they control.
 */
public class ReportExecutionsCollectionBean extends AtomCollectionBean {

    private ReportExecutionBean[] entries;
    /**
     * Null means no control element is written, and readAtom sets it back to null when the feed
     * has none.
     */
    private String control;

    public ReportExecutionsCollectionBean() {
    }

    public ReportExecutionsCollectionBean(FeedDocument feed) {
        fromAtom(feed);
    }

    public ReportExecutionBean[] getReportExecutions() {
        return entries;
    }

    public void setReportExecutions(ReportExecutionBean[] entries) {
        this.entries = entries;
    }

    protected AtomDocumentBean[] getEntries() {
        return entries;
    }

    protected void setEntries(EntryDocument.Entry[] atom) {
        entries = new ReportExecutionBean[atom.length];
        for (int i = 0; i < atom.length; i++) {
            // Each entry becomes a ReportExecutionBean through its entry constructor; an empty
            // feed yields an empty array.
            entries[i] = new ReportExecutionBean(atom[i]);
        }
    }

    /**
     * Sets the URL of the documents collection of these executions.
     */
    public void setControl(String control) {
        this.control = control;
    }

    protected void writeAtom(CommonType atom, AtomOptions options) {
        super.writeAtom(atom, options);
        if (control != null) {
            atom.addControl(control);
        }
    }

    protected void readAtom(CommonType atom) {
        super.readAtom(atom);
        // Only the first control element counts; any further ones are ignored.
        control = atom.sizeOfControlArray() > 0 ? atom.getControlArray(0) : null;
    }

    public JSONObject toJson() {
        // put returns the same JSONObject, so this returns the superclass's full JSON with the
        // control added.
        return super.toJson().put("control", control);
    }
}
