package org.ixretia.reporting.execution;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.eclipse.birt.report.engine.api.IParameterDefn;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.ixretia.reporting.ReportingException;

/**
 *
 * Encapsulates report execution and store.
 *
 */
public interface ExecutionService {

	IReportEngine getReportEngine();
	ReportDefinitionLoader getLoader();
	File getTempDirectory();
	ExecutionServiceStore getStore();
	ReportDocumentCleaner getCleaner();

	/**
	 * Calls are keyed by report definition name and execution ID, the same pair the store uses for
	 * execution state and documents.
	 */
	void execute(String reportDefinitionName, String executionID, Map reportParameters,
			Map executionParameters, Locale locale) throws ReportingException;

	void clean(String reportDefinitionName, String executionID, Map executionParameters,
			String user) throws ReportingException;

	/**
	 * Takes the arguments of execute and of clean together; user belongs to the clean side.
	 */
	void asyncExecuteAndClean(String reportDefinitionName, String executionID,
			Map reportParameters, Map executionParameters, Locale locale, String user)
			throws ReportingException;

	IParameterDefn[] getParameterDefinitions(String reportDefinitionName);

}
