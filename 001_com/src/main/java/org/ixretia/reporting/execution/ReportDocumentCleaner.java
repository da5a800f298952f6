package org.ixretia.reporting.execution;

import org.ixretia.reporting.ReportingException;

/**
 *
 * Generated document removal facade.
 *
 */
public interface ReportDocumentCleaner {

	/**
	 * The store that clean reads expiration dates from and removes documents through.
	 */
	ExecutionServiceStore getStore();

	/**
	 * @param maxUserDocs
	 *            maximum 'user' documents that are allowed to be stored, -1
	 *            means default, 0 means no one
	 * @param maxCategoryUserDocs
	 *            maximum 'user' 'category' documents that are allowed to be
	 *            stored, -1 means default, 0 means no one
	 */
	void clean(String reportDefinitionName, String username, int maxUserDocs, 
			String category, int maxCategoryUserDocs) throws ReportingException;

}
