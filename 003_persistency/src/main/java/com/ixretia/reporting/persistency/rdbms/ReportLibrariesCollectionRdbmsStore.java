/*
 * Keeps one report-libraries collection record under a fixed URN and pages report libraries into
 * it. feed loads that record and queries libraries newest update first, optionally narrowed by a
 * CategoryFilter whose join, HQL condition and bound parameters are spliced into the query. Each
 * library is converted by ReportLibraryRdbmsStore.fillFieldsForRestLayer, and the total comes from
 * the page length or from getLibrariesCount. update saves the collection on first use and
 * afterwards merges its texts, ACL, categories and links into the stored record.
 */
package com.ixretia.reporting.persistency.rdbms;

import com.ixretia.reporting.persistency.rdbms.beans.AclEntryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.CategoryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.LinkRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportLibrariesCollectionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportLibraryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.TextRdbmsBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.ixretia.reporting.model.ReportLibrariesCollectionBean;
import org.ixretia.reporting.model.ReportLibraryBean;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.ixretia.reporting.persistency.ReportLibrariesCollectionStore;

public class ReportLibrariesCollectionRdbmsStore implements ReportLibrariesCollectionStore {

    SessionManager sessionManager;

    public void init() {
    }

    public SessionManager getSessionManager() {
	return sessionManager;
    }

    public void setSessionManager(SessionManager sessionManager) {
	this.sessionManager = sessionManager;
    }
    
    /**
     * Without a filter, a single count(*) row is read. With a filter, rows are grouped by library
     * and the rows are counted: a library joined to two matching categories forms one group and
     * counts once.
     */
    public int getLibrariesCount(CategoryFilter filter) {
	Session session = sessionManager.getSession();
	String query;
	if(filter == null) {
	    query = "select count(*) from "+ReportLibraryRdbmsBean.class.getName()+" as r";
	}
	else {
	    query = "select count(*) from "+ReportLibraryRdbmsBean.class.getName()+" as r"+
		    filter.declareJoin("Categories_rlib", "c")+" where "+filter.toHQL("r.id", "c")+
		    " group by r.id,r.updatedOnDate order by r.updatedOnDate";
	}
	Query q = session.createQuery(query);
	if (filter != null) {
	    filter.bindParameters(q);
	    // The filtered count is grouped by library: one row for each.
	    return q.list().size();
	}
	Iterator i = q.iterate();
	// An empty result counts as zero.
	if(!i.hasNext()) {
	    return 0;
	}
	return ((Number)i.next()).intValue();
    }

    /**
     * Asks for everything unfiltered; firstEntry 0 with Integer.MAX_VALUE lets feed take the total
     * from the array length and skip the count query.
     */
    public ReportLibrariesCollectionBean feed() {
	return this.feed(0,Integer.MAX_VALUE,null);
    }

    /**
     * Copies the persistent sets into the plain ones on the same instance and returns it.
     */
    static ReportLibrariesCollectionBean fillFieldsForRestLayer(
	    ReportLibrariesCollectionRdbmsBean rlcrb) {
	rlcrb.setLinksAsSet(LinkRdbmsBean.deepCopyRdbms(rlcrb
		.getPersistentLinks(), rlcrb));
	rlcrb.setCategoriesAsSet(CategoryRdbmsBean.deepCopyRdbms(rlcrb
		.getPersistentCategories(), rlcrb));
	rlcrb.setTitlesAsSet(TextRdbmsBean
                .deepCopyRdbms(rlcrb.getPersistentTitles(), rlcrb));
	rlcrb.setSubtitlesAsSet(TextRdbmsBean.deepCopyRdbms(rlcrb
		.getPersistentSubTitles(), rlcrb));
	rlcrb.setAcl(AclEntryRdbmsBean
		.deepCopyRdbms(rlcrb.getPersistentAcl(), rlcrb));
	return rlcrb;
    }

    /**
     * Converts a collection bean to its persistent form.
     * 
     * @param rlcb -
     *                ReportLibrariesCollectionBean instance to be converted
     * @return - Persistent ReportLibrariesCollection
     */
    static ReportLibrariesCollectionRdbmsBean toRdbmsLayer(
	    ReportLibrariesCollectionBean rlcb) {
	ReportLibrariesCollectionRdbmsBean result;
	if (rlcb instanceof ReportLibrariesCollectionRdbmsBean) {
	    result = (ReportLibrariesCollectionRdbmsBean) rlcb;
	}
	else {
	    result = new ReportLibrariesCollectionRdbmsBean(rlcb);
	}
	result.setPersistentLinks(LinkRdbmsBean.deepCopyRdbms(rlcb
		.getLinksAsSet(), result));
	result.setPersistentCategories(CategoryRdbmsBean.deepCopyRdbms(rlcb
		.getCategoriesAsSet(), result));
	result.setPersistentTitles(TextRdbmsBean.deepCopyRdbms(rlcb
		.getTitlesAsSet(), result));
	result.setPersistentSubTitles(TextRdbmsBean.deepCopyRdbms(rlcb.getSubtitlesAsSet(), result));
	result.setPersistentAcl(AclEntryRdbmsBean.deepCopyRdbms(rlcb
		.getAcl(), result));
	return result;
    }

