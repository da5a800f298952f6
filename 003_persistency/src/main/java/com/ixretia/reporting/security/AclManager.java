package com.ixretia.reporting.security;

import com.hp.ixretia.security.auth.SecurityContext;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.ixretia.reporting.model.AclEntryBean;
import org.ixretia.reporting.model.atom.AtomResourceBean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Decides what a caller may do with a resource, from its owner and ACL entries, and gives new
 * resources their default ACL. The admin holds every permission; so does the owner, where the
 * owner is the caller, one of its groups or roles, or the anonymous user. An entry grants its
 * permission to its user (principal type 0), to the members of its group (1) or to the holders of
 * its role (2); what is granted to the anonymous user is granted to every caller.
 */
public class AclManager {

    /** The user whose grants and resources belong to every caller. */
    public static final String ANONYMOUS_USER = "system#anonymous";

    /** In the default ACL settings, the principal name that stands for the resource's owner. */
    private static final String OWNER = "${owner}";

    private final Properties defaultAcls;

    /**
     * Reads the default ACLs from defaultacl.properties beside this class.
     */
    public AclManager() throws IOException {
        defaultAcls = PropertiesLoaderUtils.loadProperties(
                new ClassPathResource("defaultacl.properties", AclManager.class));
    }

    public boolean hasPermission(AclPermission permission, SecurityContext securityContext,
            Set acl, String owner) {
        if (securityContext.isAdmin() || isPrincipal(owner, securityContext)) {
            return true;
        }
        if (acl != null) {
            for (Iterator it = acl.iterator(); it.hasNext();) {
                AclEntryBean entry = (AclEntryBean) it.next();
                if (permission.stringValue().equals(entry.getPermission())
                        && isGrantee(entry, securityContext)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasPermission(AclPermission permission, SecurityContext securityContext,
            AtomResourceBean resource) {
        return hasPermission(permission, securityContext, resource.getAcl(), resource.getOwner());
    }

    /**
     * Returns the string values of the permissions the caller holds on the resource.
     */
    public Set effectivePermissions(AtomResourceBean resource, SecurityContext securityContext) {
        Set permissions = new HashSet();
        AclPermission[] all = AclPermission.values();
        for (int i = 0; i < all.length; i++) {
            if (hasPermission(all[i], securityContext, resource)) {
                permissions.add(all[i].stringValue());
            }
        }
        return permissions;
    }

    /**
     * Applies the default ACL of the bean's class, for the bean's owner.
     */
    public void applyDefaultAcl(AtomResourceBean bean) {
        applyDefaultAcl(bean, bean.getClass().getName(), bean.getOwner());
    }

    /**
     * Replaces the bean's ACL with the default entries of className, each written
     * "permission:principalType:principalName" and separated by ";". A class without defaults gets
     * an empty ACL; an entry for the owner is left out when the owner is null.
     */
    public void applyDefaultAcl(AtomResourceBean bean, String className, String owner) {
        Set acl = new HashSet();
        String entries = defaultAcls.getProperty(className);
        if (entries != null) {
            String[] items = entries.split(";");
            for (int i = 0; i < items.length; i++) {
                String[] fields = items[i].trim().split(":", 3);
                String principal = OWNER.equals(fields[2]) ? owner : fields[2];
                if (principal != null) {
                    acl.add(new AclEntryBean(fields[0], principal, Integer.parseInt(fields[1])));
                }
            }
        }
        bean.setAcl(acl);
    }

    private boolean isGrantee(AclEntryBean entry, SecurityContext securityContext) {
        String name = entry.getPrincipalName();
        switch (entry.getPrincipalType()) {
        case 0:
            return ANONYMOUS_USER.equals(name) || name.equals(securityContext.getName());
        case 1:
            return securityContext.getGroups().contains(name);
        case 2:
            return hasRole(name, securityContext);
        default:
            return false;
        }
    }

    private boolean isPrincipal(String name, SecurityContext securityContext) {
        return name != null && (name.equals(securityContext.getName()) || ANONYMOUS_USER.equals(name)
                || securityContext.getGroups().contains(name) || hasRole(name, securityContext));
    }

    private boolean hasRole(String role, SecurityContext securityContext) {
        for (Iterator it = securityContext.getAllRoles().values().iterator(); it.hasNext();) {
            if (((Collection) it.next()).contains(role)) {
                return true;
            }
        }
        return false;
    }
}
