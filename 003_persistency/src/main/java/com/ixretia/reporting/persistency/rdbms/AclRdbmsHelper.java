package com.ixretia.reporting.persistency.rdbms;

import com.ixretia.reporting.persistency.PersistencyErrorCodes;
import com.ixretia.reporting.persistency.localization.L10nPersistency;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDefinitionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDocumentRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportExecutionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportLibraryRdbmsBean;
import com.ixretia.reporting.security.AclHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.AclEntryBean;
import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.model.ReportDefinitionsCollectionBean;
import org.ixretia.reporting.model.ReportDocumentBean;
import org.ixretia.reporting.model.ReportDocumentsCollectionBean;
import org.ixretia.reporting.model.ReportExecutionBean;
import org.ixretia.reporting.model.ReportExecutionsCollectionBean;
import org.ixretia.reporting.model.ReportLibrariesCollectionBean;
import org.ixretia.reporting.model.ReportLibraryBean;
import org.ixretia.reporting.model.atom.AtomCollectionBean;

public class AclRdbmsHelper implements AclHelper {

    SessionManager sessionManager; // Provides the Hibernate session
    /**
     * Maps a resource class to the HQL entity name holding its ACL entries. Both the persistence
     * beans and the model beans map to the same entity, so callers may pass either. Every
     * collection type shares one entity.
     */
    public static Map class2AclEntity = new HashMap();

