/*
 * Builds the executions collection for one report definition: collection metadata comes from the
 * definition's executions fields, and one page of executions is read through an HQL join from the
 * definition to its executions. Unlike the documents store, these queries apply the category
 * filter but no per-user ACL condition. feed uses getExecutionsCount for the total whenever a
 * partial page is requested. The update method writes the collection metadata back onto a
 * row-locked definition and flushes.
 */
package com.ixretia.reporting.persistency.rdbms;

import com.ixretia.reporting.persistency.localization.L10nPersistency;
import com.ixretia.reporting.persistency.rdbms.beans.AclEntryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.CategoryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.LinkRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDefinitionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportExecutionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.TextRdbmsBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.ixretia.reporting.model.ReportExecutionBean;
import org.ixretia.reporting.model.ReportExecutionsCollectionBean;
import org.ixretia.reporting.model.type.TextBean;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.ixretia.reporting.persistency.ReportExecutionsCollectionStore;

public class ReportExecutionsCollectionRdbmsStore implements ReportExecutionsCollectionStore {

    /**
     * Supplies the current Hibernate session for every query and update; it and definitionStore
     * must be set before use.
     */
    SessionManager sessionManager;
    private ReportDefinitionRdbmsStore definitionStore;
    
    public ReportDefinitionRdbmsStore getDefinitionStore() {
        return definitionStore;
    }

    public void setDefinitionStore(ReportDefinitionRdbmsStore definitionStore) {
        this.definitionStore = definitionStore;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }


    /**
     * Requests every execution: offset 0 with Integer.MAX_VALUE as the page size.
     */
    public ReportExecutionsCollectionBean feed(String reportDefinition){
        return feed(reportDefinition, 0,  Integer.MAX_VALUE, null);
    }
    
	/**
	 * Counts the definition's executions, narrowed by the category filter when one is given; the
	 * filter's join and condition are written against the execution alias r and then bound by
	 * bindParameters.
	 */
	public int getExecutionsCount(String reportDefinition, CategoryFilter filter) {
		Session session = sessionManager.getSession();
		String query;
        if (filter == null) {        
            query = new StringBuilder()
                    .append("select count(*) from ")
                    .append(ReportDefinitionRdbmsBean.class.getName())
                    .append(" as r").
                    append(" join r.executions as docs")
                    .append(" where r.id=:RDEFID")
                    .toString();
        }else {
            query = "select count(*) from "+ReportDefinitionRdbmsBean.class.getName()+" as rdef join rdef.executions as r "+filter.declareJoin("Categories_rdoc", "c")+
            " where rdef.id=:RDEFID and ("+filter.toHQL("r.id", "c")+")";
        }
       Query q = session.createQuery(query);
       if (filter != null) filter.bindParameters(q);
       q.setString("RDEFID", reportDefinition);

       Iterator i =q.iterate();
       // A count query with no result row is reported as zero.
       if (!i.hasNext())
           return 0;
       return ((Number)i.next()).intValue();
	}

    
    
    
    /**
     * Copies the definition's execution-collection metadata into a new bean and substitutes one
     * localized default title or subtitle when the stored set is missing or empty.
     */
    public ReportExecutionsCollectionBean getReportExecutionsCollectionBean(ReportDefinitionRdbmsBean definition){
        ReportExecutionsCollectionBean bean = new ReportExecutionsCollectionBean();
        bean.setId(definition.getId());
        bean.setSelfName(definition.getSelfName());
        if (definition.getExecutionsTitles() != null && !definition.getExecutionsTitles().isEmpty()) {
            bean.setTitlesAsSet(TextRdbmsBean.deepCopy(definition.getExecutionsTitles()));
        } else {
            TextBean[] titles = new TextBean[1];
            titles[0] = new TextBean();
            titles[0].setText(new L10nPersistency("ReportExecutionsCollectionRdbmsStore.defaultTitle").getString());
            titles[0].setLang(new L10nPersistency("ReportExecutionsCollectionRdbmsStore.defaultTitleLang").getString());
            bean.setTitles(titles);
        }
        if (definition.getExecutionsContents() != null && !definition.getExecutionsContents().isEmpty()) {
            bean.setSubtitlesAsSet(TextRdbmsBean.deepCopy(definition.getExecutionsContents()));
        } else {
            TextBean[] contents = new TextBean[1];
            contents[0] = new TextBean();
            contents[0].setText(new L10nPersistency("ReportExecutionsCollectionRdbmsStore.defaultSubtitle").getString());
            contents[0].setLang(new L10nPersistency("ReportExecutionsCollectionRdbmsStore.defaultSubtitleLang").getString());
            bean.setSubtitles(contents);
        }
        bean.setLinksAsSet(LinkRdbmsBean.deepCopy(definition.getExecutionsLinks()));
        bean.setCategoriesAsSet(CategoryRdbmsBean.deepCopy(definition.getExecutionsCategories()));
        // The ACL comes from the definition's documents ACL, so both collection beans carry the
        // same entries.
        bean.setAcl(AclEntryRdbmsBean.deepCopy(definition.getDocumentsAcl()));
        bean.setOwner(definition.getOwner());
        // Falls back to the definition's own update date when the executions collection has never
        // been updated.
        if (definition.getExecutionsUpdatedOnDate() != null) {
            bean.setUpdatedOnDate(definition.getExecutionsUpdatedOnDate());
        } else {
            bean.setUpdatedOnDate(definition.getUpdatedOnDate());
        }
        return bean;
    }
	@SuppressWarnings("unchecked")
    public ReportExecutionsCollectionBean feed(String reportDefinition, int firstEntry, int maxEntries, CategoryFilter filter) {
        Session session = sessionManager.getSession();
        ReportDefinitionRdbmsBean definitionBean = (ReportDefinitionRdbmsBean)definitionStore.get(reportDefinition);
        ReportExecutionsCollectionBean bean = getReportExecutionsCollectionBean(definitionBean); 

        session.evict(definitionBean); // detach the definition before its executions are loaded
        
        String query;
        // Without a filter the executions are selected through the definition alias r; with a
        // filter the aliases change so the filter's condition applies to the execution alias r.
        if (filter == null) {
            query = new StringBuilder().
                    append("select docs from ")
                    .append(ReportDefinitionRdbmsBean.class.getName())
                    .append(" as r")
                    .append(" join r.executions as docs").
                    append(" where r.id=:RDEFID")
                    .append(" order by docs.updatedOnDate desc")
                    .toString();
        }else {
            query = "select r from "+ReportDefinitionRdbmsBean.class.getName()+" as rdef join rdef.executions as r "+filter.declareJoin("Categories_rdoc", "c")+
            " where rdef.id=:RDEFID and ("+filter.toHQL("r.id", "c")+
            ") order by r.updatedOnDate desc";  
        }
            Query q = session.createQuery(query);
            if (filter != null) filter.bindParameters(q);
            q.setString("RDEFID", reportDefinition);
            // Paging is done by the query: for example, firstEntry 50 and maxEntries 25 return
            // executions 51 to 75.
            q.setFirstResult(firstEntry);
            q.setMaxResults(maxEntries);
            q.setFetchSize(100);
            Iterator i = q.iterate();
            ArrayList al = new ArrayList(100);
            
            while (i.hasNext()) {
                Object o = i.next();
                // Clears the session before each conversion, detaching every entity loaded so far,
                // so the session does not accumulate the rows of a large page.
                session.clear();
                al.add(ReportExecutionsRdbmsStore.fillFieldsForRestLayer(
                        (ReportExecutionRdbmsBean)o));
            }

            bean.setReportExecutions((ReportExecutionBean[])al.toArray(new ReportExecutionBean[0]));
            // Only the full listing reuses the page length as the total; any other window runs
            // getExecutionsCount with the same filter.
            if (firstEntry == 0 && Integer.MAX_VALUE == maxEntries) {
                bean.setTotalResults(bean.getReportExecutions().length);
            } else {
                bean.setTotalResults(getExecutionsCount(reportDefinition, filter));
            }

        
        return bean;
    }

