package org.ixretia.reporting;

import java.util.Iterator;
import java.util.Set;

import org.ixretia.reporting.model.AclEntryBean;
import org.ixretia.reporting.model.ReportDefinitionBean;

/**
 * Tells whether a report definition is shared, which picks the default ACL of its documents.
 */
public class ReportShareHelper {

    /**
     * A definition is shared when its ACL grants anything to a principal other than its owner.
     */
    public static boolean isShare(ReportDefinitionBean definition) {
        Set acl = definition.getAcl();
        if (acl != null) {
            for (Iterator it = acl.iterator(); it.hasNext();) {
                AclEntryBean entry = (AclEntryBean) it.next();
                if (entry.getPrincipalType() != 0
                        || !entry.getPrincipalName().equals(definition.getOwner())) {
                    return true;
                }
            }
        }
        return false;
    }
}
