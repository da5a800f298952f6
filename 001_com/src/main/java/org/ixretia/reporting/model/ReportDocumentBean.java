/*
 * Holds one report document as a bean that converts to and from an Atom entry and renders to JSON.
 * It adds three parameter sets, an execution ACL, an expiration date and a data stream to the
 * fields the superclasses keep. writeAtom and readAtom each call the superclass first, so the
 * shared fields come before these additions. The data stream is never written to Atom or JSON and
 * travels only inside the bean. getDefaultInstance gives a document ready to fill, whose three
 * parameter sets exist but are empty.
 */
package org.ixretia.reporting.model;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.ixretia.reporting.localization.L10nCommons;
import org.ixretia.reporting.model.atom.AtomDocumentBean;
import org.ixretia.reporting.model.atom.AtomOptions;
import org.ixretia.reporting.model.type.TextBean;
import org.json.JSONObject;
import org.w3.x2005.atom.CommonType;
import org.w3.x2005.atom.EntryDocument;

/**
 * A report document, the result of one execution of a definition: its metadata, the report,
 * execution and rendering parameters it was asked with, the ACL for its execution, its expiration
 * date and its data as a stream.
 */
public class ReportDocumentBean extends AtomDocumentBean {

    /**
     * Protected and not serialized anywhere in this class; the copy constructor shares the same
     * stream object, so whichever holder reads it first consumes it for both.
     */
    protected InputStream dataToSave;

    private ParametersBean reportParameters;
    private ParametersBean executionParameters;
    private ParametersBean renderingParameters;
    /**
     * Starts as an empty set rather than null, but setExecutionAcl accepts null; writeAtom, toJson
     * and the copy constructor each check for null before using it.
     */
    private Set executionAcl = new HashSet();
    private Date expirationDate;

    public ReportDocumentBean() {
    }

    /**
     * Copies every field; the data stream and the parameter beans are shared.
     */
    public ReportDocumentBean(ReportDocumentBean source) {
        super(source);
        dataToSave = source.dataToSave;
        reportParameters = source.reportParameters;
        executionParameters = source.executionParameters;
        renderingParameters = source.renderingParameters;
        // The set is copied so that adding to or removing from the copy's ACL leaves the source
        // untouched; the AclEntryBean objects inside are still shared, and a null ACL stays null.
        executionAcl = source.executionAcl == null ? null : new HashSet(source.executionAcl);
        expirationDate = source.expirationDate;
    }

    public ReportDocumentBean(EntryDocument.Entry entry) {
        // fromAtom calls readAtom, which is overridden here, so every field is replaced from the
        // entry, including the empty ACL the field initializer set.
        fromAtom(entry);
    }

    /**
     * A new document with the default title and empty parameters; the rendering parameters have
     * the prefix "rendering.".
     */
    public static ReportDocumentBean getDefaultInstance() {
        ReportDocumentBean bean = new ReportDocumentBean();
        // The title text comes from the localized string under the key
        // ReportDocumentBean.defaultTitle.
        bean.setTitle(new TextBean(new L10nCommons("ReportDocumentBean.defaultTitle").getString()));
        bean.setReportParameters(new ParametersBean());
        bean.setExecutionParameters(new ParametersBean());
        ParametersBean rendering = new ParametersBean();
        // Only the rendering set gets a prefix here; the report and execution sets are left as a
        // plain new ParametersBean.
        rendering.setPrefix("rendering.");
        bean.setRenderingParameters(rendering);
        return bean;
    }

    public InputStream getDataStream() {
        return dataToSave;
    }

    public void setDataStream(InputStream dataStream) {
        this.dataToSave = dataStream;
    }

    public ParametersBean getReportParameters() {
        return reportParameters;
    }

    public void setReportParameters(ParametersBean reportParameters) {
        this.reportParameters = reportParameters;
    }

    public ParametersBean getExecutionParameters() {
        return executionParameters;
    }

