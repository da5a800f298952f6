/*
 * Serves and updates the single report-definitions collection row, which is keyed by a fixed urn,
 * using Hibernate sessions from the SessionManager. feed loads that row, queries definitions
 * newest first with optional category filtering and paging, and fills each one through
 * ReportDefinitionRdbmsStore.fillFieldsForRestLayer. It sets totalResults either from the page
 * length or from getDefinitionsCount. The conversions between plain and persistent collections
 * mirror the definition store. update saves the row on its first call and synchronizes its
 * collections afterwards.
 */
package com.ixretia.reporting.persistency.rdbms;

import com.ixretia.reporting.persistency.rdbms.beans.AclEntryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.CategoryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.LinkRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDefinitionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDefinitionsCollectionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.TextRdbmsBean;
import com.ixretia.reporting.tools.Dog;

import java.util.ArrayList;
import java.util.Iterator;

import org.hibernate.Query;
import org.hibernate.Session;
import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.model.ReportDefinitionsCollectionBean;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.ixretia.reporting.persistency.ReportDefinitionsCollectionStore;

public class ReportDefinitionsCollectionRdbmsStore implements ReportDefinitionsCollectionStore {

    SessionManager sessionManager;

    public void init() {

    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public ReportDefinitionsCollectionBean feed() {
        // With no offset, no limit and no filter, feed takes the total from the page length rather
        // than running a count.
        return feed(0, Integer.MAX_VALUE, null);
    }

    /**
     * Without a filter, count(*) returns one number, or 0 if no row comes back. With a filter, the
     * query is grouped by definition, so the result is counted in rows instead. For example, three
     * definitions matching through five category rows give three rows.
     */
    public int getDefinitionsCount(CategoryFilter filter) {
        Session session = sessionManager.getSession();
        String query;
        if (filter == null) {
            query = "select count(*) from " + ReportDefinitionRdbmsBean.class.getName() + " as r";
        } else {
            query = ("select count(*) from " + ReportDefinitionRdbmsBean.class.getName() + " as r" +
            filter.declareJoin("Categories_rdef", "c") + " where " + filter.toHQL("r.id", "c") + " group by r.id,r.updatedOnDate order by r.updatedOnDate");
        }

        Query q = session.createQuery(query);
        if (filter != null) {
            filter.bindParameters(q);
            // The filtered count is grouped by definition: one row for each.
            return q.list().size();
        }
        Iterator i = q.iterate();

        if (!i.hasNext()) {
            return 0;
        }
        return ((Number) i.next()).intValue();
    }

    static ReportDefinitionsCollectionBean fillFieldsForRestLayer(ReportDefinitionsCollectionRdbmsBean rdcrb) {
        rdcrb.setLinksAsSet(LinkRdbmsBean.deepCopyRdbms(rdcrb.getPersistentLinks(), rdcrb));
        rdcrb.setCategoriesAsSet(CategoryRdbmsBean.deepCopyRdbms(rdcrb.getPersistentCategories(), rdcrb));
        rdcrb.setTitlesAsSet(TextRdbmsBean.deepCopyRdbms(rdcrb.getPersistentTitles(), rdcrb));
        rdcrb.setSubtitlesAsSet(TextRdbmsBean.deepCopyRdbms(rdcrb.getPersistentSubTitles(), rdcrb));
        rdcrb.setAcl(AclEntryRdbmsBean.deepCopyRdbms(rdcrb.getPersistentAcl(), rdcrb));

        return rdcrb;
    }

    static ReportDefinitionsCollectionRdbmsBean toRdbmsLayer(ReportDefinitionsCollectionBean rdcb) {
        ReportDefinitionsCollectionRdbmsBean result;

        if (rdcb instanceof ReportDefinitionsCollectionRdbmsBean) {
            result = (ReportDefinitionsCollectionRdbmsBean) rdcb;
        } else {
            result = new ReportDefinitionsCollectionRdbmsBean(rdcb);
        }

        result.setPersistentLinks(LinkRdbmsBean.deepCopyRdbms(rdcb.getLinksAsSet(), result));
        result.setPersistentCategories(CategoryRdbmsBean.deepCopyRdbms(rdcb.getCategoriesAsSet(), result));
        result.setPersistentTitles(TextRdbmsBean.deepCopyRdbms(rdcb.getTitlesAsSet(), result));
        result.setPersistentSubTitles(TextRdbmsBean.deepCopyRdbms(rdcb.getSubtitlesAsSet(), result));
        result.setPersistentAcl(AclEntryRdbmsBean.deepCopyRdbms(rdcb.getAcl(), result));

        return result;
    }


    public ReportDefinitionsCollectionBean feed(int firstEntry, int maxEntries, CategoryFilter filter) {
        Dog dog = new Dog();
        Session session = sessionManager.getSession();
        // load, unlike get, assumes the row exists; if it is missing, Hibernate raises an error
        // when the proxy is first used.
        ReportDefinitionsCollectionRdbmsBean bean = (ReportDefinitionsCollectionRdbmsBean) session.load(ReportDefinitionsCollectionRdbmsBean.class, "urn:ixretia2:reporting:collection:reportdefinition");

        // A limit of 0 skips the query entirely, so the stored definitions and total are left as
        // they are.
        if (maxEntries != 0) {
            String query;
            if (filter == null) {
                query = ("from " + ReportDefinitionRdbmsBean.class.getName() + " as r order by r.updatedOnDate desc");
            } else {
                // Grouping by id removes the duplicates that the category join produces.
                // updatedOnDate is also grouped because the rows are ordered by it.
                query = ("select r from " + ReportDefinitionRdbmsBean.class.getName() + " as r" +
                        filter.declareJoin("Categories_rdef", "c") + " where " + filter.toHQL("r.id", "c") + " group by r.id,r.updatedOnDate order by r.updatedOnDate desc");
            }

            Query q = session.createQuery(query);
            if (filter != null) filter.bindParameters(q);
            // Paging is applied in the database, with the offset and limit taken straight from the
            // arguments.
            q.setFirstResult(firstEntry);
            q.setFetchSize(100);
            q.setMaxResults(maxEntries);
            Iterator i = q.iterate();
            ArrayList al = new ArrayList(100);

            while (i.hasNext()) {
                Object o = i.next();
                // Each row is a persistent definition whose plain-bean sets must be filled before
                // it is returned.
                al.add(ReportDefinitionRdbmsStore.fillFieldsForRestLayer((ReportDefinitionRdbmsBean) o));
            }

            bean.setReportDefinitions((ReportDefinitionBean[]) al.toArray(new ReportDefinitionBean[0]));
            // A paged result is not the full total. For example, offset 20 and limit 10 over 35
            // definitions return 10 entries but a total of 35 from the count query.
            if (firstEntry != 0 || Integer.MAX_VALUE != maxEntries) {
                bean.setTotalResults(getDefinitionsCount(filter));
            } else {
                bean.setTotalResults(bean.getReportDefinitions().length);
            }
        }
        session.flush();
        dog.bark("Feed loaded to memory in: ", true);
        // The collection's own sets are filled last, after its definitions are attached.
        return fillFieldsForRestLayer(bean);

    }

    public ReportDefinitionsCollectionBean update(ReportDefinitionsCollectionBean bean) {
        Session session = sessionManager.getSession();

        // The fixed key always overwrites whatever id the caller supplied, so there is only ever
        // one collection row.
        bean.setId("urn:ixretia2:reporting:collection:reportdefinition");
        bean.setSelfName("urn:ixretia2:reporting:collection:reportdefinition");

        ReportDefinitionsCollectionRdbmsBean previousBean =
                (ReportDefinitionsCollectionRdbmsBean) session.get(ReportDefinitionsCollectionRdbmsBean.class, "urn:ixretia2:reporting:collection:reportdefinition");

        // The first call saves a converted copy; later calls merge the incoming sets into the
        // stored collections and refresh the update time.
        if (previousBean == null) {
            previousBean = toRdbmsLayer(bean);
            session.save(previousBean);
        } else {
            TextRdbmsBean.synchronize(previousBean.getPersistentTitles(), bean.getTitlesAsSet());
            TextRdbmsBean.synchronize(previousBean.getPersistentSubTitles(), bean.getSubtitlesAsSet());
            AclEntryRdbmsBean.synchronize(previousBean.getPersistentAcl(), bean.getAcl());
            CategoryRdbmsBean.synchronize(previousBean.getPersistentCategories(), bean.getCategoriesAsSet());
            LinkRdbmsBean.synchronize(previousBean.getPersistentLinks(), bean.getLinksAsSet());
            previousBean.setUpdated(System.currentTimeMillis());
            session.update(previousBean);
        }
        session.flush();
        // The incoming bean is returned, carrying the fixed id and self name.
        return bean;
    }

}
