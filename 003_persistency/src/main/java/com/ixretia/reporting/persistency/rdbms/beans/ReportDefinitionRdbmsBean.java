/*
 * Extends the report-definition model with what a Hibernate-backed store needs: the design content
 * as a JDBC Blob, an int counter, and raw Sets of related rows (links, categories, ACL, contents,
 * titles). These Sets are kept separately for the definition itself, for its documents and for its
 * executions, along with update dates for the latter two. The design content is treated as
 * single-use: setRptdesign may succeed once per instance and getRptdesign may succeed once, and a
 * second call of either throws ReportingException. The copy constructor passes the source's design
 * through setRptdesign, which uses up this instance's one allowed write.
 */
package com.ixretia.reporting.persistency.rdbms.beans;

import com.ixretia.reporting.persistency.localization.L10nPersistency;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Hibernate;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.ReportDefinitionBean;

public class ReportDefinitionRdbmsBean extends ReportDefinitionBean {
    /**
     * Once-only guards for the design content; nothing in this class ever clears them, so each
     * instance allows one write and one read.
     */
    private boolean streamSet;
    private boolean inputStreamAlreadyRead;
    /**
     * Backing store for the design; setDataBlob assigns it directly without touching streamSet, so
     * that path is not limited to one call and does not block a later setRptdesign.
     */
    private Blob dataBlob;
    /**
     * Stored and returned unchanged; nothing in this class increments it.
     */
    private int documentIDGenerator;

    private Set executions;
    private Set documents;
    /**
     * The persistent* sets start as empty HashSets, while the documents* and executions* sets
     * below start as null until their setters run.
     */
    private Set persistentLinks = new HashSet();
    private Set persistentCategories = new HashSet();

    private Set persistentAcl = new HashSet();
    private Set persistentContents = new HashSet();
    private Set persistentTitles = new HashSet();

    private Set documentsAcl;
    private Set documentsLinks;
    private Set documentsTitles;
    private Set documentsContents;
    private Set documentsCategories;
    private Date documentsUpdatedOnDate;

    private Set executionsLinks;
    private Set executionsTitles;
    private Set executionsContents;
    private Set executionsCategories;
    private Date executionsUpdatedOnDate;

    /**
     * Stack-trace text captured on the first blob-backed read, used as the argument of the
     * AssertionStreamRead message on a second read; it stays null if the first read found no blob.
     */
    String firstReadFrom;

    public ReportDefinitionRdbmsBean() {
    }

    /**
     * Copies the model fields through super, then reads the source's design once and, if it is
     * non-null, stores it as a Blob; a null design leaves streamSet false, so setRptdesign can
     * still be called once.
     */
    public ReportDefinitionRdbmsBean(ReportDefinitionBean rdb) {
        super(rdb);
        InputStream design = rdb.getRptdesign();
        if (design != null) {
            setRptdesign(design);
        }
    }

    public Set getPersistentLinks() {
        return persistentLinks;
    }

