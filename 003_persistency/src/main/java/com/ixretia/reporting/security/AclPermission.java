package com.ixretia.reporting.security;

/**
 * A permission an ACL entry grants on a resource.
 */
public enum AclPermission {

    PERM_READ("read"),
    PERM_WRITE("write"),
    PERM_WRITE_OWNERSHIP("write-ownership"),
    PERM_WRITE_ACL("write-acl");

    private final String value;

    private AclPermission(String value) {
        this.value = value;
    }

    /**
     * Returns the permission's name as ACL entries store it.
     */
    public String stringValue() {
        return value;
    }
}
