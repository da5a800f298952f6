/*
 * Adds to the definition store a create that takes the collection's ACL for the new definition's
 * documents.
 */
package com.ixretia.reporting.persistency.rdbms;

import java.util.Set;

import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.persistency.ReportDefinitionStore;

public interface ReportDefinitionStoreExt extends ReportDefinitionStore {

    ReportDefinitionBean create(ReportDefinitionBean bean, Set documentsCollectionAcl);
}
