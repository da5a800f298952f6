/*
 * Creates the two top-level collections, report definitions and report libraries, in the
 * relational store when they are missing. init runs the definitions step and then the libraries
 * step. Each step opens its own Hibernate session and transaction and looks the collection up by
 * its fixed URN. Only when no row is found does it build a model bean with localized title and
 * subtitle, owner "admin", the default ACL and a timestamp, then convert it to its RDBMS bean and
 * save it. Both managers must be set before init runs.
 */
package com.ixretia.reporting.tools.persistency;

import com.ixretia.reporting.persistency.rdbms.SessionManager;
import com.ixretia.reporting.persistency.rdbms.beans.AclEntryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.CategoryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.LinkRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDefinitionsCollectionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportLibrariesCollectionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.TextRdbmsBean;
import com.ixretia.reporting.security.AclManager;
import com.ixretia.reporting.tools.localization.L10nTools;

import org.hibernate.Session;
import org.ixretia.reporting.model.ReportDefinitionsCollectionBean;
import org.ixretia.reporting.model.ReportLibrariesCollectionBean;
import org.ixretia.reporting.model.type.TextBean;

public class ToolsStoreInitializer {
	/**
	 * Read by both init steps to open sessions; a null value there throws NullPointerException
	 * before any transaction starts.
	 */
	SessionManager sessionManager;
	/**
	 * Used by both steps to fill the new collection's ACL from the default for its class and
	 * owner.
	 */
	AclManager aclManager;
	
	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}
	
	public void setAclManager(AclManager aclManager) {
		this.aclManager = aclManager;
	}

	public AclManager getAclManager() {
		return aclManager;
	}
	
	/**
	 * The two steps commit separately, so if the libraries step throws, the definitions collection
	 * already written stays committed.
	 */
	public void init() {
		initDefinitionsCollection();
		initLibrariesCollection();
	}
	
	public void initDefinitionsCollection() {
		Session s = null;
		try {
			s = sessionManager.getSessionFactory().openSession();
			s.beginTransaction();
			
			// get returns null when no row has this id, and only then is a collection created, so
			// running init again leaves an existing collection unchanged.
			ReportDefinitionsCollectionRdbmsBean bean = (ReportDefinitionsCollectionRdbmsBean) s.get(ReportDefinitionsCollectionRdbmsBean.class,
						"urn:ixretia2:reporting:collection:reportdefinition");
			
			if (bean == null) {
				
				ReportDefinitionsCollectionBean modelBean = new ReportDefinitionsCollectionBean();
				
				// titles
				TextBean [] titles = new TextBean[1];
				titles[0] = new TextBean();
				titles[0].setText(new L10nTools("ReportDefinitionsCollectionRdbmsStore.defaultTitle").getString());
				titles[0].setLang(new L10nTools("ReportDefinitionsCollectionRdbmsStore.defaultTitleLang").getString());
				modelBean.setTitles(titles);
				
				// subtitles
				TextBean [] subtitles = new TextBean[1];
				subtitles[0] = new TextBean();
				subtitles[0].setText(new L10nTools("ReportDefinitionsCollectionRdbmsStore.defaultSubtitle").getString());
				subtitles[0].setLang(new L10nTools("ReportDefinitionsCollectionRdbmsStore.defaultSubtitleLang").getString());
				modelBean.setSubtitles(subtitles);
				
				// owner
				modelBean.setOwner("admin");
				
				aclManager.applyDefaultAcl(modelBean, ReportDefinitionsCollectionBean.class.getName(), modelBean.getOwner());
				
				// timestamp
				modelBean.setUpdated(System.currentTimeMillis());
				
				//transform to rdbms
				bean = new ReportDefinitionsCollectionRdbmsBean(modelBean);
				
				// Passing the new bean as the second argument lets each copied child refer back to
				// the collection that owns it.
				bean.setPersistentLinks(LinkRdbmsBean.deepCopyRdbms(modelBean.getLinksAsSet(), bean));
				bean.setPersistentCategories(CategoryRdbmsBean.deepCopyRdbms(modelBean.getCategoriesAsSet(), bean));
				bean.setPersistentTitles(TextRdbmsBean.deepCopyRdbms(modelBean.getTitlesAsSet(), bean));
				bean.setPersistentSubTitles(TextRdbmsBean.deepCopyRdbms(modelBean.getSubtitlesAsSet(), bean));
				bean.setPersistentAcl(AclEntryRdbmsBean.deepCopyRdbms(modelBean.getAcl(), bean));
				
				//identifiers
				bean.setId("urn:ixretia2:reporting:collection:reportdefinition");
				bean.setSelfName("urn:ixretia2:reporting:collection:reportdefinition");
				
				s.save(bean);
				// Flush sends the pending insert to the database inside the still open
				// transaction.
				s.flush();
			}
			
			// Commit runs on both paths, so a run that finds the collection also ends its
			// transaction.
			s.getTransaction().commit();
			
		} finally {
			if (s != null) {
				// Closing in finally releases the session even when creation or commit throws.
				s.close();
			}
		}
	}
	
	public void initLibrariesCollection() {
		Session s = null;
		try {
			s = sessionManager.getSessionFactory().openSession();
			s.beginTransaction();
			
			// Same lookup-then-create pattern as the definitions step, keyed by the libraries URN.
			ReportLibrariesCollectionRdbmsBean bean = (ReportLibrariesCollectionRdbmsBean) s.get(ReportLibrariesCollectionRdbmsBean.class,
						"urn:ixretia2:reporting:collection:reportlibraries");
			
			if (bean == null) {
				ReportLibrariesCollectionBean modelBean = new ReportLibrariesCollectionBean();
				
				// titles
				TextBean [] titles = new TextBean[1];
				titles[0] = new TextBean();
				titles[0].setText(new L10nTools("ReportLibrariesCollectionRdbmsStore.defaultTitle").getString());
				titles[0].setLang(new L10nTools("ReportLibrariesCollectionRdbmsStore.defaultTitleLang").getString());
				modelBean.setTitles(titles);
				
				// subtitles
				TextBean[] subtitles = new TextBean[1];
				subtitles[0] = new TextBean();
				subtitles[0].setText(new L10nTools("ReportLibrariesCollectionRdbmsStore.defaultSubtitle").getString());
				subtitles[0].setLang(new L10nTools("ReportLibrariesCollectionRdbmsStore.defaultSubtitleLang").getString());
				modelBean.setSubtitles(subtitles);
				
				// timestamp
				modelBean.setUpdated(System.currentTimeMillis());
				
				//Owner
				modelBean.setOwner("admin");
				
				aclManager.applyDefaultAcl(modelBean, ReportLibrariesCollectionBean.class.getName(), modelBean.getOwner());
				
				//transform to rdbms
				bean = new ReportLibrariesCollectionRdbmsBean();
				bean.setPersistentLinks(LinkRdbmsBean.deepCopyRdbms(modelBean.getLinksAsSet(), bean));
				bean.setPersistentCategories(CategoryRdbmsBean.deepCopyRdbms(modelBean.getCategoriesAsSet(), bean));
				bean.setPersistentTitles(TextRdbmsBean.deepCopyRdbms(modelBean.getTitlesAsSet(), bean));
				bean.setPersistentSubTitles(TextRdbmsBean.deepCopyRdbms(modelBean.getSubtitlesAsSet(), bean));
				bean.setPersistentAcl(AclEntryRdbmsBean.deepCopyRdbms(modelBean.getAcl(), bean));
				
				//identifiers
				bean.setId("urn:ixretia2:reporting:collection:reportlibraries");
				bean.setSelfName("urn:ixretia2:reporting:collection:reportlibraries");
				bean.setUpdated(modelBean.getUpdated());
				bean.setOwner(modelBean.getOwner());
				
				s.save(bean);
				s.flush();
			}
			
			s.getTransaction().commit();
		} finally {
			if (s != null) {
				s.close();
			}
		}
	}

}
