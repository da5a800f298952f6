/*
 * A mutable value holder for one ACL grant. Equality and hash both cover permission, principal
 * name and principal type, so entries behave as values in hash-based sets such as a definition's
 * ACL. The string fields are compared and hashed through TextBean.same and TextBean.hash.
 */
package org.ixretia.reporting.model;

import org.ixretia.reporting.model.type.TextBean;

/**
 * One ACL entry: a permission granted to a principal. The principal type is 0 for a user, 1 for
 * a group and 2 for a role. Beans compare by value.
 */
public class AclEntryBean {

    private String permission;
    private String principalName;
    private int principalType;

    public AclEntryBean() {
    }

    public AclEntryBean(String permission, String principalName, int principalType) {
        this.permission = permission;
        this.principalName = principalName;
        this.principalType = principalType;
    }

    /**
     * The fields are two strings and an int, so the copy shares no mutable state with the source.
     */
    public AclEntryBean(AclEntryBean source) {
        this(source.permission, source.principalName, source.principalType);
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getPrincipalName() {
        return principalName;
    }

    public void setPrincipalName(String principalName) {
        this.principalName = principalName;
    }

    public int getPrincipalType() {
        return principalType;
    }

    /**
     * Any int is accepted; ReportShareHelper treats every non-zero type as a principal other than
     * the owner.
     */
    public void setPrincipalType(int principalType) {
        this.principalType = principalType;
    }

    /**
     * Entries are equal only when type, permission and principal name all match.
     */
    public boolean equals(Object o) {
        if (!(o instanceof AclEntryBean)) {
            return false;
        }
        AclEntryBean other = (AclEntryBean) o;
        return principalType == other.principalType && TextBean.same(permission, other.permission)
                && TextBean.same(principalName, other.principalName);
    }

    public int hashCode() {
        // The hash uses the same three fields that equals compares, combined with multiplier 31.
        // For example, string hashes 1 and 2 with type 0 give (1*31+2)*31+0 = 1023.
        return (TextBean.hash(permission) * 31 + TextBean.hash(principalName)) * 31 + principalType;
    }

    public String toString() {
        return permission + " " + principalName + " (" + principalType + ")";
    }
}
