/*
 * Saves each report document stream to a file named by its execution ID inside directory. The
 * state, expiration and removal methods have empty bodies or return null, so only
 * storeReportDocument has an effect.
 */
package com.ixretia.reporting.execution;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.execution.ExecutionServiceStore;

public class FileExecutionServiceStore implements ExecutionServiceStore {

    private File directory;
    
    public File getDirectory() {
        return directory;
    }
    
    public void setDirectory(File directory) {
        this.directory = directory;
    }
    
    public void setExecutionState(String reportDefinitionName, String executionID,
            int state) {
    }

    public void setFailedExecutionState(String reportDefinitionName, String executionID,
            int state, Throwable t) {
    }
    
    public void storeReportDocument(String reportDefinitionName, String executionID,
            Date expirationDate, InputStream reportDocumentInput) {
        try {
            // An existing file for the same execution ID is overwritten.
            FileOutputStream documentFile = new FileOutputStream(new File(directory, executionID));
            try {
                byte[] buffer = new byte[256];
                int n;
                // Copies in 256-byte chunks until read returns -1. With the stream from
                // ExecutionServiceImpl, that end-of-stream read also deletes the temporary
                // archive.
                while ((n = reportDocumentInput.read(buffer)) >= 0) {
                    documentFile.write(buffer, 0, n);
                }
            } finally {
                documentFile.close();
            }
        } catch (IOException e) {
            // The output file is closed by the finally block before the I/O error surfaces as a
            // ReportingException.
            throw new ReportingException(e);
        }
    }
    
    public Date getReportDocumentExpirationDate(String reportDefinitionName, String owner,
            String category, int maxDocuments) {
        return null;
    }

    public void removeReportDocuments(String reportDefinitionName, String owner,
            String category, Date maximumExpirationDate) {
    }
}
