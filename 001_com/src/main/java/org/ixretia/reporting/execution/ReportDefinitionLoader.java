package org.ixretia.reporting.execution;

import java.io.InputStream;

import org.eclipse.birt.report.engine.api.IParameterDefn;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.model.api.ErrorDetail;
import org.ixretia.reporting.ReportingException;

/**
 *
 * Loads report definitions from disk or other source.
 *
 */
public interface ReportDefinitionLoader {

	// metadata property names:
	String META_TITLE_PROPERTY_KEY = "META_TITLE_PROPERTY";
	/**
	 * The values are the key strings themselves, so renaming them changes which metadata is looked
	 * up.
	 */
	String META_OWNER_PROPERTY_KEY = "META_OWNER_PROPERTY";
	String META_ID_PROPERTY_KEY = "META_ID_PROPERTY";

	IReportEngine getReportEngine();

	/**
	 * @param reportDefinitionName
	 *            file name or other identifier of report definition stored in
	 *            repository
	 * @return loaded report definition
	 * @throws ReportingException
	 */
	IReportRunnable load(String reportDefinitionName)
			throws ReportingException;

	/**
	 * Loads report design from a stream.
	 *
	 * @param documentStream
	 *            report design input stream
	 * @param reportDefinitionName
	 *            name of the report definition the design is opened under
	 * @return report design runnable
	 * @throws ReportingException
	 */
	IReportRunnable load(InputStream documentStream, String reportDefinitionName)
			throws ReportingException;

	/**
	 * Both this and getParameterDefinitions take a runnable that is already loaded, so one of the
	 * load methods must be called first.
	 */
	ErrorDetail[] getErrors(IReportRunnable report);

	IParameterDefn[] getParameterDefinitions(IReportRunnable report);

}
