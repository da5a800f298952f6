package org.ixretia.reporting.model;

import org.ixretia.reporting.model.atom.AtomDocumentBean;
import org.ixretia.reporting.model.atom.AtomOptions;
import org.json.JSONObject;
import org.w3.x2005.atom.CommonType;
import org.w3.x2005.atom.EntryDocument;

/**
 * The execution of a report document: its metadata, execution status and execution parameters.
 */
public class ReportExecutionBean extends AtomDocumentBean {

    private ParametersBean executionParameters;

    public ReportExecutionBean() {
    }

    /**
     * Copies every field; the parameter bean is shared.
     */
    public ReportExecutionBean(ReportExecutionBean source) {
        super(source);
        executionParameters = source.executionParameters;
    }

    public ReportExecutionBean(EntryDocument.Entry entry) {
        fromAtom(entry);
    }

    /**
     * The execution of a document: its id, self name, owner, titles, contents, categories, dates
     * and execution parameters. Links and the ACL are not taken; the execution gets its own.
     */
    public static ReportExecutionBean getInstance(ReportDocumentBean document) {
        ReportExecutionBean bean = new ReportExecutionBean();
        bean.setId(document.getId());
        bean.setSelfName(document.getSelfName());
        bean.setOwner(document.getOwner());
        bean.setTitles(document.getTitles());
        bean.setContents(document.getContents());
        bean.setCategories(document.getCategories());
        bean.setPublishedOnDate(document.getPublishedOnDate());
        bean.setUpdatedOnDate(document.getUpdatedOnDate());
        bean.setExecutionParameters(document.getExecutionParameters());
        return bean;
    }

    public ParametersBean getExecutionParameters() {
        return executionParameters;
    }

    public void setExecutionParameters(ParametersBean executionParameters) {
        this.executionParameters = executionParameters;
    }

    protected void writeAtom(CommonType atom, AtomOptions options) {
        super.writeAtom(atom, options);
        if (executionParameters != null) {
            executionParameters.toAtom(atom.addNewExecutionParameters());
        }
    }

    protected void readAtom(CommonType atom) {
        super.readAtom(atom);
        executionParameters = ParametersBean.fromAtom(atom.getExecutionParametersArray());
    }

    public JSONObject toJson() {
        JSONObject json = super.toJson();
        json.put("executionParameters", ParametersBean.toJson(executionParameters));
        return json;
    }
}