    static {
        class2AclEntity.put(ReportDefinitionRdbmsBean.class, "Ace_rdef");
        class2AclEntity.put(ReportDocumentRdbmsBean.class, "Ace_rdoc");
        class2AclEntity.put(ReportExecutionRdbmsBean.class, "Ace_rexe");
        class2AclEntity.put(ReportLibraryRdbmsBean.class, "Ace_rlib");
        class2AclEntity.put(ReportDefinitionBean.class, "Ace_rdef");
        class2AclEntity.put(ReportDocumentBean.class, "Ace_rdoc");
        class2AclEntity.put(ReportExecutionBean.class, "Ace_rexe");
        class2AclEntity.put(ReportLibraryBean.class, "Ace_rlib");
        class2AclEntity.put(ReportDefinitionsCollectionBean.class, "Ace_coll");
        class2AclEntity.put(ReportLibrariesCollectionBean.class, "Ace_coll");
        class2AclEntity.put(ReportDocumentsCollectionBean.class, "Ace_coll");
        class2AclEntity.put(ReportExecutionsCollectionBean.class, "Ace_coll");
        class2AclEntity.put(AtomCollectionBean.class, "Ace_coll");
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * Returns null when the class has no mapping. Throws DOCUMENT_NOT_FOUND when no ACL entry rows
     * exist, so a resource with zero entries is reported as missing.
     */
    public Set getAclEntries(String resourceId, Class resourceClass) {
        // Determine the implementing entity of the specified type
        String entityName = (String) class2AclEntity.get(resourceClass);
        if (entityName == null) {
            return null;
        }
        // Issue the query
        Session session = sessionManager.getSession();
        // The entity name comes only from the class2AclEntity map; the resource ID is bound as a
        // positional parameter.
        String queryStr = "from " + entityName + " as r where r.resourceId = ?";
        Query query = session.createQuery(queryStr);
        query.setString(0, resourceId);
        Iterator it = query.iterate();
        if (!it.hasNext()) {
            // No such resource
            throw new ReportingException(new L10nPersistency("DocumentNotFound", new Object[]{resourceId}),
                    PersistencyErrorCodes.DOCUMENT_NOT_FOUND);
        }
        // Get the result and convert it to an appropriate Set
        Set retVal = new HashSet();
        while (it.hasNext()) {
            AclEntryBean aclEntryBean = (AclEntryBean) it.next();
            retVal.add(aclEntryBean);
        }
        return retVal;
    }


    public Set getDefinitionAclEntries(String reportDefinition) {
        return getAclEntries(reportDefinition, ReportDefinitionRdbmsBean.class);
    }

    public Set getLibraryAclEntries(String reportLibrary) {
        return getAclEntries(reportLibrary, ReportLibraryRdbmsBean.class);
    }


    /**
     * Resolves the document's numeric primary key by name within its definition, then loads the
     * entries by that key. Unlike getAclEntries, this returns an empty set when the document
     * exists but has no entries.
     */
    public Set getDocumentAclEntries(String reportDefinition, String reportDocument) {
        Session session = sessionManager.getSession();
        // Prepare the first query to fetch the primary key of the particular
        // report document
        Query q = session.createQuery("select id from " + ReportDocumentRdbmsBean.class.getName() +
                " where selfName=:selfName and reportDefinition.selfName=:reportDefinition");
        q.setParameter("selfName", reportDocument);
        q.setParameter("reportDefinition", reportDefinition);
        // Issue the query. The result is read at once, so no result set stays open
        Iterator it = q.list().iterator();
        if (!it.hasNext()) {
            // No such resource
            throw new ReportingException(new L10nPersistency("DocumentNotFound", new Object[]{reportDocument}),
                    PersistencyErrorCodes.DOCUMENT_NOT_FOUND);
        }
        // Only the first matching ID is used.
        Long id = (Long) it.next();
        // Prepare the second query based on the internal ID
        String queryStr = "from Ace_rdoc as r where r.resourceIdLong = :id";
        Query query2 = session.createQuery(queryStr);
        query2.setLong("id", id.longValue());
        it = query2.iterate();
        // Get the result and convert it to an appropriate Set
        Set retVal = new HashSet();
        while (it.hasNext()) {
            AclEntryBean aclEntryBean = (AclEntryBean) it.next();
            retVal.add(aclEntryBean);
        }
        return retVal;
    }

    /**
     * Throws DOCUMENT_NOT_FOUND when no document with that name exists under the definition; a
     * null owner column is returned as null.
     */
    public String getDocumentOwner(String reportDefinition, String reportDocument) {
        Session session = sessionManager.getSession();
        // Prepare the query to fetch the owner of the particular
        // report document
        Query q = session.createQuery("select owner from " + ReportDocumentRdbmsBean.class.getName() +
                " where selfName=:selfName and reportDefinition.selfName=:reportDefinition");
        q.setParameter("selfName", reportDocument);
        q.setParameter("reportDefinition", reportDefinition);
        // Issue the query. The result is read at once, so no result set stays open
        Iterator it = q.list().iterator();
        if (!it.hasNext()) {
            // No such resource
            throw new ReportingException(new L10nPersistency("DocumentNotFound", new Object[]{reportDocument}),
                    PersistencyErrorCodes.DOCUMENT_NOT_FOUND);
        }
        return (String) it.next();
    }

    /**
     * A missing definition is reported with the DocumentNotFound message and code.
     */
    public String getDefinitionOwner(String reportDefinition) {
        Session session = sessionManager.getSession();
        // Prepare the query to fetch the owner of the particular report definition
        Query q = session.createQuery("select owner from " + ReportDefinitionRdbmsBean.class.getName() +
                " where selfName=:selfName");
        q.setParameter("selfName", reportDefinition);
        // Issue the query. The result is read at once, so no result set stays open
        Iterator it = q.list().iterator();
        if (!it.hasNext()) {
            // No such resource
            throw new ReportingException(new L10nPersistency("DocumentNotFound", new Object[]{reportDefinition}),
                    PersistencyErrorCodes.DOCUMENT_NOT_FOUND);
        }
        return (String) it.next();
    }

    /**
     * A missing library is reported with the DocumentNotFound message and code.
     */
    public String getLibraryOwner(String reportLibrary) {
        Session session = sessionManager.getSession();
        // Prepare the query to fetch the owner of the particular report library
        Query q = session.createQuery("select owner from " + ReportLibraryRdbmsBean.class.getName() +
                " where selfName=:selfName");
        q.setParameter("selfName", reportLibrary);
        // Issue the query. The result is read at once, so no result set stays open
        Iterator it = q.list().iterator();
        if (!it.hasNext()) {
            // No such resource
            throw new ReportingException(new L10nPersistency("DocumentNotFound", new Object[]{reportLibrary}),
                    PersistencyErrorCodes.DOCUMENT_NOT_FOUND);
        }
        return (String) it.next();
    }
}
