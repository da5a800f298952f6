package org.ixretia.reporting.persistency;

import org.ixretia.reporting.model.ReportDefinitionBean;

/**
 * Stores report definitions by name. A name that is not stored raises DOCUMENT_NOT_FOUND.
 */
public interface ReportDefinitionStore {

    ReportDefinitionBean get(String name);

    /**
     * The name becomes the bean's id and self name before the stored definition is updated.
     */
    ReportDefinitionBean update(ReportDefinitionBean bean, String name);

    /**
     * Returns the deleted definition.
     */
    ReportDefinitionBean delete(String name);
}
