/*
 * Holds one localized bundle as a JDBC Blob, keyed by definition name and language. Its data
 * stream may be written once, through setDataStream, and read once, through getDataStream. A
 * second write or read raises a ReportingException. For a repeated read, the exception includes
 * the stack trace captured at the first read, so the earlier caller can be found. Reads copy the
 * whole blob into memory, and equality depends only on the class, definition name and language.
 */
package com.ixretia.reporting.persistency.rdbms.beans;

import com.ixretia.reporting.persistency.localization.L10nPersistency;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.Blob;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.ixretia.reporting.ReportingException;

public class ReportBundleRdbmsBean implements Serializable {

    private static final Log log = LogFactory.getLog(ReportBundleRdbmsBean.class);

    private static final long serialVersionUID = -8991110591816390726L;
    private String definitionName;
    private String language;
    private Blob bundle;

    /**
     * A second call on the same instance throws before the stored blob is touched. A null stream
     * leaves no bundle, and IOException from building the blob is wrapped.
     */
    public void setDataStream(InputStream is) {
        if (streamSet) throw new ReportingException(new L10nPersistency("AssertionStreamWrite"));
        streamSet = true;
        try {
            if (is == null) bundle = null;
            else {
                bundle = Hibernate.createBlob(is);
            }
        } catch (IOException e) {
            throw new ReportingException(e);
        }
    }

    private boolean streamSet;
    private boolean inputStreamAlreadyRead;
    String firstReadFrom;

    public InputStream getDataStream() {
        try {
            if (inputStreamAlreadyRead) {
                throw new ReportingException(new L10nPersistency("AssertionStreamRead", new Object[]{firstReadFrom}));
            }
            // The flag is set before the null check, so a call that returns null still counts as
            // the one read. In that case firstReadFrom stays null.
            inputStreamAlreadyRead = true;
            if (bundle == null) return null;
            try {
                 // Throwing and catching an exception here is only a way to capture the current
                 // call stack as text for the repeated-read message.
                 throw new Exception("");
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                firstReadFrom = sw.toString();
            }

            InputStream bundleDataStream = null;
            final InputStream origBundleStream = bundle.getBinaryStream();
            try {
                // Buffering the whole blob into a byte array lets the returned stream be read
                // after the blob's own stream is closed in the finally block. A failure to close
                // is only logged.
                bundleDataStream = new ByteArrayInputStream(IOUtils.toByteArray(origBundleStream));
            } catch ( IOException ioe ) {
                throw new ReportingException(new L10nPersistency("ReportBundleRdbmsBean.byteArrayError"), ioe);
            } finally {
                try {
                    origBundleStream.close();
                } catch (IOException ioe) {
                    log.warn(null, ioe);
                }
            }
            return bundleDataStream;
        } catch (SQLException e) {
            throw new ReportingException(e);
        }
    }

    public Blob getBundle() {
        return bundle;
    }

    public void setBundle(Blob bundle) {
        this.bundle = bundle;
    }

    public String getDefinitionName() {
        return definitionName;
    }

    public void setDefinitionName(String definitionName) {
        this.definitionName = definitionName;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() means a subclass instance never equals a base instance with the
        // same key.
        if (o == null || getClass() != o.getClass()) return false;

        ReportBundleRdbmsBean that = (ReportBundleRdbmsBean) o;

        // definitionName is dereferenced without a null check, so equals and hashCode need it set;
        // language may be null.
        if (!definitionName.equals(that.definitionName)) return false;
        if (language != null ? !language.equals(that.language) : that.language != null) return false;

        return true;
    }

    public int hashCode() {
        int result;
        result = definitionName.hashCode();
        // Example: with language null, the hash is 31 × definitionName.hashCode() + 0.
        result = 31 * result + (language != null ? language.hashCode() : 0);
        return result;
    }
}
