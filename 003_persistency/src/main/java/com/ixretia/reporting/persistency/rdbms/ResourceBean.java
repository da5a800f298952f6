/*
 * Hibernate-mapped entity, registered in SessionManager.setupMappings, that holds one resource
 * attached to a report document: its name, MIME type, binary content and an optional second blob,
 * reached through plain getters and setters.
 */
package com.ixretia.reporting.persistency.rdbms;

import java.sql.Blob;

import org.ixretia.reporting.model.ReportDocumentBean;

public class ResourceBean {
    Long id;
    String selfName;
    ReportDocumentBean reportDocument;
    /**
     * ResourceRdbmsStore.get reads this back as a stream through getBinaryStream.
     */
    Blob data;
    String mime;
    /**
     * Set only by the six-argument create in ResourceRdbmsStore; the five-argument create leaves
     * it null.
     */
    Blob identityColumn;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSelfName() {
        return selfName;
    }

    public void setSelfName(String selfName) {
        this.selfName = selfName;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public Blob getData() {
        return data;
    }

    public void setData(Blob data) {
        this.data = data;
    }

    public Blob getIdentityColumn() {
        return identityColumn;
    }

    public void setIdentityColumn(Blob identityColumn) {
        this.identityColumn = identityColumn;
    }

    public ReportDocumentBean getReportDocument() {
        return reportDocument;
    }

    public void setReportDocument(ReportDocumentBean reportDocument) {
        this.reportDocument = reportDocument;
    }


}
