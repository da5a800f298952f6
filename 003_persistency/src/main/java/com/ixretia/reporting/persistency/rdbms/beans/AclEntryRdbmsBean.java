/*
 * Persistence-side ACL entry that extends the model bean with a back-reference to its owning
 * resource and a stored idf. The static helpers move entry sets between layers. synchronize edits
 * a stored set in place so it matches an incoming set, and deepCopy or deepCopyRdbms build fresh
 * sets of plain or resource-bound copies. Entries are matched through the sets' contains, so the
 * equals and hashCode of the entry classes decide what counts as the same entry.
 */
package com.ixretia.reporting.persistency.rdbms.beans;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.ixretia.reporting.model.AclEntryBean;
import org.ixretia.reporting.model.atom.AtomResourceBean;

public class AclEntryRdbmsBean extends AclEntryBean {
    private AtomResourceBean resource;
    /**
     * No constructor here assigns idf; only setIdf does, so a newly built entry has a null idf.
     */
    private Long idf;

    public AclEntryRdbmsBean() {
    }

    public AclEntryRdbmsBean(AclEntryBean aclEntryBean, AtomResourceBean resource) {
        super(aclEntryBean);
        setResource(resource);
    }

    public AtomResourceBean getResource() {
        return resource;
    }

    public void setResource(AtomResourceBean resource) {
        this.resource = resource;
    }

    public Long getIdf() {
        return idf;
    }

    public void setIdf(Long idf) {
        this.idf = idf;
    }

    /**
     * Reads nothing from this instance: the result is built only from the argument's permission,
     * principal name and principal type.
     */
    public AclEntryBean toRESTLayer(AclEntryBean aclEntryBean) {
        return new AclEntryBean(aclEntryBean.getPermission(), aclEntryBean.getPrincipalName(), aclEntryBean.getPrincipalType());
    }

    /**
     * Makes bdbeAcl hold the same entries as beAcl, matched by contains. Kept entries stay as
     * they are, with their idf. New ones are bound to resource. bdbeAcl must be mutable; beAcl
     * is only read.
     */
    public static void synchronize(Set bdbeAcl, Set beAcl, AtomResourceBean resource) {
        for (Iterator iterator = bdbeAcl.iterator(); iterator.hasNext();) {
            AclEntryBean aclBean = (AclEntryBean) iterator.next();
            if (!beAcl.contains(aclBean)) {
                iterator.remove();
            }
        }
        // Additions run after removals. Example: stored {A, B} and incoming {B, C} become {B}
        // after the first loop, then {B, C'}, where C' is a new entry bound to resource and B
        // keeps its idf.
        for (Iterator iterator = beAcl.iterator(); iterator.hasNext();) {
            AclEntryBean aclBean = (AclEntryBean) iterator.next();
            if (!bdbeAcl.contains(aclBean)) {
                bdbeAcl.add(new AclEntryRdbmsBean(aclBean, resource));
            }
        }
    }

    /**
     * Same two passes as the resource-taking overload, but missing entries are added as plain
     * AclEntryBean copies with no resource and no idf.
     */
    public static void synchronize(Set bdbeAcl, Set beAcl) {
        for (Iterator iterator = bdbeAcl.iterator(); iterator.hasNext();) {
            AclEntryBean aclBean = (AclEntryBean) iterator.next();
            if (!beAcl.contains(aclBean)) {
                iterator.remove();
            }
        }
        for (Iterator iterator = beAcl.iterator(); iterator.hasNext();) {
            AclEntryBean aclBean = (AclEntryBean) iterator.next();
            if (!bdbeAcl.contains(aclBean)) {
                bdbeAcl.add(new AclEntryBean(aclBean));
            }
        }
    }

    /**
     * A null input yields an empty HashSet rather than null, so callers can iterate the result
     * directly. Each element is a fresh plain AclEntryBean, so it carries no resource or idf.
     */
    public static Set deepCopy(Set acl) {
        if (acl == null) return new HashSet();
        HashSet retVal = new HashSet();
        for (Iterator iterator = acl.iterator(); iterator.hasNext();) {
            AclEntryBean aclBean = (AclEntryBean) iterator.next();
            retVal.add(new AclEntryBean(aclBean));
        }
        return retVal;
    }

    /**
     * Like deepCopy, a null input gives an empty set. Each element is wrapped as an
     * AclEntryRdbmsBean bound to the given resource, ready to be stored.
     */
    public static Set deepCopyRdbms(Set acl, AtomResourceBean resource) {
        if (acl == null) return new HashSet();
        HashSet retVal = new HashSet();
        for (Iterator iterator = acl.iterator(); iterator.hasNext();) {
            AclEntryBean aclBean = (AclEntryBean) iterator.next();
            AclEntryRdbmsBean aclRdbms = new AclEntryRdbmsBean(aclBean, resource);
            aclRdbms.setResource(resource);
            retVal.add(aclRdbms);
        }
        return retVal;
    }
}
