/*
 * Extends the report-document model for a Hibernate-backed store, keeping the document data as a
 * Blob, a link to its persisted definition, resource and parameter sets, and raw Sets of related
 * rows. Like the definition bean, its data stream is single-use: setDataStream succeeds once and
 * getDataStream succeeds once, and a repeat throws ReportingException after logging the call stack
 * captured on the earlier call. The id is kept in two places, the inherited string id and a Long
 * dbid, and setId and getId keep them in step. The copy constructor moves the source's data stream
 * into a Blob and turns the source's parameter map into ParameterRdbmsBean entries that point back
 * to this document.
 */
package com.ixretia.reporting.persistency.rdbms.beans;

import com.ixretia.reporting.persistency.localization.L10nPersistency;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.ParametersBean;
import org.ixretia.reporting.model.ReportDocumentBean;

public class ReportDocumentRdbmsBean extends ReportDocumentBean {
    private final static Log logger = LogFactory.getLog(ReportDocumentRdbmsBean.class);
    /**
     * One-write and one-read guards for the data stream; no code in this class resets them.
     */
    private boolean streamSet;
    private boolean inputStreamAlreadyRead;
    private Blob dataBlob;
    private int documentIDGenerator;
    private ReportDefinitionRdbmsBean reportDefinition;
    private Set resources;
    /**
     * Holds one ParameterRdbmsBean per parameter name and value, each pointing back to its owning
     * document.
     */
    private Set parametersAsSet = new HashSet();
    private Set persistentLinks = new HashSet();
    private Set persistentCategories = new HashSet();
    private Set persistentAcl = new HashSet();
    private Set persistentContents = new HashSet();
    private Set persistentTitles = new HashSet();

    /**
     * Stack-trace text from the first successful setDataStream and the most recent getDataStream,
     * logged when a later call is refused.
     */
    String previousSetPoint;
    String previousGetPoint;

    public ReportDocumentRdbmsBean() {
    }

    /**
     * Reading rdb.getDataStream() uses up rdb's one read when rdb is itself a
     * ReportDocumentRdbmsBean; a null stream leaves this instance's one write unused.
     */
    public ReportDocumentRdbmsBean(ReportDocumentBean rdb) {
        super(rdb);
        InputStream data = rdb.getDataStream();
        if (data != null) {
            setDataStream(data);
        }
        ParametersBean parameters = rdb.getReportParameters();
        if (parameters == null) {
            return;
        }
        if (parametersAsSet == null) {
            parametersAsSet = new HashSet();
        }
        // Keys and values are cast to String, so a parameter map with any other type throws
        // ClassCastException here; a map with two entries yields two ParameterRdbmsBean rows.
        Iterator iterator = parameters.getMap().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            parametersAsSet.add(new ParameterRdbmsBean((String) entry.getKey(), (String) entry.getValue(), this));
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

    public Set getPersistentLinks() {
        return persistentLinks;
    }

    public void setPersistentLinks(Set persistentLinks) {
        this.persistentLinks = persistentLinks;
    }


    public Set getResources() {
        return resources;
    }

    public void setResources(Set resources) {
        this.resources = resources;
    }

    public Set getParametersAsSet() {
        return parametersAsSet;
    }

    public void setParametersAsSet(Set parametersAsSet) {
        this.parametersAsSet = parametersAsSet;
    }


    public ReportDefinitionRdbmsBean getReportDefinition() {
        return reportDefinition;
    }

    public void setReportDefinition(ReportDefinitionRdbmsBean reportDefinition) {
        this.reportDefinition = reportDefinition;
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


    public void setDataStream(InputStream is) {
        // previousSetPoint is non-null only after one successful write, so this logs the earlier
        // caller just before the check below throws.
        if (previousSetPoint != null) {
            logger.error("Stream set previously at:" + previousSetPoint);
        }
        if (streamSet) {
            throw new ReportingException(new L10nPersistency("AssertionStreamWrite"));
        } else {
            // record the caller's stack trace for diagnostics
            try {
                throw new RuntimeException();
            } catch (RuntimeException e) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                PrintWriter pw = new PrintWriter(bos);
                // pw.close() flushes the PrintWriter into bos; without it the buffered stack text
                // could be missing from toString().
                e.printStackTrace(pw);
                pw.close();
                previousSetPoint = bos.toString();
            }

            streamSet = true;
        }
        try {
            if (is == null) {
                // A null stream is stored as a zero-byte blob rather than null, so a later
                // getDataStream returns an empty stream instead of falling back to dataToSave.
                dataBlob = Hibernate.createBlob(new ByteArrayInputStream(new byte[0]));
            } else {
                dataBlob = Hibernate.createBlob(is);
            }
        } catch (IOException e) {
            throw new ReportingException(e);
        }

    }

    /**
     * The stack is recorded in both branches, so a second call can log where the first read
     * happened before throwing AssertionStreamReadNoInfo, whose message carries no trace.
     */
    public InputStream getDataStream() {
        try {
            if (previousGetPoint != null) {
                logger.error("Stream set previously at:" + previousGetPoint);
            }
            if (inputStreamAlreadyRead) {
                throw new ReportingException(new L10nPersistency("AssertionStreamReadNoInfo"));
            } else {
                inputStreamAlreadyRead = true;
            }
            if (dataBlob == null) {
                try {
                    throw new RuntimeException();
                } catch (RuntimeException e) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    PrintWriter pw = new PrintWriter(bos);
                    e.printStackTrace(pw);
                    pw.close();
                    previousGetPoint = bos.toString();
                }
                // With no blob, the inherited dataToSave field is returned as is.
                return dataToSave;
            } else {
                try {
                    throw new RuntimeException();
                } catch (RuntimeException e) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    PrintWriter pw = new PrintWriter(bos);
                    e.printStackTrace(pw);
                    pw.close();
                    previousGetPoint = bos.toString();
                }
                // SQLException from getBinaryStream is wrapped in ReportingException below.
                return dataBlob.getBinaryStream();
            }
        } catch (SQLException e) {
            throw new ReportingException(e);
        }
    }

    /**
     * Numeric database key; getId falls back to it when the inherited string id is null.
     */
    private Long dbid;

    public Long getDbid() {
        return dbid;
    }

    public void setDbid(Long dbid) {
        this.dbid = dbid;
    }

    /**
     * An existing inherited id wins, and dbid is always re-derived from getId(). For example, on a
     * fresh bean setId("42") stores "42" and dbid 42, but if the id is already "7", setId("42")
     * leaves "7" and sets dbid 7; a non-numeric id throws NumberFormatException.
     */
    public void setId(String id) {
        if (super.getId() == null) {
            super.setId(id);
        }
        setDbid(Long.valueOf(getId()));
    }

    /**
     * Returns the inherited id when present, otherwise dbid as text, or null when both are unset.
     */
    public String getId() {
        if (super.getId() == null) {
            return dbid == null ? null : dbid.toString();
        } else {
            return super.getId();
        }
    }

    /**
     * Reports whether the one allowed write through setDataStream has already happened.
     */
    public boolean isStreamSet() {
        return streamSet;
    }
}
