/*
 * Stores report definitions in a relational database, using Hibernate sessions obtained from the
 * injected SessionManager. Incoming beans pass through toRdbmsLayer, which deep-copies links,
 * categories, contents, titles and the ACL into the persistent collections. Reads go the other way
 * through fillFieldsForRestLayer, which copies those collections back into the plain-bean fields.
 * The create overloads all reach the three-argument form, which picks an id, stamps the times,
 * then saves and flushes. get also attaches one "bundle" system link for each language code found
 * for the definition.
 */
package com.ixretia.reporting.persistency.rdbms;

import com.ixretia.reporting.persistency.PersistencyErrorCodes;
import com.ixretia.reporting.persistency.localization.L10nPersistency;
import com.ixretia.reporting.persistency.rdbms.beans.AclEntryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.CategoryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.DefinitionIdGeneratorBean;
import com.ixretia.reporting.persistency.rdbms.beans.LinkRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDefinitionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.TextRdbmsBean;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.localization.L10nCommons;
import org.ixretia.reporting.model.LinkBean;
import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.persistency.CategoryFilter;

public class ReportDefinitionRdbmsStore implements ReportDefinitionStoreExt {

    /**
     * Source of the Hibernate session for every store method, so it must be set before the first
     * call.
     */
    SessionManager sessionManager;

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }


    public ReportDefinitionBean create(ReportDefinitionBean bean) {
        return create(bean, new HashSet());
    }

    public ReportDefinitionBean create(ReportDefinitionBean bean, Set documentsCollectionAcl) {
        // The self name is preferred and the id is the fallback; if both are null, the
        // three-argument create generates an id instead.
        String preferredName = bean.getSelfName();
        if (preferredName == null) {
            preferredName = bean.getId();
        }

        return create(bean,preferredName, documentsCollectionAcl);
    }

    public ReportDefinitionBean create(ReportDefinitionBean bean, String preferredName) {
        return create(bean, preferredName, new HashSet());
    }

    /**
     * The returned object is the persistent bean, which is the caller's own object when it is
     * already a ReportDefinitionRdbmsBean.
     */
    public ReportDefinitionBean create(ReportDefinitionBean sourceBean, String preferredName, Set documentsCollectionAcl) {
        ReportDefinitionRdbmsBean bean = toRdbmsLayer(sourceBean);
        Session session = sessionManager.getSession();
        // One timestamp feeds both fields, so a new record has published equal to updated.
        long now  = System.currentTimeMillis();
        bean.setPublished(now);
        bean.setUpdated(now);

        String id;
        if (preferredName == null) {
            id = DefinitionIdGeneratorBean.generateDefinitionId(session);
        } else {
            id = DocumentNameEncoder.encode(preferredName);

            // A name that encoding would change is rejected rather than stored under an altered
            // id, so the caller's name and the key stay identical.
            if (!id.equals(preferredName)) {
               throw new ReportingException(new L10nPersistency("InvalidFileName", new Object[] {preferredName}), PersistencyErrorCodes.REST_INVALID_PATH);
            }


            // Explicit names are checked against existing ids; generated ids skip this check.
            if (DefinitionIdGeneratorBean.isDefinitionIDUsed(session, id)) {
                throw new ReportingException(new L10nPersistency("DocumentAlreadyExists", new Object[] {preferredName}), PersistencyErrorCodes.DOCUMENT_ALREADY_EXISTS);
            }
        }

        bean.setId(id);
        // Self name and id are made equal because get and delete look rows up by self name as the
        // primary key.
        bean.setSelfName(id);
        // The collection-level ACL becomes this definition's documents ACL, copied so the entries
        // belong to this bean.
        bean.setDocumentsAcl(AclEntryRdbmsBean.deepCopyRdbms(documentsCollectionAcl, bean));

        session.save(bean);
        // Flushing here makes database errors such as key clashes surface inside create rather
        // than later.
        session.flush();
        return bean;
    }

    public ReportDefinitionBean create(InputStream resourceAsStream) {
        throw new ReportingException(new L10nCommons("ReportDefinitionRdbmsStore.1")); 
    }

    /**
     * A bean that is already persistent is reused, so its persistent sets are replaced on the
     * caller's object; otherwise a new persistent bean is built from it. Each deep copy makes the
     * child entries point at the result.
     */
    public ReportDefinitionRdbmsBean toRdbmsLayer(ReportDefinitionBean rdb) {
        ReportDefinitionRdbmsBean  result;

        if (rdb instanceof ReportDefinitionRdbmsBean) {
            result = (ReportDefinitionRdbmsBean)rdb;
        } else {
            result = new ReportDefinitionRdbmsBean(rdb);
        }

        result.setPersistentLinks(LinkRdbmsBean.deepCopyRdbms(rdb.getLinksAsSet(),result));
        result.setPersistentCategories(CategoryRdbmsBean.deepCopyRdbms(rdb.getCategoriesAsSet(),result));
        result.setPersistentContents(TextRdbmsBean.deepCopyRdbms(rdb.getContentsAsSet(),result));
        result.setPersistentTitles(TextRdbmsBean.deepCopyRdbms(rdb.getTitlesAsSet(),result));
        result.setPersistentAcl(AclEntryRdbmsBean.deepCopyRdbms(rdb.getAcl(),result));

        return result;
    }

    /**
     * Reverse of toRdbmsLayer, applied after loading so the plain-bean sets hold copies of the
     * persistent ones; the collection store's feed uses it too.
     */
    static ReportDefinitionRdbmsBean fillFieldsForRestLayer(ReportDefinitionRdbmsBean rdb) {
        rdb.setLinksAsSet(LinkRdbmsBean.deepCopyRdbms(rdb.getPersistentLinks(),rdb));
        rdb.setCategoriesAsSet(CategoryRdbmsBean.deepCopyRdbms(rdb.getPersistentCategories(),rdb));
        rdb.setContentsAsSet(TextRdbmsBean.deepCopyRdbms(rdb.getPersistentContents(),rdb));
        rdb.setTitlesAsSet(TextRdbmsBean.deepCopyRdbms(rdb.getPersistentTitles(),rdb));
        rdb.setAcl(AclEntryRdbmsBean.deepCopyRdbms(rdb.getPersistentAcl(),rdb));

        return rdb;
    }

    public ReportDefinitionBean delete(String selfName) {
        Session session = sessionManager.getSession();

        ReportDefinitionRdbmsBean rdb = (ReportDefinitionRdbmsBean) session.get(ReportDefinitionRdbmsBean.class, selfName);

        if (rdb != null) {
            session.delete(rdb);
            session.flush();
            // The deleted object still holds its loaded collections, so it can be filled and
            // returned to the caller.
            return fillFieldsForRestLayer(rdb);
        } else {
            throw new ReportingException(new L10nPersistency("DocumentNotFound", new Object[] {selfName}), PersistencyErrorCodes.DOCUMENT_NOT_FOUND);
        }
    }

    public ReportDefinitionBean get(String name) {
        Session session = sessionManager.getSession();
        ReportDefinitionRdbmsBean reportDefinition = (ReportDefinitionRdbmsBean) session.get(ReportDefinitionRdbmsBean.class, name);
        if (reportDefinition != null) {
            fillFieldsForRestLayer(reportDefinition);
        }
        if (reportDefinition == null) {
            throw new ReportingException(new L10nPersistency("DocumentNotFound", new Object[] {name}), PersistencyErrorCodes.DOCUMENT_NOT_FOUND);
        } else {
            // A null result means no bundles exist, and no system links are set.
            String[] languageCodes = getLanguageCodes(name);

            if (languageCodes != null && languageCodes.length > 0) {
                // One link per language code; for example, codes en and de give two bundle links.
                LinkBean[] systemLinks = new LinkBean[languageCodes.length];
                for (int i=0;i<languageCodes.length;i++) {
                    systemLinks[i] = new LinkBean("bundle", "text/plain", null, languageCodes[i]);
                }

                reportDefinition.setSystemLinks(systemLinks, new String[] {"bundle"});

            }


            return reportDefinition;
        }
    }

    /**
     * The single positional parameter is bound to the definition name in getLanguageCodes.
     */
    private static final String HQL_GET_LANG_CODES = ("select b.language from ReportDefinitionBundleRdbmsBean b where b.definitionName = ?");

    /**
     * Loading goes through get, so a missing definition throws DOCUMENT_NOT_FOUND. Each stored
     * collection is then synchronized with the incoming bean's set. The incoming bean, not the
     * stored one, is returned.
     */
    public ReportDefinitionBean update(ReportDefinitionBean bean) {
        Session session = sessionManager.getSession();

        ReportDefinitionRdbmsBean definitionBean  = (ReportDefinitionRdbmsBean) get(bean.getSelfName());
        TextRdbmsBean.synchronize( definitionBean.getPersistentTitles() , bean.getTitlesAsSet(), definitionBean);
        TextRdbmsBean.synchronize(definitionBean.getPersistentContents() , bean.getContentsAsSet(), definitionBean);
        AclEntryRdbmsBean.synchronize(definitionBean.getPersistentAcl(), bean.getAcl(), definitionBean);
        CategoryRdbmsBean.synchronize(definitionBean.getPersistentCategories(), bean.getCategoriesAsSet(), definitionBean);
        LinkRdbmsBean.synchronize(definitionBean.getPersistentLinks(), bean.getLinksAsSet(), definitionBean);

        // An entry without a design keeps the stored one, as creation does.
        InputStream stream = bean.getRptdesign();
        if (stream != null) {
            definitionBean.setRptdesign(stream);
        }

        // The new time is set on the incoming bean and then copied across as updatedOnDate.
        bean.setUpdated(System.currentTimeMillis());
        definitionBean.setUpdatedOnDate(bean.getUpdatedOnDate());
        definitionBean.setOwner(bean.getOwner());
        session.update(definitionBean);
        session.flush();
        return bean;
    }

    /**
     * The given name overrides both self name and id, so the lookup in update uses it.
     */
    public ReportDefinitionBean update(ReportDefinitionBean bean, String name) {
        bean.setSelfName(name);
        bean.setId(name);
        return update(bean);
    }

    public ReportDefinitionBean getLast() {
        throw new UnsupportedOperationException();
    }

    public ReportDefinitionBean getLast(CategoryFilter categoryFilter) {
        throw new UnsupportedOperationException();
    }

    /**
     * The mime type is not used; the call behaves exactly like get(name).
     */
    public Object get(String name, String mime) {
        return get(name);
    }

    public ReportDefinitionBean update(InputStream stream, String name)  {
        // get throws for an unknown name; the stream is set on the loaded object, and that object
        // is returned.
        ReportDefinitionRdbmsBean rdb = (ReportDefinitionRdbmsBean)get(name);

        rdb.setRptdesign(stream);
        return rdb;
    }

    public String[] getLanguageCodes(String definitionName) {
        Session session = sessionManager.getSession();
        Query q =
                session.createQuery(HQL_GET_LANG_CODES);

        q.setString(0, definitionName);

        Iterator i = q.list().iterator();
        ArrayList result = new ArrayList();

        while (i.hasNext()) {
            result.add(i.next());
        }

        // No rows yield null rather than an empty array, which get checks for.
        if (result.size() > 0) {
            return (String[]) result.toArray(new String[result.size()]);
        } else {
            return null;
        }
    }

}
