/*
 * Hands out report definition ids of the form "N.rptdesign" from a counter kept in a single
 * database row with the fixed id "DefinitionIdGeneratorBean". The row is read with
 * LockMode.UPGRADE and created with 1 if absent. Numbers already taken by an existing report
 * definition are skipped, and the next free number is written back and flushed. Calls go through
 * generateDefinitionId, which holds a static mutex around the whole read-check-write sequence.
 */
package com.ixretia.reporting.persistency.rdbms.beans;

import java.util.Iterator;

import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;

public class DefinitionIdGeneratorBean {
    private int currentId;
    private String id;

    public int getCurrentId() {
        return currentId;
    }

    public void setCurrentId(int currentId) {
        this.currentId = currentId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Example: the counter holds 5, "5.rptdesign" exists and "6.rptdesign" does not. The loop sets
     * the counter to 6, finds 5 used, moves to 6, and sets the counter to 7. It returns 6, and 7
     * is stored.
     */
    private static int acquireDefinitionId(Session session) {
        DefinitionIdGeneratorBean generator = (DefinitionIdGeneratorBean) session.get(DefinitionIdGeneratorBean.class,
            "DefinitionIdGeneratorBean", LockMode.UPGRADE);
        boolean created = false;
        if (generator == null) {
            generator = new DefinitionIdGeneratorBean();
            generator.setId("DefinitionIdGeneratorBean");
            generator.setCurrentId(1);
            created = true;
        }
        int newId = generator.getCurrentId();
        boolean retry;
        do {
            retry = false;
            generator.setCurrentId(newId + 1);
            if (isDefinitionIDUsed(session, newId + ".rptdesign")) {
                try {
                    Thread.sleep((long) (Math.random() * 1000));
                } catch (InterruptedException e) {

                }
                retry = true;
                newId++;
            }
        } while (retry);

        // A row built here must be inserted with save; a row loaded from the session is written
        // with update.
        if (created) {
            session.save(generator);
        } else {
            session.update(generator);
        }
        // flush pushes the advanced counter to the database before the id is returned, within the
        // session's current transaction.
        session.flush();
        return newId;
    }


    /**
     * Returns true as soon as the query yields any row, meaning some ReportDefinitionRdbmsBean
     * already has this exact id.
     */
    public static boolean isDefinitionIDUsed(Session session, String id) {
        Query q = session.createQuery("select id from " + ReportDefinitionRdbmsBean.class.getName() + " where id=:id");
        q.setParameter("id", id);

        Iterator iterator = q.iterate();
        return iterator.hasNext();
    }

    private static Object definitionIdGenerationMutex = new Object();
    public static String generateDefinitionId(Session session) {
        // The mutex only serializes callers within this class's loader; across sessions, exclusion
        // rests on the UPGRADE lock taken on the counter row.
        synchronized (definitionIdGenerationMutex) {
            int generatedNumber = acquireDefinitionId(session);
            return generatedNumber + ".rptdesign";
        }
    }
}
