/*
 * Trims stored report documents through the store in up to three passes per clean call: a count
 * limit per report and user, a count limit per report, user and category, and a removal of expired
 * documents across the whole store. The setters configure the limits, with -1 arguments to clean
 * falling back to them. The TTL pass uses nextTTLCheck, which setMinimumTTLRemovalInterval
 * schedules and clean advances, so the interval should be set before cleaning starts.
 */
package com.ixretia.reporting.execution;

import java.util.Date;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ixretia.reporting.execution.ExecutionServiceStore;
import org.ixretia.reporting.execution.ReportDocumentCleaner;

public class ReportDocumentCleanerImpl implements ReportDocumentCleaner {

	private final static Log logger = LogFactory
			.getLog(ReportDocumentCleanerImpl.class);
	private ExecutionServiceStore store;
	private long minimumTTLRemovalInterval;
	/**
	 * Null means no schedule, so the TTL pass runs on every clean; otherwise it holds the earliest
	 * time the next pass may run.
	 */
	private Date nextTTLCheck;
	private int maximumUserDocuments;
	private int maximumUserCategoryDocuments;

	public ExecutionServiceStore getStore() {
		return store;
	}

	public void setStore(ExecutionServiceStore store) {
		this.store = store;
	}

	public long getMinimumTTLRemovalInterval() {
		return minimumTTLRemovalInterval;
	}

	/**
	 * @param minimumTTLRemovalInterval
	 *            seconds between removals of expired documents; 0 removes
	 *            them on every clean, a negative value disables the removal
	 */
	public void setMinimumTTLRemovalInterval(long minimumTTLRemovalInterval) {
		this.minimumTTLRemovalInterval = minimumTTLRemovalInterval;
		if (minimumTTLRemovalInterval > 0) {
			// first check is scheduled at a random point around half the interval
			long divisor = (Long.MAX_VALUE / minimumTTLRemovalInterval) << 1;
			long halfInterval = minimumTTLRemovalInterval >> 1;
			long sec = (new Random().nextLong() / divisor) + halfInterval;
			nextTTLCheck = new Date(new Date().getTime() + sec * 1000);
			logger.debug("Setting next TTL check: " + nextTTLCheck);
		} else {
			nextTTLCheck = null;
		}
	}

	public int getMaximumUserDocuments() {
		return maximumUserDocuments;
	}

	public void setMaximumUserDocuments(int maximumUserDocuments) {
		this.maximumUserDocuments = maximumUserDocuments;
	}

	public int getMaximumUserCategoryDocuments() {
		return maximumUserCategoryDocuments;
	}

	public void setMaximumUserCategoryDocuments(int maximumUserCategoryDocuments) {
		this.maximumUserCategoryDocuments = maximumUserCategoryDocuments;
	}

	public void clean(String reportDefinitionName, String username,
			int maxUserDocs, String category, int maxCategoryUserDocs)
	{
		// Only -1 selects the configured default; any other negative value skips the matching pass
		// below.
		if (maxUserDocs == -1) {
			maxUserDocs = maximumUserDocuments;
		}
		if (maxCategoryUserDocs == -1) {
			maxCategoryUserDocs = maximumUserCategoryDocuments;
		}
		if (maxUserDocs >= 0) {
			Date date = store
					.getReportDocumentExpirationDate(reportDefinitionName,
							username, null, maxUserDocs);
			// A null date means the store found nothing beyond the limit to remove.
			if (date != null) {
				logger.debug("Removing user report documents: " + date + ", "
						+ reportDefinitionName + ", " + username);
				store.removeReportDocuments(reportDefinitionName, username,
						null, date);
			}
		}
		// The category pass needs a category; with null only the per-user limit applies.
		if (maxCategoryUserDocs >= 0 && category != null) {
			Date date = store
					.getReportDocumentExpirationDate(reportDefinitionName,
							username, category, maxCategoryUserDocs);
			if (date != null) {
				logger.debug("Removing user/category report documents: "
						+ date + ", " + reportDefinitionName + ", " + username
						+ ", " + category);
				store.removeReportDocuments(reportDefinitionName, username,
						category, date);
			}
		}
		if (minimumTTLRemovalInterval >= 0) {
			Date date = new Date();
			if (nextTTLCheck == null || nextTTLCheck.getTime() <= date.getTime())
			{
				logger.debug("Removing old report documents: " + date);
				// Null filters remove documents of every report, user and category whose
				// expiration is before now.
				store.removeReportDocuments(null, null, null, date);
				// With interval 0 no schedule exists, so none is created and removal keeps running
				// on every call.
				if (nextTTLCheck != null) {
					nextTTLCheck = new Date(date.getTime()
							+ (minimumTTLRemovalInterval * 1000));
					logger.debug("Setting next TTL check: " + nextTTLCheck);
				}
			}
		}
	}

}