    public void init() {
        
    }

    /**
     * Overwrites the bean's id and self name with a fixed value, locks the definition with
     * LockMode.UPGRADE so concurrent updates wait, then synchronizes each metadata set.
     */
    public ReportExecutionsCollectionBean update(String definitionName, ReportExecutionsCollectionBean bean) {
        Session session = sessionManager.getSession();
        bean.setId("urn:ixretia2:reporting:collection:reportdocuments");
        bean.setSelfName("urn:ixretia2:reporting:collection:reportdocuments");
        ReportDefinitionRdbmsBean definitionBean = (ReportDefinitionRdbmsBean)session.get(ReportDefinitionRdbmsBean.class, definitionName, LockMode.UPGRADE);
        TextRdbmsBean.synchronize(definitionBean.getExecutionsTitles(),bean.getTitlesAsSet(), definitionBean);
        TextRdbmsBean.synchronize(definitionBean.getExecutionsContents(), bean.getSubtitlesAsSet(), definitionBean);
        CategoryRdbmsBean.synchronize(definitionBean.getExecutionsCategories(),bean.getCategoriesAsSet(), definitionBean);
        LinkRdbmsBean.synchronize(definitionBean.getExecutionsLinks(), bean.getLinksAsSet(),definitionBean);
        // The ACL is synchronized into the definition's documents ACL, the same set that
        // getReportExecutionsCollectionBean reads.
        AclEntryRdbmsBean.synchronize(definitionBean.getDocumentsAcl(), bean.getAcl(), definitionBean);
        // Stamps the time that getReportExecutionsCollectionBean reports in preference to the
        // definition's own update date.
        definitionBean.setExecutionsUpdatedOnDate(new Date());
        session.update(definitionBean);
        session.flush();
        return bean;
        
    }

}
