/*
 * Stores localization bundles of report definitions and report libraries, each keyed by a name and
 * a language code, as Hibernate beans in the session supplied by the SessionManager. Every
 * operation first runs the matching lookup query. It throws a ReportingException when the bundle's
 * existence contradicts the request: create rejects an existing key, and delete, get and update
 * reject a missing one. Writes flush at once, so the change reaches the database within the
 * current transaction. Library reads, updates and deletes share one private lookup that takes an
 * update lock.
 */
package com.ixretia.reporting.persistency.rdbms;

import com.ixretia.reporting.persistency.localization.L10nPersistency;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDefinitionBundleRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportLibraryBundleRdbmsBean;

import java.io.InputStream;

import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.ixretia.reporting.ReportingErrorCodes;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.persistency.ReportBundleStore;

public class ReportBundleRdbmsStore implements ReportBundleStore {

    /**
     * Alias used by setLockMode to choose which selected entity is locked, so it must match the
     * "b" in both HQL strings.
     */
    public final static String HQL_ALIAS = "b";

    // =================================================================================================================
    // Constants
    // =================================================================================================================

    // HQL queries
    private static final String HQL_GET_REPORT_DEFINITION_BUNDLE =
            "from ReportDefinitionBundleRdbmsBean b where b.definitionName = ? and b.language = ?";
    /**
     * Library bundles are also filtered on a property named definitionName, and the library name
     * is bound to it.
     */
    private static final String HQL_GET_REPORT_LIBRARY_BUNDLE =
            "from ReportLibraryBundleRdbmsBean b where b.definitionName = ? and b.language = ?";

    // =================================================================================================================
    // Object fields
    // =================================================================================================================

    private SessionManager sessionManager; // Provides the Hibernate session

    // =================================================================================================================
    // Methods
    // =================================================================================================================

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Must be set before any store method runs, since each method takes its session from it.
     */
    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Definitions bundles
    // -----------------------------------------------------------------------------------------------------------------

    public void createDefinitionBundle(String definitionName, InputStream bundleAsStream, String languageCode) {
        Session session = sessionManager.getSession();

        // Check that the requested definition-bundle does not exist yet
        Query q = session.createQuery(HQL_GET_REPORT_DEFINITION_BUNDLE);
        // Positional binding: index 0 is the name and index 1 the language, in the order the ?
        // marks appear in the query.
        q.setString(0, definitionName);
        q.setString(1, languageCode);
        // Returns null when no bundle matches; throws if several rows share this name and
        // language.
        ReportDefinitionBundleRdbmsBean bean = (ReportDefinitionBundleRdbmsBean) q.uniqueResult();
        // An existing bundle is an error, not overwritten; replacing content goes through
        // updateDefinitionBundle.
        if (bean != null) {
            throw new ReportingException(
                    new L10nPersistency("ReportBundleRdbmsStore.createDefinitionBundle"),
                    ReportingErrorCodes.DOCUMENT_ALREADY_EXISTS);
        }

        // Save bean
        bean = new ReportDefinitionBundleRdbmsBean();
        bean.setDefinitionName(definitionName);
        bean.setLanguage(languageCode);
        bean.setDataStream(bundleAsStream);
        session.save(bean);
        // The flush sends the insert now, so database errors surface in this call rather than at
        // commit.
        session.flush();
    }

    public void deleteDefinitionBundle(String definitionName, String languageCode) {
        Session session = sessionManager.getSession();

        // Check that the requested definition-bundle exists
        Query q = session.createQuery(HQL_GET_REPORT_DEFINITION_BUNDLE);
        // UPGRADE asks Hibernate for an update lock on the selected row, so a concurrent writer
        // waits until this transaction ends before the delete goes ahead.
        q.setLockMode(HQL_ALIAS, LockMode.UPGRADE);
        q.setString(0, definitionName);
        q.setString(1, languageCode);
        ReportDefinitionBundleRdbmsBean bean = (ReportDefinitionBundleRdbmsBean) q.uniqueResult();
        if (bean == null) {
            throw new ReportingException(
                    new L10nPersistency("ReportBundleRdbmsStore.getDefinitionBundle"),
                    ReportingErrorCodes.DOCUMENT_NOT_FOUND);
        }

        session.delete(bean);
        // Flushing issues the delete immediately, within the caller's transaction.
        session.flush();
    }

    public Object getDefinitionBundle(String definitionName, String languageCode) {
        Session session = sessionManager.getSession();

        // Get bean
        Query q = session.createQuery(HQL_GET_REPORT_DEFINITION_BUNDLE);
        // A plain read takes LockMode.READ instead of the UPGRADE lock that the delete and update
        // methods use.
        q.setLockMode(HQL_ALIAS, LockMode.READ);
        q.setString(0, definitionName);
        q.setString(1, languageCode);
        ReportDefinitionBundleRdbmsBean bean = (ReportDefinitionBundleRdbmsBean) q.uniqueResult();
        if (bean == null) {
            throw new ReportingException(
                    new L10nPersistency("ReportBundleRdbmsStore.getDefinitionBundle"),
                    ReportingErrorCodes.DOCUMENT_NOT_FOUND);
        }

        // Return stream
        return bean.getDataStream();
    }

