package org.ixretia.reporting.persistency;

import org.ixretia.reporting.model.ReportExecutionBean;

/**
 * Stores the report executions of each definition. The execution name "last" stands for the most
 * recently published execution of the definition.
 */
public interface ReportExecutionStore {

    ReportExecutionBean create(String definitionName, ReportExecutionBean bean, String preferredDocumentName);

    ReportExecutionBean get(String definitionName, String name);

    Object getLast(String definitionName);
}
