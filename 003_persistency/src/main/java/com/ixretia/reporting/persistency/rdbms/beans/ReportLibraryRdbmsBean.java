/*
 * Extends the report-library model with what a Hibernate-backed store needs: the library content
 * as a Blob, an int counter and five raw Sets of related rows. The library content is single-use:
 * setRptlibrary succeeds once and getRptlibrary succeeds once, and a second read throws
 * ReportingException carrying the stack trace captured on the first blob-backed read. The copy
 * constructor reads the source's library and, if it is non-null, stores it through setRptlibrary,
 * which uses up this instance's one write.
 */
package com.ixretia.reporting.persistency.rdbms.beans;

import com.ixretia.reporting.persistency.localization.L10nPersistency;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Hibernate;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.ReportLibraryBean;

public class ReportLibraryRdbmsBean extends ReportLibraryBean {
    private boolean streamSet;
    private boolean inputStreamAlreadyRead;
    private Blob dataBlob;
    private int documentIDGenerator;
    private Set persistentLinks = new HashSet();
    private Set persistentCategories = new HashSet();

    private Set persistentAcl = new HashSet();
    private Set persistentContents = new HashSet();
    private Set persistentTitles = new HashSet();

    /**
     * Holds the call stack, as text, of the first read that returned blob data; it stays null when
     * that read found no blob.
     */
    String firstReadFrom;

    public ReportLibraryRdbmsBean() {
    }

    /**
     * A null library from the source leaves streamSet false, so one setRptlibrary call is still
     * allowed afterwards.
     */
    public ReportLibraryRdbmsBean(ReportLibraryBean rdb) {
        super(rdb);
        InputStream library = rdb.getRptlibrary();
        if (library != null) {
            setRptlibrary(library);
        }
    }

    public Set getPersistentLinks() {
        return persistentLinks;
    }

    public Set getPersistentCategories() {
        return persistentCategories;
    }

    public Set getPersistentAcl() {
        return persistentAcl;
    }

    public Set getPersistentContents() {
        return persistentContents;
    }

    public Set getPersistentTitles() {
        return persistentTitles;
    }

    public void setPersistentLinks(Set persistentLinks) {
        this.persistentLinks = persistentLinks;
    }

    public void setPersistentCategories(Set persistentCategories) {
        this.persistentCategories = persistentCategories;
    }

    public void setPersistentAcl(Set persistentAcl) {
        this.persistentAcl = persistentAcl;
    }

    public void setPersistentContents(Set persistentContents) {
        this.persistentContents = persistentContents;
    }

    public void setPersistentTitles(Set persistentTitles) {
        this.persistentTitles = persistentTitles;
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

    /**
     * Assigns the blob directly, without checking or setting streamSet.
     */
    public void setDataBlob(Blob dataBlob) {
        this.dataBlob = dataBlob;
    }

    /**
     * The flag is set before the blob is built, so a failed createBlob still counts as the one
     * write and a retry throws AssertionStreamWrite.
     */
    public void setRptlibrary(InputStream is) {
        if (streamSet) {
            throw new ReportingException(new L10nPersistency("AssertionStreamWrite"));
        } else {
            streamSet = true;
        }
        try {
            if (is == null) {
                // A null stream clears the blob, so getRptlibrary then falls back to the inherited
                // rptlibrary field.
                dataBlob = null;
            } else {
                dataBlob = Hibernate.createBlob(is);
            }
        } catch (IOException e) {
            throw new ReportingException(e);
        }

    }

    /**
     * The read flag is set before either branch returns, so a read that finds no blob also uses up
     * the one allowed read.
     */
    public InputStream getRptlibrary() {
        try {
            if (inputStreamAlreadyRead) {
                throw new ReportingException(new L10nPersistency("AssertionStreamRead", new Object[]{firstReadFrom}));
            } else {
                inputStreamAlreadyRead = true;
            }
            if (dataBlob == null) {
                // With no blob, the inherited rptlibrary field is returned unchanged.
                return rptlibrary;
            } else {
                // remember where the stream was first read, for the error message on a second read
                try {
                    // Thrown and caught at once only to obtain the current call stack, which
                    // printStackTrace writes into the StringWriter for firstReadFrom.
                    throw new Exception("");
                } catch (Exception e) {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    firstReadFrom = sw.toString();
                    return dataBlob.getBinaryStream();
                }
            }
        } catch (SQLException e) {
            throw new ReportingException(e);
        }
    }

}
