/*
 * Creates the report definitions collection and the report libraries collection, each under a
 * fixed URN id, when a lookup by that id finds nothing. Each method builds a model bean with a
 * localized title and subtitle, owner admin, the default ACL and the current time. It copies that
 * bean into a persistent bean, deep-copying links, categories, texts and ACL with the persistent
 * bean as parent, then saves it. A later run finds the row and commits an empty transaction, so
 * repeated starts write nothing. setSessionManager and setAclManager must be called before init.
 */
package com.ixretia.reporting.store;

import com.ixretia.reporting.localization.L10nWar;
import com.ixretia.reporting.persistency.rdbms.SessionManager;
import com.ixretia.reporting.persistency.rdbms.beans.AclEntryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.CategoryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.LinkRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDefinitionsCollectionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportLibrariesCollectionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.TextRdbmsBean;
import com.ixretia.reporting.security.AclManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.ReportDefinitionsCollectionBean;
import org.ixretia.reporting.model.ReportLibrariesCollectionBean;
import org.ixretia.reporting.model.type.TextBean;

/**
 * Creates the two top-level report collections when they are missing. Each one runs in its own
 * session and transaction, so the definitions collection stays committed when the libraries step
 * fails.
 */
public class ReportingStoreInitializer {
    private static final Log logger = LogFactory.getLog(ReportingStoreInitializer.class);

    /**
     * Package-private and set through the setters; both must be set before init, or the first use
     * throws NullPointerException.
     */
    SessionManager sessionManager;
    AclManager aclManager;
    

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setAclManager(AclManager mgr) {
        aclManager = mgr;
    }

    public AclManager getAclManager() {
        return aclManager;
    }

    /**
     * Definitions come first, then libraries. An exception in either step reaches the caller, so
     * the server does not start without its collections.
     */
    public void init()
    {
        initDefinitionsCollection();
        initLibrariesCollection();
    }

    public void initDefinitionsCollection()
    {
        Session session = null;
        try
        {
            session = sessionManager.getSessionFactory().openSession();
            session.beginTransaction();
            // The id looked up here is the same literal assigned by setId below, which lets a
            // second run find the saved row and skip creation.
            ReportDefinitionsCollectionRdbmsBean bean = (ReportDefinitionsCollectionRdbmsBean) session.get(ReportDefinitionsCollectionRdbmsBean.class,"urn:ixretia2:reporting:collection:reportdefinition");
            if (bean == null)
            {
                ReportDefinitionsCollectionBean modelBean = new ReportDefinitionsCollectionBean();
                TextBean[] titles = new TextBean[1];
                titles[0] = new TextBean();
                titles[0].setText(new L10nWar("ReportDefinitionsCollectionRdbmsStore.defaultTitle").getString());
                titles[0].setLang(new L10nWar("ReportDefinitionsCollectionRdbmsStore.defaultTitleLang").getString());
                modelBean.setTitles(titles);
                TextBean[] subtitles = new TextBean[1];
                subtitles[0] = new TextBean();
                subtitles[0].setText(new L10nWar("ReportDefinitionsCollectionRdbmsStore.defaultSubtitle").getString());
                subtitles[0].setLang(new L10nWar("ReportDefinitionsCollectionRdbmsStore.defaultSubtitleLang").getString());
                modelBean.setSubtitles(subtitles);
                modelBean.setOwner("admin");
                // The default ACL is chosen from the model class name and the owner just set, so
                // setOwner has to come before this call.
                aclManager.applyDefaultAcl(modelBean, ReportDefinitionsCollectionBean.class.getName(), modelBean.getOwner());
                modelBean.setUpdated(System.currentTimeMillis());                
                // Unlike the libraries method, the persistent bean is built from modelBean through
                // its constructor, and its child sets are then replaced with deep copies.
                bean = new ReportDefinitionsCollectionRdbmsBean(modelBean);
                bean.setPersistentLinks(LinkRdbmsBean.deepCopyRdbms(modelBean.getLinksAsSet(), bean));
                bean.setPersistentCategories(CategoryRdbmsBean.deepCopyRdbms(modelBean.getCategoriesAsSet(), bean));
                bean.setPersistentTitles(TextRdbmsBean.deepCopyRdbms(modelBean.getTitlesAsSet(), bean));
                bean.setPersistentSubTitles(TextRdbmsBean.deepCopyRdbms(modelBean.getSubtitlesAsSet(), bean));
                bean.setPersistentAcl(AclEntryRdbmsBean.deepCopyRdbms(modelBean.getAcl(), bean));
                bean.setId("urn:ixretia2:reporting:collection:reportdefinition");
                bean.setSelfName("urn:ixretia2:reporting:collection:reportdefinition");
                session.save(bean);
                // Flushing before commit sends the insert now, so a database failure surfaces
                // inside the try and is wrapped.
                session.flush();
            }
            // Commits even when the row already existed, ending the transaction opened above.
            session.getTransaction().commit();
        } catch (Exception e)
        {
          // Every failure, checked or unchecked, reaches the caller wrapped in a
          // ReportingException.
          throw new ReportingException(e);
        } finally
        {
            if (session != null)
            {
                // A failed close is only logged, so it cannot replace an exception already in
                // flight or fail a call whose commit succeeded.
                try
                {
                    session.close();
                } catch (Exception e)
                {
                    logger.warn(new L10nWar("ReportingStoreInitializer.unableToCloseSession"), e);
                }
            }
        }
    }

