/*
 * Builds the documents collection for one report definition, combining the collection metadata
 * stored on the definition with a page of document rows read through Hibernate. The feed and count
 * methods both go through buildQueryWithAclCondition, which composes an HQL query from the
 * category filter and, for non-admin callers, the current SecurityContext user, groups and roles.
 * addAclToQuery writes the numbered parameter placeholders and addParamToQuery binds the same
 * number of values to them. The update methods write collection metadata back onto the definition
 * and flush the session.
 */
package com.ixretia.reporting.persistency.rdbms;

import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.reporting.persistency.localization.L10nPersistency;
import com.ixretia.reporting.persistency.rdbms.beans.AclEntryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.CategoryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.LinkRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDefinitionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDocumentRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.TextRdbmsBean;
import com.ixretia.reporting.security.AclManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.ixretia.reporting.model.ReportDocumentBean;
import org.ixretia.reporting.model.ReportDocumentsCollectionBean;
import org.ixretia.reporting.model.type.TextBean;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.ixretia.reporting.persistency.ReportDocumentsCollectionStore;

public class ReportDocumentsCollectionRdbmsStore implements ReportDocumentsCollectionStore{
    /**
     * Supplies the Hibernate session used by every query and update here; it and definitionStore
     * must be injected before any method is called.
     */
    private SessionManager sessionManager;
    private ReportDefinitionRdbmsStore definitionStore;
    
	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}
	
	public ReportDefinitionRdbmsStore getDefinitionStore() {
		return definitionStore;
	}

	public void setDefinitionStore(ReportDefinitionRdbmsStore definitionStore) {
		this.definitionStore = definitionStore;
	}
    
    /**
     * Counts by building the whole feed with no filter, so every visible document is loaded and
     * converted just to take the array length.
     */
    public int getDocumentsCount(String reportDefinition) {
        return feed(reportDefinition).getReportDocuments().length;
    }

	/**
	 * Uses the same ACL-aware query as feed but in count form, so the total matches what a
	 * non-admin caller can page through.
	 */
	public int getDocumentsCount(String reportDefinition, CategoryFilter filter) {
		Session session = sessionManager.getSession();

		Query q = buildQueryWithAclCondition(reportDefinition, filter,
				session, true);

		// The count is grouped by document: one row for each.
		return q.list().size();
	}

	/**
	 * Requests every entry: offset 0 with Integer.MAX_VALUE as the page size, which feed treats as
	 * the full list.
	 */
	public ReportDocumentsCollectionBean feed(String reportDefinition){
        return feed(reportDefinition, 0, Integer.MAX_VALUE, null);
    }

	@SuppressWarnings("unchecked")
	public ReportDocumentsCollectionBean feed(String reportDefinition, int firstEntry, int maxEntries, CategoryFilter filter) {
        Session session = sessionManager.getSession();
        ReportDefinitionRdbmsBean definitionBean = (ReportDefinitionRdbmsBean) definitionStore.get(reportDefinition);
        ReportDocumentsCollectionBean bean = getReportDocumentsCollectionBean(definitionBean);
        
        session.evict(definitionBean); // detach the definition before its documents are loaded
        
        // A page size of zero skips the document query, so the bean keeps whatever documents array
        // it was created with and only the total is computed.
        if (maxEntries != 0) {
			Query q = buildQueryWithAclCondition(reportDefinition,filter,session,false);

			// Paging is applied in the query: for example, firstEntry 20 and maxEntries 10 return
			// the 21st to 30th document in newest-first order.
			q.setFirstResult(firstEntry);
			q.setMaxResults(maxEntries);
			q.setFetchSize(100);
			Iterator il = q.iterate();
			List al = new ArrayList(100);
			while (il.hasNext()) {
				Object o = il.next();
				al.add(ReportDocumentRdbmsStore.fillFieldsForRestLayer(
						(ReportDocumentRdbmsBean) o));
				
			}
            bean.setReportDocuments((ReportDocumentBean[])al.toArray(new ReportDocumentBean[0]));
        }
        // For a full listing the page size is already the total; any other window, including a
        // page size of zero, runs the separate count query with the same filter.
        if (firstEntry == 0 && Integer.MAX_VALUE == maxEntries) {
            bean.setTotalResults(bean.getReportDocuments().length);
        } else {
			bean.setTotalResults(getDocumentsCount(reportDefinition, filter));
        }
        return bean;
    }
    
    /**
     * Copies the definition's document-collection metadata into a new bean, deep-copying each set;
     * empty or missing titles and subtitles are replaced by one localized default entry each.
     */
    public ReportDocumentsCollectionBean getReportDocumentsCollectionBean(ReportDefinitionRdbmsBean definition){
        ReportDocumentsCollectionBean bean = new ReportDocumentsCollectionBean();
        bean.setId(definition.getId());
        bean.setSelfName(definition.getSelfName());
        if (definition.getDocumentsTitles() != null && !definition.getDocumentsTitles().isEmpty()) {
            bean.setTitlesAsSet(TextRdbmsBean.deepCopy(definition.getDocumentsTitles()));
        } else {
            TextBean[] titles = new TextBean[1];
            titles[0] = new TextBean();
            titles[0].setText(new L10nPersistency("ReportDocumentsCollectionRdbmsStore.defaultTitle").getString());
            titles[0].setLang(new L10nPersistency("ReportDocumentsCollectionRdbmsStore.defaultTitleLang").getString());
            bean.setTitles(titles);
        }
        if (definition.getDocumentsContents() != null && !definition.getDocumentsContents().isEmpty()) {
            bean.setSubtitlesAsSet(TextRdbmsBean.deepCopy(definition.getDocumentsContents()));
        } else {
            TextBean[] contents = new TextBean[1];
            contents[0] = new TextBean();
            contents[0].setText(new L10nPersistency("ReportDocumentsCollectionRdbmsStore.defaultSubtitle").getString());
            contents[0].setLang(new L10nPersistency("ReportDocumentsCollectionRdbmsStore.defaultSubtitleLang").getString());
            bean.setSubtitles(contents);
        }
        bean.setLinksAsSet(LinkRdbmsBean.deepCopy(definition.getDocumentsLinks()));
        bean.setCategoriesAsSet(CategoryRdbmsBean.deepCopy(definition.getDocumentsCategories()));
        bean.setAcl(AclEntryRdbmsBean.deepCopy(definition.getDocumentsAcl()));
        bean.setOwner(definition.getOwner());
        // When the document collection has never been updated, it reports the definition's own
        // update date.
        if (definition.getDocumentsUpdatedOnDate() != null) {
            bean.setUpdatedOnDate(definition.getDocumentsUpdatedOnDate());
        } else {
            bean.setUpdatedOnDate(definition.getUpdatedOnDate());
        }
        return bean;
    }
    
    public void init(){
 
    }

    
    /**
     * Overwrites the bean's id and self name with a fixed value, then hands the bean itself to
     * session.update and flushes.
     */
    public ReportDocumentsCollectionBean update(ReportDocumentsCollectionBean bean){
    	Session session = sessionManager.getSession();
    	
    	bean.setId("urn:ixretia2:reporting:collection:reportdocuments");
    	bean.setSelfName("urn:ixretia2:reporting:collection:reportdocuments");
        
        session.update(bean);
        session.flush();
        return bean;
    }
	/**
	 * Loads the definition with LockMode.UPGRADE so the row stays locked until the transaction
	 * ends and concurrent collection updates on the same definition run one after another.
	 */
	public ReportDocumentsCollectionBean update(String reportDefinition,
			ReportDocumentsCollectionBean bean) {
    	Session session = sessionManager.getSession();
    	
    	bean.setId("urn:ixretia2:reporting:collection:reportdocuments");
    	bean.setSelfName("urn:ixretia2:reporting:collection:reportdocuments");
        
        ReportDefinitionRdbmsBean definitionBean = (ReportDefinitionRdbmsBean)session.get(ReportDefinitionRdbmsBean.class, reportDefinition, LockMode.UPGRADE);

        // Each synchronize call receives the stored set, the incoming set and the owning
        // definition.
        TextRdbmsBean.synchronize(definitionBean.getDocumentsTitles(),bean.getTitlesAsSet(), definitionBean);
        TextRdbmsBean.synchronize(definitionBean.getDocumentsContents(), bean.getSubtitlesAsSet(), definitionBean);
        CategoryRdbmsBean.synchronize(definitionBean.getDocumentsCategories(),bean.getCategoriesAsSet(), definitionBean);
        LinkRdbmsBean.synchronize(definitionBean.getDocumentsLinks(), bean.getLinksAsSet(),definitionBean);
        AclEntryRdbmsBean.synchronize(definitionBean.getDocumentsAcl(), bean.getAcl(), definitionBean);

        // Stamps the collection change time that getReportDocumentsCollectionBean later prefers
        // over the definition's own update date.
        definitionBean.setDocumentsUpdatedOnDate(new Date());
        session.update(definitionBean);
        
        session.flush();
        return bean;
	}
	
	/**
	 * Merges role names from every domain into one set, so a role held in two domains appears once
	 * and produces one pair of query parameters.
	 */
	private Set<String> getAllRoleCrossDomain(Map<String, Collection<String>> roles) {
		Set<String> res = new HashSet<String>();

		for (String domainId: roles.keySet()) {
			res.addAll(roles.get(domainId));
		}
		return res;
	}
	
	/**
	 * Returns a query that either selects documents or counts them, with isCount choosing between
	 * the two select clauses.
	 */
	private Query buildQueryWithAclCondition(String reportDefinition, CategoryFilter filter,
			Session session, boolean isCount) {		
        SecurityContext securityContext = SecurityContext.current();

		List<String> groups = new ArrayList<String>(securityContext.getGroups());
		Map<String, Collection<String>> roles = securityContext.getAllRoles(); 
		Set<String> allRoleCrossDomain = getAllRoleCrossDomain(roles); 
		StringBuilder query = new StringBuilder();
		
		if (isCount) {
			query.append(" select count(*) from ");
		} else {
			query.append(" select r from ");
		}

		query.append(ReportDocumentRdbmsBean.class.getName() + " as r");
		query.append(" join r.reportDefinition rdef ");
		// The outer join keeps documents that have no ACL entries but can yield one row per entry,
		// which the later group by folds back to one row per document.
		query.append(" left outer join r.persistentAcl ace ");		
		
		if (filter == null){
			query.append(" where rdef.id=:RDEFID");
		}else {
			query.append(filter.declareJoin("Categories_rdoc", "c")); 
			query.append(" where rdef.id=:RDEFID");
			query.append(" and ("+filter.toHQL("r.id", "c")+") ");
		}

		// Non-admin callers see a document if they or the anonymous user own it or have a user
		// entry (type 0), or if a role (type 2) or group (type 1) they hold owns it or has an
		// entry.
		if (!securityContext.isAdmin()) {
				query.append(" AND ( ");
				query.append(" r.owner=:USERID or (ace.principalName=:USERID and ace.principalType=0)");
				query.append(" or r.owner=:ANONYMOUS_USER or ( ace.principalName=:ANONYMOUS_USER and ace.principalType=0) ");		
				
				if (allRoleCrossDomain != null) {
					addAclToQuery(query, allRoleCrossDomain.size(), "R", "2");
				}
				if (groups != null) {
					addAclToQuery(query, groups.size(), "G", "1");
				}
				query.append(") ");
		}
				
		// Grouping by r.id removes duplicate rows from the ACL join; r.updatedOnDate is grouped
		// too because it drives the ordering.
		query.append(" group by r.id,r.updatedOnDate order by r.updatedOnDate desc");

		Query q = session.createQuery(query.toString());
		if (filter != null) filter.bindParameters(q);

		q.setString("RDEFID", QueryUtils.escape(reportDefinition));
		
		// The values bound here must match the placeholders from addAclToQuery: both depend only
		// on the size of the same groups and roles collections.
		if (!securityContext.isAdmin()) {
			q.setString("USERID", securityContext.getName());
			q.setString("ANONYMOUS_USER", AclManager.ANONYMOUS_USER);
			addParamToQuery(groups.iterator(), q, "G");
			addParamToQuery(allRoleCrossDomain.iterator(), q, "R");
		}
		return q;
	}
	/**
	 * Binds each value twice, once for the ACL name list and once for the owner list, with the
	 * same index i.
	 */
	private void addParamToQuery(Iterator<String> values, Query q, String prefix) {
		int i = 0;
		while (values.hasNext()) {
			String val = values.next();
			q.setString(prefix+"_ACL"+i, val);
			q.setString(prefix+"_O"+i, val);
			i++;
		}
	}	
	
	/**
	 * Writes nothing when size is 0; otherwise, for prefix G and size 2 it adds an entry test on
	 * :G_ACL0 , :G_ACL1 with principalType 1 and an owner test on :G_O0,:G_O1.
	 */
	private void addAclToQuery(StringBuilder query, int size, String prefix, String principalType) {
		if (size > 0) {
			query.append(" OR (ace.principalName in (");
			int i;
			for (i=0; i < size; i++) {
				query.append(":"+prefix+"_ACL"+i);
				if (i < size-1) {
					query.append(" , ");
				}
			}
            query.append(") ");
            query.append(" AND ace.principalType="+principalType+")");

            query.append(" OR r.owner in (");
			for (i=0; i < size; i++) {
				query.append(":"+prefix+"_O"+i);
				if (i < size-1) {
					query.append(",");
				}
			}
			query.append(") ");
		}		
	}	
}