    public void setPersistentLinks(Set persistentLinks) {
        this.persistentLinks = persistentLinks;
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

    public Set getPersistentCategories() {
        return persistentCategories;
    }

    public void setPersistentCategories(Set persistentCategories) {
        this.persistentCategories = persistentCategories;
    }


    public Date getDocumentsUpdatedOnDate() {
        return documentsUpdatedOnDate;
    }

    public void setDocumentsUpdatedOnDate(Date documentsUpdatedOnDate) {
        this.documentsUpdatedOnDate = documentsUpdatedOnDate;
    }

    public Set getDocumentsLinks() {
        return documentsLinks;
    }

    public void setDocumentsLinks(Set documentsLinks) {
        this.documentsLinks = documentsLinks;
    }

    public Set getDocumentsTitles() {
        return documentsTitles;
    }

    public void setDocumentsTitles(Set documentsTitles) {
        this.documentsTitles = documentsTitles;
    }

    public Set getDocumentsContents() {
        return documentsContents;
    }

    public void setDocumentsContents(Set documentsContents) {
        this.documentsContents = documentsContents;
    }

    public Set getDocumentsCategories() {
        return documentsCategories;
    }

    public void setDocumentsCategories(Set documentsCategories) {
        this.documentsCategories = documentsCategories;
    }

    public Set getDocumentsAcl() {
        return documentsAcl;
    }

    public void setDocumentsAcl(Set documentsAcl) {
        this.documentsAcl = documentsAcl;
    }

    public Set getExecutionsLinks() {
        return executionsLinks;
    }

    public void setExecutionsLinks(Set executionsLinks) {
        this.executionsLinks = executionsLinks;
    }

    public Set getExecutionsTitles() {
        return executionsTitles;
    }

    public void setExecutionsTitles(Set executionsTitles) {
        this.executionsTitles = executionsTitles;
    }

    public Set getExecutionsContents() {
        return executionsContents;
    }

    public void setExecutionsContents(Set executionsContents) {
        this.executionsContents = executionsContents;
    }

    public Set getExecutionsCategories() {
        return executionsCategories;
    }

    public void setExecutionsCategories(Set executionsCategories) {
        this.executionsCategories = executionsCategories;
    }

    public Date getExecutionsUpdatedOnDate() {
        return executionsUpdatedOnDate;
    }

    public void setExecutionsUpdatedOnDate(Date executionsUpdatedOnDate) {
        this.executionsUpdatedOnDate = executionsUpdatedOnDate;
    }

    public void setExecutions(Set executions) {
        this.executions = executions;
    }

    public Set getExecutions() {
        return executions;
    }

    public Set getDocuments() {
        return documents;
    }

    public void setDocuments(Set documents) {
        this.documents = documents;
    }

    public void setDocumentIDGenerator(int documentIDGenerator) {
        this.documentIDGenerator = documentIDGenerator;
    }

    public int getDocumentIDGenerator() {
        return documentIDGenerator;
    }

    public Blob getDataBlob() {
        return dataBlob;
    }

    public void setDataBlob(Blob dataBlob) {
        this.dataBlob = dataBlob;
    }


    /**
     * streamSet is set before the blob is built, so even if createBlob fails with an IOException
     * the flag stays true and any retry throws AssertionStreamWrite.
     */
    public void setRptdesign(InputStream is) {
        if (streamSet) {
            throw new ReportingException(new L10nPersistency("AssertionStreamWrite"));
        } else {
            streamSet = true;
        }
        try {
            if (is == null) {
                // A null stream clears the blob, which makes getRptdesign fall back to the
                // inherited rptdesign field.
                dataBlob = null;
            } else {
                dataBlob = Hibernate.createBlob(is);
            }
        } catch (IOException e) {
            throw new ReportingException(e);
        }

    }

    /**
     * The read flag is set before either branch returns, so a read that finds no blob still counts
     * as the one allowed read.
     */
    public InputStream getRptdesign() {
        try {
            if (inputStreamAlreadyRead) {
                throw new ReportingException(new L10nPersistency("AssertionStreamRead", new Object[]{firstReadFrom}));
            } else {
                inputStreamAlreadyRead = true;
            }
            if (dataBlob == null) {
                // With no blob, the inherited rptdesign field is returned as is and firstReadFrom
                // is not recorded.
                return rptdesign;
            } else {
                // remember where the stream was first read, for the error message on a second read
                try {
                    // The exception is thrown and caught at once only to capture the current call
                    // stack; printStackTrace renders it into the StringWriter so the text can be
                    // stored.
                    throw new Exception("");
                } catch (Exception e) {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    firstReadFrom = sw.toString();
                    return dataBlob.getBinaryStream();
                }
            }
        } catch (SQLException e) {
            // getBinaryStream is the only call here that can raise SQLException; it is wrapped in
            // an unchecked ReportingException.
            throw new ReportingException(e);
        }
    }


}
