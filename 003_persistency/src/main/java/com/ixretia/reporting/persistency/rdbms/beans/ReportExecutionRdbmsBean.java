/*
 * Extends the report-execution model with a link to its report definition, a parameter set, a
 * numeric database key and raw Sets of related rows, all reached through plain accessors. Its
 * string id is derived from the Long dbid, which is the only stored form of the id.
 */
package com.ixretia.reporting.persistency.rdbms.beans;

import java.util.HashSet;
import java.util.Set;

import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.model.ReportExecutionBean;

public class ReportExecutionRdbmsBean extends ReportExecutionBean {
    private ReportDefinitionBean reportDefinition;
    /**
     * Unlike the other sets, this starts null until setParametersAsSet is called, and the copy
     * constructor does not fill it.
     */
    private Set parametersAsSet;
    private Long dbid;
    private Set persistentLinks = new HashSet();
    private Set persistentCategories = new HashSet();
    private Set persistentAcl = new HashSet();
    private Set persistentContents = new HashSet();
    private Set persistentTitles = new HashSet();

    public ReportExecutionRdbmsBean() {
    }

    /**
     * The definition link is copied only when the source is also a ReportExecutionRdbmsBean; a
     * plain ReportExecutionBean source leaves it null.
     */
    public ReportExecutionRdbmsBean(ReportExecutionBean bean) {
        super(bean);
        if (bean instanceof ReportExecutionRdbmsBean) {
            reportDefinition = ((ReportExecutionRdbmsBean) bean).getReportDefinition();
        }
    }

    public Set getPersistentCategories() {
        return persistentCategories;
    }

    public void setPersistentCategories(Set persistentCategories) {
        this.persistentCategories = persistentCategories;
    }

    public Set getPersistentAcl() {
        return persistentAcl;
    }

    public void setPersistentAcl(Set persistentAcl) {
        this.persistentAcl = persistentAcl;
    }

    public Set getPersistentContents() {
        return persistentContents;
    }

    public void setPersistentContents(Set persistentContents) {
        this.persistentContents = persistentContents;
    }

    public Set getPersistentTitles() {
        return persistentTitles;
    }

    public void setPersistentTitles(Set persistentTitles) {
        this.persistentTitles = persistentTitles;
    }

    public Long getDbid() {
        return dbid;
    }

    public void setDbid(Long dbid) {
        this.dbid = dbid;
    }

    /**
     * Parses the id straight into dbid, so "15" becomes 15, while null or non-numeric text throws
     * NumberFormatException; the inherited id is not updated.
     */
    public void setId(String id) {
        setDbid(Long.valueOf(id));
    }

    /**
     * Derived from dbid each time, so it returns null until dbid is set.
     */
    public String getId() {
        return dbid == null ? null : dbid.toString();
    }


    public Set getPersistentLinks() {
        return persistentLinks;
    }

    public void setPersistentLinks(Set persistentLinks) {
        this.persistentLinks = persistentLinks;
    }


    public ReportDefinitionBean getReportDefinition() {
        return reportDefinition;
    }

    public void setReportDefinition(ReportDefinitionBean reportDefinition) {
        this.reportDefinition = reportDefinition;
    }

    public Set getParametersAsSet() {
        return parametersAsSet;
    }

    public void setParametersAsSet(Set parametersAsSet) {
        this.parametersAsSet = parametersAsSet;
    }


}
