package org.ixretia.reporting.execution;

import java.io.InputStream;
import java.util.Date;

import org.ixretia.reporting.ReportingException;

/**
 *
 * Encapsulates various stores.
 *
 */
public interface ExecutionServiceStore {

	void setExecutionState(String reportDefinitionName, String executionID, int state);

	void setFailedExecutionState(String reportDefinitionName, String executionID,
			int state, Throwable cause);

	/**
	 * The expiration date stored here is compared with the current time when the cleaner removes
	 * expired documents.
	 */
	void storeReportDocument(String reportDefinitionName, String executionID,
			Date expirationDate, InputStream documentStream) 
			throws ReportingException;

	/**
	 * @param maxDocuments is the maximal number of documents to be kept, to
	 * mark older as for the deletion - resulting date is marking the newest
	 * one to be deleted, that is including it
	 */
	Date getReportDocumentExpirationDate(String reportDefinitionName,
			String username, String category, int maxDocuments)
			throws ReportingException;

	/**
	 * The cleaner passes null for a filter it does not want to narrow, and the current time to
	 * remove expired documents.
	 */
	void removeReportDocuments(String reportDefinitionName, String username,
			String category, Date expirationDate) 
			throws ReportingException;

}
