/*
 * Writes execution progress and finished documents into document and execution rows that already
 * exist. It also answers the cleaner's two questions: which expiration date marks the cut-off for
 * a definition, owner and category, and which documents to delete up to that date. Every write
 * ends with a session flush, and the two cleaning methods share createQuery.
 */
package com.ixretia.reporting.execution;

import com.ixretia.reporting.persistency.rdbms.SessionManager;
import com.ixretia.reporting.persistency.rdbms.beans.CategoryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDocumentRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportExecutionRdbmsBean;
import com.ixretia.reporting.rest.filter.CategoryParser;

import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.ixretia.reporting.execution.ExecutionServiceStore;
import org.ixretia.reporting.model.CategoryBean;
import org.ixretia.reporting.model.atom.AtomDocumentBean;
import org.ixretia.reporting.model.atom.AtomResourceBean;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.ixretia.reporting.persistency.ReportDocumentStore;
import org.ixretia.reporting.persistency.ReportExecutionStore;

/**
 * Keeps execution states and report documents in the database, in the rows of the document and
 * of the execution that the REST layer created under the execution ID. A state shows as the
 * execution status category of both; a failed one carries the cause's message as its label.
 */
public class DBExecutionServiceStore implements ExecutionServiceStore {

    /**
     * Supplies the Hibernate session used for queries and for the flush after each write.
     */
    private SessionManager sessionManager;

    private ReportDocumentStore documentStore;

    private ReportExecutionStore executionStore;

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public ReportDocumentStore getDocumentStore() {
        return documentStore;
    }

    public void setDocumentStore(ReportDocumentStore documentStore) {
        this.documentStore = documentStore;
    }

    public ReportExecutionStore getExecutionStore() {
        return executionStore;
    }

    public void setExecutionStore(ReportExecutionStore executionStore) {
        this.executionStore = executionStore;
    }

    /**
     * A plain state change puts no label on the status category.
     */
    public void setExecutionState(String reportDefinitionName, String executionID, int state) {
        setState(reportDefinitionName, executionID, state, null);
    }

    public void setFailedExecutionState(String reportDefinitionName, String executionID,
            int state, Throwable cause) {
        // A cause without a message falls back to its toString, so the label at least names the
        // exception class.
        String label = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        setState(reportDefinitionName, executionID, state, label);
    }

    /**
     * Both rows must already exist for these IDs, because the beans that are looked up are used
     * directly; the final flush sends both category changes to the database before the method
     * returns.
     */
    private void setState(String reportDefinitionName, String executionID, int state, String label) {
        ReportDocumentRdbmsBean document = (ReportDocumentRdbmsBean) documentStore.get(reportDefinitionName,
                executionID, null);
        setStatus(document.getPersistentCategories(), document, state, label);
        ReportExecutionRdbmsBean execution = (ReportExecutionRdbmsBean) executionStore.get(reportDefinitionName,
                executionID);
        setStatus(execution.getPersistentCategories(), execution, state, label);
        sessionManager.getSession().flush();
    }

    /**
     * Replaces the execution status category in a resource's persistent categories.
     */
    private static void setStatus(Set categories, AtomResourceBean resource, int state, String label) {
        // Every category of the status scheme is removed, not only the first, so the resource ends
        // up with exactly one.
        for (Iterator i = categories.iterator(); i.hasNext();) {
            if (AtomDocumentBean.EXECUTION_STATUS_SCHEME.equals(((CategoryBean) i.next()).getScheme())) {
                i.remove();
            }
        }
        // state must be a valid index into EXECUTION_STATUS_TERMS; the new category is tied to the
        // resource that owns it.
        categories.add(new CategoryRdbmsBean(AtomDocumentBean.EXECUTION_STATUS_SCHEME,
                AtomDocumentBean.EXECUTION_STATUS_TERMS[state], label, resource));
    }

