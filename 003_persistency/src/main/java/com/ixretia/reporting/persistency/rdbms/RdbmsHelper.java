/*
 * Writes a report document bean's ID, DBID and self-name to the debug log on three lines, without
 * changing the bean.
 */
package com.ixretia.reporting.persistency.rdbms;

import com.ixretia.reporting.persistency.rdbms.beans.ReportDocumentRdbmsBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RdbmsHelper {

    private final static Log logger = LogFactory.getLog(RdbmsHelper.class);

    /**
     * Returns nothing; output appears only when debug logging is enabled for this class.
     */
    public static void shakeIdDbidSelfName(ReportDocumentRdbmsBean bean) {
        logger.debug("shakeIdDbidSelfName()");
        logger.debug("  ID       : " + bean.getId());
        logger.debug("  DBID     : " + bean.getDbid());
        logger.debug("  Self-name: " + bean.getSelfName());
    }


}
