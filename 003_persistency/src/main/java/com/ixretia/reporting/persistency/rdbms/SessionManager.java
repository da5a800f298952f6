/*
 * Builds the Hibernate SessionFactory for the reporting stores and hands their sessions out. init
 * needs the dialect set first: it applies fixed connection and cache properties, registers every
 * mapped class, lets the subclass add its data source through setupDatasource, and builds the
 * factory. getSession then returns a test session when one is set and otherwise the factory's
 * current session, so a current-session context must be in place for callers. A factory passed to
 * setSessionFactory is replaced if init runs later.
 */
package com.ixretia.reporting.persistency.rdbms;

import com.ixretia.reporting.persistency.rdbms.beans.AclEntryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.CategoryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.DefinitionIdGeneratorBean;
import com.ixretia.reporting.persistency.rdbms.beans.LinkRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ParameterRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDefinitionBundleRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDefinitionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDefinitionsCollectionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDocumentRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportExecutionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportLibrariesCollectionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportLibraryBundleRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportLibraryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.TextRdbmsBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.ixretia.reporting.model.AclEntryBean;
import org.ixretia.reporting.model.CategoryBean;
import org.ixretia.reporting.model.LinkBean;
import org.ixretia.reporting.model.type.TextBean;

abstract public class SessionManager {
    private static final Log logger = LogFactory.getLog(SessionManager.class);

    private SessionFactory sessionFactory;
    private StreamClosingInterceptor sessionInterceptor;
    /**
     * When non-null, every getSession call returns this session instead of asking the factory.
     */
    private Session testSession;

    /**
     * Used here only in the debug message written by init.
     */
    private String databaseType;
    /**
     * Becomes hibernate.dialect, so it must be set before init runs.
     */
    private String hibernateDialect;

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    public void setHibernateDialect(String hibernateDialect) {
        this.hibernateDialect = hibernateDialect;
    }

    public String getHibernateDialect() {
        return hibernateDialect;
    }

    /**
     * Subclasses add their connection or data source settings here; it runs after the mappings are
     * registered.
     */
    abstract public void setupDatasource(Configuration configuration);

    /**
     * Static so any Configuration can get the same mappings; every entity the stores query, such
     * as ResourceBean, has to be listed here.
     */
    static public void setupMappings(Configuration configuration) {
        configuration.addClass(ReportDefinitionRdbmsBean.class);
        configuration.addClass(TextBean.class);
        configuration.addClass(ReportLibrariesCollectionRdbmsBean.class);
        configuration.addClass(ReportDefinitionsCollectionRdbmsBean.class);
        configuration.addClass(CategoryBean.class);
        configuration.addClass(ReportDocumentRdbmsBean.class);
        configuration.addClass(LinkBean.class);
        configuration.addClass(ReportExecutionRdbmsBean.class);
        configuration.addClass(ReportLibraryRdbmsBean.class);
        configuration.addClass(ReportDefinitionBundleRdbmsBean.class);
        configuration.addClass(ReportLibraryBundleRdbmsBean.class);
        configuration.addClass(ResourceBean.class);
        configuration.addClass(AclEntryBean.class);
        configuration.addClass(ParameterRdbmsBean.class);
        configuration.addClass(DefinitionIdGeneratorBean.class);
        configuration.addClass(AclEntryRdbmsBean.class);
        configuration.addClass(LinkRdbmsBean.class);
        configuration.addClass(CategoryRdbmsBean.class);
        configuration.addClass(TextRdbmsBean.class);
    }

    public void init() {
        Configuration configuration = new Configuration();

        logger.debug("init() reporting.database.type=" + databaseType);

        configuration.setProperty("hibernate.dialect", hibernateDialect);

        configuration.setProperty("hibernate.show_sql", "false");
        // Rows are fetched from JDBC 50 at a time.
        configuration.setProperty("hibernate.jdbc.fetch_size", "50");
        // With autocommit off and flush before completion, writes are committed only when the
        // surrounding transaction ends.
        configuration.setProperty("hibernate.connection.autocommit", "false");
        configuration.setProperty("hibernate.transaction.flush_before_completion", "true");
        // The JDBC connection is held until the transaction finishes and then released.
        configuration.setProperty("hibernate.connection.release_mode", "after_transaction");
        configuration.setProperty("cache.provider_class", "org.hibernate.cache.NoCacheProvider");
        // Second-level caching is off, so each session reads current database rows.
        configuration.setProperty("hibernate.cache.use_second_level_cache", "false");
        // Value 2 is JDBC's TRANSACTION_READ_COMMITTED level.
        configuration.setProperty("hibernate.connection.isolation", "2");

        setupMappings(configuration);
        setupDatasource(configuration);

        sessionFactory = configuration.buildSessionFactory();
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    /**
     * Held for outside access; nothing in this class calls it.
     */
    public StreamClosingInterceptor getSessionInterceptor() {
        return sessionInterceptor;
    }

    public void setSessionInterceptor(StreamClosingInterceptor sessionInterceptor) {
        this.sessionInterceptor = sessionInterceptor;
    }

    public Session getSession() {
        if (testSession != null) {
            return testSession;
        } else {
            // Returns the factory's contextual session for the current context rather than opening
            // a new one.
            return sessionFactory.getCurrentSession();
        }
    }

    public void setTestSession(Session testSession) {
        this.testSession = testSession;
    }

}
