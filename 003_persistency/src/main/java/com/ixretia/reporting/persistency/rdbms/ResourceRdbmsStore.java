/*
 * Saves, reads and deletes binary resources attached to report documents, each addressed by
 * definition name, document name and resource name. The document name "last" is a selector: it
 * picks documents of the definition published at the latest date. Reads go through
 * getResourceBean, where the static form returns null on no match and the instance form turns that
 * into DOCUMENT_NOT_FOUND. create resolves the owning document through the ReportDocumentStore and
 * saves a new ResourceBean with its content wrapped in a blob.
 */
package com.ixretia.reporting.persistency.rdbms;

import com.ixretia.reporting.persistency.PersistencyErrorCodes;
import com.ixretia.reporting.persistency.localization.L10nPersistency;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDocumentRdbmsBean;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.ReportDocumentBean;
import org.ixretia.reporting.persistency.ReportDocumentStore;
import org.ixretia.reporting.persistency.ResourceStore;
import org.ixretia.reporting.persistency.TypedInputStream;

public class ResourceRdbmsStore implements ResourceStore {
    private SessionManager sessionManager;
    /**
     * create uses this store to look up the owning document, so it must be injected before
     * resources are created.
     */
    private ReportDocumentStore documentStore;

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

    public TypedInputStream get(String definitionName, String documentName, String preferredName) {
        try {
            ResourceBean rb = getResourceBean(definitionName, documentName, preferredName);
            // getBinaryStream can throw SQLException, which is rethrown wrapped in a
            // ReportingException.
            return new TypedInputStream(rb.getMime(), rb.getData().getBinaryStream());
        } catch (SQLException e) {
            throw new ReportingException(e);
        }
    }

    /**
     * Static so it works with any SessionManager; it returns null rather than throwing when
     * nothing matches.
     */
    public static ResourceBean getResourceBean(SessionManager sessionManager, String definitionName, String documentName, String preferredName) {
        Session session = sessionManager.getSession();
        try {
            // The literal "last" is treated as a selector, not as a document's stored name.
            if (documentName.equals("last")) {
                // Get publishOnDate for current definition
                Query q = session.createQuery("select max(publishedOnDate) from " + ReportDocumentRdbmsBean.class.getName() + " where reportDefinition.selfName=:definitionName");
                q.setParameter("definitionName", definitionName);

                Date date = (Date)q.uniqueResult();
                if (date == null) {
                    return null;
                }	
                // Now get resource from all documents with specified publishDate
                String queryString = "from " + ResourceBean.class.getName() + " where selfName=:name and " +
                        "reportDocument.publishedOnDate=:publishDate and " +
                        "reportDocument.reportDefinition.selfName=:definitionName";
                q = session.createQuery(queryString);
                q.setParameter("name", preferredName);
                q.setParameter("publishDate", date);
                q.setParameter("definitionName", definitionName);
                List l = q.list();
                if (l == null || l.isEmpty()){
                    return null;
                }
                return (ResourceBean) l.get(0);
            }

            // For a named document, the resource name, document name and definition name must all
            // match.
            String queryString = "from " + ResourceBean.class.getName() + " where selfName=:name and " +
                    "reportDocument.selfName=:documentName and " +
                    "reportDocument.reportDefinition.selfName=:definitionName";
            Query q = session.createQuery(queryString);
            q.setParameter("name", preferredName);
            q.setParameter("documentName", documentName);
            q.setParameter("definitionName", definitionName);
            List l = q.list();
            if (l == null || l.isEmpty()){
                return null;
            }
            return (ResourceBean) l.get(0);
        } finally {
            // Flushing in finally runs on every return path and also when a query throws.
            session.flush();
        }
    }

    public ResourceBean getResourceBean(String definitionName, String documentName, String preferredName) {
        ResourceBean rb = getResourceBean(sessionManager, definitionName, documentName, preferredName);
        if (rb == null) {
            // Message arguments follow the order resource, document, definition.
            throw new ReportingException(new L10nPersistency("ResourceNotFound", new Object[]{preferredName, documentName, definitionName}), PersistencyErrorCodes.DOCUMENT_NOT_FOUND);
        }

        return rb;
    }

    public void create(String definitionName, String documentName, byte[] resource, String preferredName, String mime) {
        ResourceBean rb = new ResourceBean();
        rb.setMime(mime);
        rb.setSelfName(preferredName);
        rb.setData(Hibernate.createBlob(resource));
        // The parent document comes from the document store, not from this session.
        rb.setReportDocument((ReportDocumentBean)documentStore.get(definitionName, documentName));
        Session session = sessionManager.getSession();
        session.save(rb);
        session.flush();
    }

    /**
     * Same as the five-argument create, but also stores the identity column bytes as a second
     * blob.
     */
    public void create(String definitionName, String documentName, byte[] identityColumn, byte[] resource, String preferredName, String mime) {
        ResourceBean rb = new ResourceBean();
        rb.setMime(mime);
        rb.setSelfName(preferredName);
        rb.setData(Hibernate.createBlob(resource));
        rb.setIdentityColumn(Hibernate.createBlob(identityColumn));
        rb.setReportDocument((ReportDocumentBean)documentStore.get(definitionName, documentName));
        Session session = sessionManager.getSession();
        session.save(rb);
        session.flush();
    }

    public void delete(String definitionName, String documentName, String resourceName) {
        Session session = sessionManager.getSession();
        // The throwing lookup is used, so a missing resource raises DOCUMENT_NOT_FOUND and nothing
        // is deleted.
        session.delete(getResourceBean(definitionName, documentName, resourceName));
        session.flush();
    }

    public void delete(String definitionName, String documentName) {
        // Deleting by definition and document alone is not supported and always throws.
        throw new RuntimeException("Invalid prototype");
    }

}
