package com.ixretia.reporting.persistency.rdbms;

import org.hibernate.dialect.DB2Dialect;

/**
 * DB2 dialect whose FOR UPDATE clause uses read stability (RS) and keeps update locks.
 */
public class FixedDB2Dialect extends DB2Dialect {

    @Override
    public String getForUpdateString() {
        // Appended to SELECT statements that request a pessimistic lock; DB2 keeps update locks on
        // the read rows.
        return " for read only with rs use and keep update locks";
    }
}