    public void initLibrariesCollection()
    {
        // Follows the same steps as initDefinitionsCollection, but any exception leaves the method
        // as thrown, without being wrapped in a ReportingException.
        Session session = null;
        try
        {
            session = sessionManager.getSessionFactory().openSession();
            session.beginTransaction();
            ReportLibrariesCollectionRdbmsBean bean = (ReportLibrariesCollectionRdbmsBean) session.get(ReportLibrariesCollectionRdbmsBean.class,"urn:ixretia2:reporting:collection:reportlibraries");
            if (bean == null)
            {
                ReportLibrariesCollectionBean modelBean = new ReportLibrariesCollectionBean();
                TextBean[] titles = new TextBean[1];
                titles[0] = new TextBean();
                titles[0].setText(new L10nWar("ReportLibrariesCollectionRdbmsStore.defaultTitle").getString());
                titles[0].setLang(new L10nWar("ReportLibrariesCollectionRdbmsStore.defaultTitleLang").getString());
                modelBean.setTitles(titles);
                TextBean[] subtitles = new TextBean[1];
                subtitles[0] = new TextBean();
                subtitles[0].setText(new L10nWar("ReportLibrariesCollectionRdbmsStore.defaultSubtitle").getString());
                subtitles[0].setLang(new L10nWar("ReportLibrariesCollectionRdbmsStore.defaultSubtitleLang").getString());
                modelBean.setSubtitles(subtitles);
                modelBean.setUpdated(System.currentTimeMillis());
                modelBean.setOwner("admin");
                // getClass().getName() yields the same name as a class literal would, since
                // modelBean is created as exactly this type.
                aclManager.applyDefaultAcl(modelBean, modelBean.getClass().getName(), modelBean.getOwner());
                // This bean is built with the no-argument constructor and takes nothing from
                // modelBean, so updated and owner are copied over by hand below.
                bean = new ReportLibrariesCollectionRdbmsBean ();
                bean.setPersistentLinks(LinkRdbmsBean.deepCopyRdbms(modelBean.getLinksAsSet(), bean));
                bean.setPersistentCategories(CategoryRdbmsBean.deepCopyRdbms(modelBean.getCategoriesAsSet(), bean));
                bean.setPersistentTitles(TextRdbmsBean.deepCopyRdbms(modelBean.getTitlesAsSet(), bean));
                bean.setPersistentSubTitles(TextRdbmsBean.deepCopyRdbms(modelBean.getSubtitlesAsSet(), bean));
                bean.setPersistentAcl(AclEntryRdbmsBean.deepCopyRdbms(modelBean.getAcl(), bean));
                // Id and self name reuse the lookup literal, so later runs find this row.
                bean.setId("urn:ixretia2:reporting:collection:reportlibraries");
                bean.setSelfName("urn:ixretia2:reporting:collection:reportlibraries");
                bean.setUpdated(modelBean.getUpdated());
                bean.setOwner(modelBean.getOwner());
                session.save(bean);
                session.flush();
            }
            // As above, this commit also runs when nothing was created.
            session.getTransaction().commit();
        } finally
        {
            if (session != null)
            {
                try
                {
                    // Close errors are logged rather than thrown, so they cannot hide the
                    // exception that brought control into this block.
                    session.close();
                } catch (Exception e)
                {
                    logger.warn(new L10nWar("ReportingStoreInitializer.unableToCloseSession"), e);
                }
            }
        }
    }
}
