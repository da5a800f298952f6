/*
 * Checks the decisions AclManager makes. Owners and admins get every permission, and each entry
 * grants only its own permission to the principal of its declared type. The default ACLs from
 * defaultacl.properties are expected to give the listed resource classes read for the anonymous
 * caller. Callers are SecurityContext objects with one group and one role in a single domain;
 * resources are ReportDocumentBeans whose owner and ACL are set directly, even when another
 * class's defaults are tested. The last test checks how ReportShareHelper reads a definition's
 * ACL.
 */
package com.ixretia.reporting.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.ixretia.security.auth.SecurityContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.ixretia.reporting.ReportShareHelper;
import org.ixretia.reporting.model.AclEntryBean;
import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.model.ReportDefinitionsCollectionBean;
import org.ixretia.reporting.model.ReportDocumentBean;
import org.ixretia.reporting.model.ReportDocumentsCollectionBean;
import org.ixretia.reporting.model.ReportExecutionBean;
import org.ixretia.reporting.model.ReportExecutionsCollectionBean;
import org.ixretia.reporting.model.ReportLibrariesCollectionBean;
import org.ixretia.reporting.model.ReportLibraryBean;
import org.junit.Test;

public class AclManagerTest {

    /**
     * The string values of all four AclPermission constants, which is what effectivePermissions
     * returns for an owner or an admin.
     */
    private static final Set ALL = new HashSet(Arrays.asList(
            "read", "write", "write-ownership", "write-acl"));

    /**
     * Used as the caller with no user of its own.
     */
    private final SecurityContext anonymous = SecurityContext.current();
    private final SecurityContext bob = user("bob", "sales", "auditor");
    private final SecurityContext eve = user("eve", "hr", "clerk");

    /**
     * A non-admin caller with one group and one role held in a single domain; hasRole searches the
     * roles of every domain, so the domain name does not matter.
     */
    private static SecurityContext user(String name, String group, String role) {
        return new SecurityContext(name, Collections.singletonList(group),
                Collections.<String, Collection<String>>singletonMap("domain",
                        Collections.singletonList(role)), false);
    }

    private static Set acl(String permission, String principal, int type) {
        return Collections.singleton(new AclEntryBean(permission, principal, type));
    }

    /**
     * A ReportDocumentBean serves as any resource, since AclManager reads only its owner and its
     * ACL.
     */
    private static ReportDocumentBean resource(String owner, Set acl) {
        ReportDocumentBean bean = new ReportDocumentBean();
        bean.setOwner(owner);
        bean.setAcl(acl);
        return bean;
    }

    @Test
    public void ownerAndAdminHoldEverything() throws Exception {
        AclManager manager = new AclManager();
        ReportDocumentBean bobs = resource("bob", new HashSet());
        assertEquals(ALL, manager.effectivePermissions(bobs, bob));
        assertEquals(ALL, manager.effectivePermissions(bobs,
                new SecurityContext("admin", Collections.<String>emptyList(),
                        Collections.<String, Collection<String>>emptyMap(), true)));
        // eve is not bob and shares none of his groups or roles, and the ACL is empty, so nothing
        // is granted.
        assertEquals(Collections.emptySet(), manager.effectivePermissions(bobs, eve));
        // A group owning the resource makes its members owners, as in the documents listing.
        assertTrue(manager.hasPermission(AclPermission.PERM_WRITE_ACL, eve, null, "hr"));
        // A resource without owner is nobody's, not the anonymous caller's.
        assertFalse(manager.hasPermission(AclPermission.PERM_READ, anonymous, null, null));
    }

    @Test
    public void entriesGrantTheirPermissionToTheirPrincipal() throws Exception {
        AclManager manager = new AclManager();
        Set read = Collections.singleton("read");
        // Owner x matches none of eve's principals, so each read comes from the entry alone: type
        // 0 by her name, type 1 by her group hr, type 2 by her role clerk.
        assertEquals(read, manager.effectivePermissions(resource("x", acl("read", "eve", 0)), eve));
        assertEquals(read, manager.effectivePermissions(resource("x", acl("read", "hr", 1)), eve));
        assertEquals(read, manager.effectivePermissions(resource("x", acl("read", "clerk", 2)), eve));
        // The principal type counts: a user named like the group or role gets nothing.
        assertFalse(manager.hasPermission(AclPermission.PERM_READ, user("hr", "g", "r"),
                acl("read", "hr", 1), "x"));
        assertFalse(manager.hasPermission(AclPermission.PERM_READ, user("clerk", "g", "r"),
                acl("read", "clerk", 2), "x"));
        // A user entry matches only the exact name, and bob is not eve.
        assertFalse(manager.hasPermission(AclPermission.PERM_READ, bob, acl("read", "eve", 0), "x"));
        // What the anonymous user is granted, every caller is.
        Set everyone = acl("write", AclManager.ANONYMOUS_USER, 0);
        assertTrue(manager.hasPermission(AclPermission.PERM_WRITE, anonymous, everyone, "x"));
        assertTrue(manager.hasPermission(AclPermission.PERM_WRITE, bob, everyone, "x"));
        // The anonymous entry grants only write; read would need an entry of its own.
        assertFalse(manager.hasPermission(AclPermission.PERM_READ, bob, everyone, "x"));
    }

    @Test
    public void defaultAcls() throws Exception {
        AclManager manager = new AclManager();
        Class[] readByEveryone = {ReportDefinitionsCollectionBean.class,
            ReportLibrariesCollectionBean.class, ReportDefinitionBean.class, ReportLibraryBean.class,
            ReportDocumentsCollectionBean.class, ReportExecutionsCollectionBean.class,
            ReportDocumentBean.class, ReportExecutionBean.class};
        // Each class name's defaults are applied to the same kind of bean, because applyDefaultAcl
        // takes the key explicitly. Every listed class is expected to grant read to the anonymous
        // caller, who is not the owner bob.
        for (int i = 0; i < readByEveryone.length; i++) {
            ReportDocumentBean bean = resource("bob", null);
            manager.applyDefaultAcl(bean, readByEveryone[i].getName(), "bob");
            assertTrue(readByEveryone[i].getName(),
                    manager.hasPermission(AclPermission.PERM_READ, anonymous, bean));
        }
        // Publishing and running need write on the collections.
        ReportDocumentsCollectionBean documents = new ReportDocumentsCollectionBean();
        // No owner is set, so any default entry for ${owner} is dropped, and what eve holds comes
        // from entries that name other principals.
        manager.applyDefaultAcl(documents);
        assertEquals(new HashSet(Arrays.asList("read", "write")),
                manager.effectivePermissions(documents, eve));

        ReportDocumentBean notShared = resource("bob", null);
        // The .notshare key is expected to hold just an owner entry, which ${owner} turns into a
        // read entry for bob; eve then holds nothing.
        manager.applyDefaultAcl(notShared, ReportDocumentBean.class.getName() + ".notshare", "bob");
        assertEquals(acl("read", "bob", 0), notShared.getAcl());
        assertEquals(Collections.emptySet(), manager.effectivePermissions(notShared, eve));
    }

    @Test
    public void definitionIsSharedWhenItsAclNamesAnotherPrincipal() {
        ReportDefinitionBean definition = new ReportDefinitionBean();
        definition.setOwner("bob");
        definition.setAcl(acl("read", "bob", 0));
        assertFalse(ReportShareHelper.isShare(definition));
        // Type 1 makes bob a group name, a principal other than the owner user, so the definition
        // counts as shared.
        definition.setAcl(acl("read", "bob", 1));
        assertTrue(ReportShareHelper.isShare(definition));
    }
}
