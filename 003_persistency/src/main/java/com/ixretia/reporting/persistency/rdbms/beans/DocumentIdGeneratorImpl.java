/*
 * Issues document self names as decimal strings from a counter held on the report definition row
 * itself. That row is loaded with LockMode.UPGRADE in the SessionManager's current session. The
 * counter is advanced until no document of that definition already uses the name, then saved and
 * flushed. A static mutex serializes all generation in this loader.
 */
package com.ixretia.reporting.persistency.rdbms.beans;

import com.ixretia.reporting.persistency.rdbms.SessionManager;

import java.util.Iterator;

import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;

public class DocumentIdGeneratorImpl implements DocumentIdGenerator {

    private static Object idGenerationMutex = new Object();
    SessionManager sessionManager;

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    private boolean isDocumentSelfNameUsed(Session session, String reportDefinitionID, String selfName) {
        Query q = session.createQuery("select selfName from " + ReportDocumentRdbmsBean.class.getName() + " where reportDefinition.selfName=:definitionID and selfName=:selfName");
        q.setParameter("selfName", selfName);
        q.setParameter("definitionID", reportDefinitionID);

        Iterator iterator = q.iterate();
        return iterator.hasNext();
    }

    /**
     * The counter is advanced before the name is formed, so the returned name equals the new
     * stored value. Example: 3 becomes 4 and "4" is returned.
     */
    private String acquireDocumentSelfName(ReportDefinitionRdbmsBean definitionRdbmsBean, Session session) {
        int number = definitionRdbmsBean.getDocumentIDGenerator();
        definitionRdbmsBean.setDocumentIDGenerator(number + 1);
        return "" + (number + 1);
    }

     public String generateDocumentSelfName(String definitionID) {
        synchronized (idGenerationMutex) {
            Session session = sessionManager.getSession();
            ReportDefinitionRdbmsBean definition = (ReportDefinitionRdbmsBean)session.get(ReportDefinitionRdbmsBean.class, definitionID, LockMode.UPGRADE);
            // A missing definition row ends generation with a RuntimeException instead of creating
            // a counter.
            if (definition == null) {
                throw new RuntimeException("Assertion failed; definition concurrently deleted");
            }
            String documentSelfName = acquireDocumentSelfName(definition, session);
            // Example: the counter is 3 and "4" is taken. The first pass yields "4", then after a
            // random pause of up to one second the next yields "5". If "5" is free, "5" is
            // returned and the counter stays at 5.
            while (isDocumentSelfNameUsed(session, definition.getId(), documentSelfName)) {
                try {
                    Thread.sleep((long) (Math.random() * 1000));
                } catch (InterruptedException e) {

                }
                documentSelfName = acquireDocumentSelfName(definition, session);
            }

            // Saving the definition persists the advanced counter, and flush writes it before the
            // name leaves the lock.
            session.save(definition);
            session.flush();
            return documentSelfName;
        }
    }
}
