package org.ixretia.reporting.persistency;

import org.ixretia.reporting.model.ReportDocumentBean;

/**
 * Stores the report documents of each definition. The document name "last" stands for the most
 * recently published document of the definition.
 */
public interface ReportDocumentStore {

    /**
     * The bean's id is the preferred name; without one a name is generated.
     */
    Object create(String definitionName, ReportDocumentBean bean);

    Object get(String definitionName, String name);

    Object get(String definitionName, String name, String mime);

    Object getLast(String definitionName, String mime);

    ReportDocumentBean update(String definitionName, ReportDocumentBean bean);

    /**
     * Returns the deleted document.
     */
    ReportDocumentBean delete(String definitionName, String name);
}
