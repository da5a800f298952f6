package com.ixretia.reporting.persistency.rdbms;

import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;

/**
 * Session manager on a JDBC connection from the database settings (driver, URL, user and
 * password) with Hibernate's connection pool. The schema is created or updated from the mappings
 * when the session factory is built.
 */
public class ServerSessionManager extends SessionManager {

    private String driverClass;
    private String url;
    private String user;
    private String password;
    private String currentSessionContext;

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * What getSession returns: "thread" for a session bound to the thread by beginTransaction (the
     * tools), Spring's SpringSessionContext for the session of the Spring transaction (the
     * server). Without it, getSession works only with a test session.
     */
    public void setCurrentSessionContext(String currentSessionContext) {
        this.currentSessionContext = currentSessionContext;
    }

    public void setupDatasource(Configuration configuration) {
        configuration.setProperty(Environment.DRIVER, driverClass);
        configuration.setProperty(Environment.URL, url);
        configuration.setProperty(Environment.USER, user);
        configuration.setProperty(Environment.PASS, password);
        configuration.setProperty(Environment.HBM2DDL_AUTO, "update");
        if (currentSessionContext != null) {
            configuration.setProperty(Environment.CURRENT_SESSION_CONTEXT_CLASS, currentSessionContext);
        }
    }
}