    public ReportLibrariesCollectionBean feed(int firstEntry, int maxEntries, CategoryFilter filter) {
	Session session = sessionManager.getSession();
	// load returns a proxy without reading the row. If no collection has been saved by update yet,
	// the failure shows up when the proxy is first touched.
	ReportLibrariesCollectionRdbmsBean bean = (ReportLibrariesCollectionRdbmsBean) session
		.load(ReportLibrariesCollectionRdbmsBean.class,
			"urn:ixretia2:reporting:collection:reportlibraries");

	    String query;
	if(filter == null) {
	    query = "from " + ReportLibraryRdbmsBean.class.getName() + " as r order by r.updatedOnDate desc";
	}
	else {
	    query = "select r from " + ReportLibraryRdbmsBean.class.getName() + " as r"+
		    filter.declareJoin("Categories_rlib", "c")+" where "+filter.toHQL("r.id", "c")+ " order by r.updatedOnDate desc";
	}
	
	Query hqlQuery = session.createQuery(query);
	if (filter != null) filter.bindParameters(hqlQuery);
	// For firstEntry 20 and maxEntries 10, the page holds the 21st to 30th libraries in
	// newest-first order.
	hqlQuery.setFirstResult(firstEntry);
	hqlQuery.setMaxResults(maxEntries);
	hqlQuery.setFetchSize(100);
	
	Iterator iterator =  hqlQuery.iterate();
	List<ReportLibraryBean> libraryBeans = new ArrayList<ReportLibraryBean>(100);
	while (iterator.hasNext()) {
	    libraryBeans.add(ReportLibraryRdbmsStore
	            .fillFieldsForRestLayer((ReportLibraryRdbmsBean) iterator
	                    .next()));
	}
	ReportLibraryBean[] libraries = libraryBeans.toArray(new ReportLibraryBean[0]);
	bean.setReportLibraries(libraries);
	// The full list's length is the true total, but a page such as feed(20, 10) holds at most 10,
	// so the total has to be counted separately with the same filter.
	if (firstEntry == 0 && Integer.MAX_VALUE == maxEntries) {
	    bean.setTotalResults(bean.getReportLibraries().length);
	}
	else {
	    bean.setTotalResults(getLibrariesCount(filter));
	}
	return
	    fillFieldsForRestLayer(bean);
    }

    /**
     * Forces id and selfName to the fixed URN so any input targets the single record. The first
     * call saves a converted copy and later calls merge into the stored one. The input bean is
     * returned either way.
     */
    public ReportLibrariesCollectionBean update(
	    ReportLibrariesCollectionBean bean) {
	Session session = sessionManager.getSession();
	bean.setId("urn:ixretia2:reporting:collection:reportlibraries");
	bean.setSelfName("urn:ixretia2:reporting:collection:reportlibraries");
	ReportLibrariesCollectionRdbmsBean previousBean = (ReportLibrariesCollectionRdbmsBean) session.get(ReportLibrariesCollectionRdbmsBean.class, "urn:ixretia2:reporting:collection:reportlibraries");
	
	if (previousBean == null) {
	    ReportLibrariesCollectionRdbmsBean persistentBean = toRdbmsLayer(bean);
	    session.save(persistentBean);
	}
	else {
	    TextRdbmsBean.synchronize(previousBean.getPersistentTitles(), bean.getTitlesAsSet());
	    TextRdbmsBean.synchronize(previousBean.getPersistentSubTitles(), bean.getSubtitlesAsSet());
	    AclEntryRdbmsBean.synchronize(previousBean.getPersistentAcl(), bean.getAcl());
	    CategoryRdbmsBean.synchronize(previousBean.getPersistentCategories(), bean.getCategoriesAsSet());
	    LinkRdbmsBean.synchronize(previousBean.getPersistentLinks(), bean.getLinksAsSet());
	    // Only the existing-record branch refreshes the updated time.
	    previousBean.setUpdated(System.currentTimeMillis());
	    session.update(previousBean);
	}
	session.flush();
	return bean;
    }

}