    public void updateDefinitionBundle(String definitionName, InputStream bundleAsStream, String languageCode) {
        Session session = sessionManager.getSession();

        // Check that the requested definition-bundle exists
        Query q = session.createQuery(HQL_GET_REPORT_DEFINITION_BUNDLE);
        q.setLockMode(HQL_ALIAS, LockMode.UPGRADE);
        q.setString(0, definitionName);
        q.setString(1, languageCode);
        ReportDefinitionBundleRdbmsBean bean = (ReportDefinitionBundleRdbmsBean) q.uniqueResult();
        if (bean == null) {
            throw new ReportingException(
                    new L10nPersistency("ReportBundleRdbmsStore.updateDefinitionBundle"),
                    ReportingErrorCodes.DOCUMENT_NOT_FOUND);
        }

        // The new stream replaces the stored content wholesale; nothing of the old bundle is kept.
        bean.setDataStream(bundleAsStream);
        session.update(bean);
        // update re-registers the locked bean and flush writes the new data within this call.
        session.flush();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Library bundles
    // -----------------------------------------------------------------------------------------------------------------

    public void createLibraryBundle(String libraryName, InputStream bundleAsStream, String languageCode) {
        Session session = sessionManager.getSession();

        // Check that the requested library-bundle does not exist yet
        Query q = session.createQuery(HQL_GET_REPORT_LIBRARY_BUNDLE);
        q.setString(0, libraryName);
        q.setString(1, languageCode);
        ReportLibraryBundleRdbmsBean bean = (ReportLibraryBundleRdbmsBean) q.uniqueResult();
        // Same duplicate check as for definitions, against the library bundle entity.
        if (bean != null) {
            throw new ReportingException(
                    new L10nPersistency("ReportBundleRdbmsStore.createLibraryBundle"),
                    ReportingErrorCodes.DOCUMENT_ALREADY_EXISTS);
        }

        // Save bean
        bean = new ReportLibraryBundleRdbmsBean();
        // The library name goes into the bean's definitionName property, the one the library query
        // filters on.
        bean.setDefinitionName(libraryName);
        bean.setLanguage(languageCode);
        bean.setDataStream(bundleAsStream);
        session.save(bean);
        session.flush();
    }

    /**
     * Shared by delete, get and update for libraries. It runs the query with an UPGRADE lock and
     * throws DOCUMENT_NOT_FOUND when nothing matches, so it never returns null.
     */
    private ReportLibraryBundleRdbmsBean getLibraryBundleBean(String libraryName, String languageCode) {
        Session session = sessionManager.getSession();

        // Check that the requested library-bundle exists
        Query q = session.createQuery(HQL_GET_REPORT_LIBRARY_BUNDLE);
        q.setLockMode(HQL_ALIAS, LockMode.UPGRADE);
        q.setString(0, libraryName);
        q.setString(1, languageCode);
        ReportLibraryBundleRdbmsBean bean = (ReportLibraryBundleRdbmsBean) q.uniqueResult();
        if (bean == null) {
            throw new ReportingException(
                    new L10nPersistency("ReportBundleRdbmsStore.getLibraryBundle"),
                    ReportingErrorCodes.DOCUMENT_NOT_FOUND);
        }
        return bean;
    }

    public void deleteLibraryBundle(String libraryName, String languageCode) {
        // The delete needs the session itself, since the helper returns only the bean.
        Session session = sessionManager.getSession();

        ReportLibraryBundleRdbmsBean bean = getLibraryBundleBean(libraryName, languageCode);

        // Delete and flush
        session.delete(bean);
        // The flush issues the delete at once, so a failure shows up here rather than at commit.
        session.flush();
    }

    /**
     * Unlike getDefinitionBundle, this read goes through the UPGRADE-locking helper, so it holds
     * an update lock on the row.
     */
    public Object getLibraryBundle(String libraryName, String languageCode) {
        ReportLibraryBundleRdbmsBean bean = getLibraryBundleBean(libraryName, languageCode);

        // Return stream
        return bean.getDataStream();
    }

    public void updateLibraryBundle(String libraryName, InputStream bundleAsStream, String languageCode) {
        Session session = sessionManager.getSession();

        // Check that the requested library-bundle exists
        ReportLibraryBundleRdbmsBean bean = getLibraryBundleBean(libraryName, languageCode);

        // Update and flush
        bean.setDataStream(bundleAsStream);
        // The bean was loaded with an update lock by the helper, and the flush then writes the new
        // stream in this call.
        session.update(bean);
        session.flush();
    }
}