    public void setExecutionParameters(ParametersBean executionParameters) {
        this.executionParameters = executionParameters;
    }

    public ParametersBean getRenderingParameters() {
        return renderingParameters;
    }

    public void setRenderingParameters(ParametersBean renderingParameters) {
        this.renderingParameters = renderingParameters;
    }

    /**
     * The live map of the report parameters, or null without them.
     */
    public HashMap getReportParametersAsMap() {
        return reportParameters == null ? null : reportParameters.getMap();
    }

    /**
     * Same rule as the report parameters: the live map, or null when the bean is unset.
     */
    public HashMap getExecutionParametersAsMap() {
        return executionParameters == null ? null : executionParameters.getMap();
    }

    /**
     * Same rule again, for the rendering parameters.
     */
    public HashMap getRenderingParametersAsMap() {
        return renderingParameters == null ? null : renderingParameters.getMap();
    }

    /**
     * The ACL asked for the execution of this document, a set of AclEntryBean.
     */
    public Set getExecutionAcl() {
        return executionAcl;
    }

    public void setExecutionAcl(Set executionAcl) {
        this.executionAcl = executionAcl;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    protected void writeAtom(CommonType atom, AtomOptions options) {
        super.writeAtom(atom, options);
        // Each parameter set is written only when it is non-null, so a null set leaves no element
        // in the entry.
        if (reportParameters != null) {
            reportParameters.toAtom(atom.addNewReportParameters());
        }
        if (executionParameters != null) {
            executionParameters.toAtom(atom.addNewExecutionParameters());
        }
        if (renderingParameters != null) {
            renderingParameters.toAtom(atom.addNewRenderingParameters());
        }
        // An empty ACL writes no element, just like a null one; readAtom then gives an empty set
        // in both cases, so null does not survive a round trip.
        if (executionAcl != null && !executionAcl.isEmpty()) {
            aclToAtom(executionAcl, atom.addNewExecutionAcl());
        }
        if (expirationDate != null) {
            // toCalendar fixes the calendar to UTC before the date is written.
            atom.addExpirationDate(toCalendar(expirationDate));
        }
    }

    protected void readAtom(CommonType atom) {
        super.readAtom(atom);
        // Report and rendering parameters are handed to ParametersBean.fromAtom whatever the array
        // size, whereas execution parameters below fall back to a new empty bean when no element
        // exists.
        reportParameters = ParametersBean.fromAtom(atom.getReportParametersArray());
        // the execution service cleans and the queue runs with a map of execution parameters
        executionParameters = atom.sizeOfExecutionParametersArray() > 0
                ? ParametersBean.fromAtom(atom.getExecutionParametersArray()) : new ParametersBean();
        renderingParameters = ParametersBean.fromAtom(atom.getRenderingParametersArray());
        // Only the first execution ACL element is read; with none the field becomes an empty set,
        // never null.
        executionAcl = atom.sizeOfExecutionAclArray() > 0 ? aclFromAtom(atom.getExecutionAclArray(0)) : new HashSet();
        // Only the first expiration date is read, turned from the parsed Calendar into a Date;
        // none gives null.
        expirationDate = atom.sizeOfExpirationDateArray() > 0 ? atom.getExpirationDateArray(0).getTime() : null;
    }

    public JSONObject toJson() {
        JSONObject json = super.toJson();
        json.put("reportParameters", ParametersBean.toJson(reportParameters));
        json.put("executionParameters", ParametersBean.toJson(executionParameters));
        json.put("renderingParameters", ParametersBean.toJson(renderingParameters));
        // aclToJson returns null for a null set, so the key then gets a null value rather than an
        // empty array.
        json.put("executionAcl", aclToJson(executionAcl));
        // dateToString gives null for an unset date; the data stream has no JSON key at all.
        json.put("expirationDate", dateToString(expirationDate));
        return json;
    }
}