    public void storeReportDocument(String reportDefinitionName, String executionID,
            Date expirationDate, InputStream documentStream) {
        ReportDocumentRdbmsBean document = (ReportDocumentRdbmsBean) documentStore.get(reportDefinitionName,
                executionID, null);
        // The cleaning queries later order and compare documents by the expiration date set here.
        document.setExpirationDate(expirationDate);
        document.setDataStream(documentStream);
        sessionManager.getSession().flush();
    }

    /**
     * Documents are ordered by their expiration dates, the newest first; the date of the one after
     * the kept ones is returned, or null when there are no more than maxDocuments.
     */
    public Date getReportDocumentExpirationDate(String reportDefinitionName, String owner,
            String category, int maxDocuments) {
        // Documents without an expiration date are left out, so they do not count toward the limit
        // and cannot supply the cut-off.
        Query query = createQuery("select r.expirationDate", "r.expirationDate is not null",
                reportDefinitionName, owner, category);
        // Skipping maxDocuments rows and taking one yields the first date past the kept ones: with
        // a maximum of 2 and dates D5 > D4 > D3, D3 is returned, and removing up to D3 keeps D5
        // and D4.
        query.setFirstResult(maxDocuments);
        query.setMaxResults(1);
        List dates = query.list();
        return dates.isEmpty() ? null : (Date) dates.get(0);
    }

    /**
     * Removes the documents that expire at the date or before it, with their executions.
     */
    public void removeReportDocuments(String reportDefinitionName, String owner, String category,
            Date expirationDate) {
        // Only the two names are selected, because deletion goes through the document store by
        // definition and document name; a null expiration date never satisfies the comparison in
        // SQL, so those documents are not removed here.
        Query query = createQuery("select r.reportDefinition.selfName, r.selfName", "r.expirationDate<=:date",
                reportDefinitionName, owner, category);
        query.setTimestamp("date", expirationDate);
        for (Iterator i = query.list().iterator(); i.hasNext();) {
            Object[] names = (Object[]) i.next();
            documentStore.delete((String) names[0], (String) names[1]);
        }
        // A single flush after the loop sends all the deletions.
        sessionManager.getSession().flush();
    }

    /**
     * A query on the documents under the condition, narrowed by the filters that are not null. The
     * category is a term, or "{scheme}term".
     */
    private Query createQuery(String select, String condition, String reportDefinitionName, String owner,
            String category) {
        StringBuilder hql = new StringBuilder(select);
        hql.append(" from ").append(ReportDocumentRdbmsBean.class.getName()).append(" r");
        CategoryFilter filter = null;
        if (category != null) {
            CategoryParser parser = new CategoryParser(category);
            filter = new CategoryFilter(CategoryFilter.MODE_AND);
            filter.addCategoryEntry(parser.getScheme(), parser.getTerm());
            // The join text has to come before where, so it is appended while the from clause is
            // still open.
            hql.append(filter.declareJoin("Categories_rdoc", "c"));
        }
        // The condition comes first so that each optional filter can be added with and; for
        // definition sales and owner alice with no category, the text reads select ... from
        // ...ReportDocumentRdbmsBean r where <condition> and
        // r.reportDefinition.selfName=:definitionName and r.owner=:owner order by r.expirationDate
        // desc.
        hql.append(" where ").append(condition);
        if (reportDefinitionName != null) {
            hql.append(" and r.reportDefinition.selfName=:definitionName");
        }
        if (owner != null) {
            hql.append(" and r.owner=:owner");
        }
        if (filter != null) {
            hql.append(" and ").append(filter.toHQL("r.id", "c"));
        }
        hql.append(" order by r.expirationDate desc");
        Query query = sessionManager.getSession().createQuery(hql.toString());
        // Parameters are bound only after the query exists, and only for the filters that were
        // appended, using the names written above.
        if (reportDefinitionName != null) {
            query.setString("definitionName", reportDefinitionName);
        }
        if (owner != null) {
            query.setString("owner", owner);
        }
        if (filter != null) {
            filter.bindParameters(query);
        }
        return query;
    }
}
