/*
 * Checks RestSecurity's permission, ownership and ACL rules with a real AclManager. The caller is
 * set in the static SecurityContext, and tearDown clears it after each test so no identity carries
 * into the next one. Each refusal is checked through the code of the ReportingException it raises.
 */
package com.ixretia.reporting.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.reporting.RestErrorCodes;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.AclEntryBean;
import org.ixretia.reporting.model.ReportDocumentBean;
import org.springframework.mock.web.MockHttpServletRequest;

public class RestSecurityTest {

    private final RestSecurity security = new RestSecurity();

    private final MockHttpServletRequest request = new MockHttpServletRequest();

    @Before
    public void setUp() throws Exception {
        security.setAclManager(new AclManager());
    }

    @After
    public void tearDown() {
        SecurityContext.setCurrent(null);
    }

    private static void signIn(String name) {
        // The caller has only a name: the collection and map arguments are empty and the flag is
        // false.
        SecurityContext.setCurrent(new SecurityContext(name, Collections.<String>emptyList(),
                Collections.<String, Collection<String>>emptyMap(), false));
    }

    private static ReportDocumentBean document(String owner, Set acl) {
        ReportDocumentBean bean = new ReportDocumentBean();
        bean.setOwner(owner);
        bean.setAcl(acl);
        return bean;
    }

    /**
     * fail() throws an AssertionError, which the catch does not take, so a call that returns
     * normally fails the test. A ReportingException with another code fails the assertion.
     */
    private static void assertRefused(QName code, Runnable call) {
        try {
            call.run();
            fail();
        } catch (ReportingException e) {
            assertEquals(code, e.getCode());
        }
    }

    @Test
    public void callerWithoutPermissionIsRefused() {
        final ReportDocumentBean bobs = document("bob", new HashSet());
        // No caller is signed in yet, so reading bob's document is refused as unauthorized, not
        // forbidden.
        assertRefused(RestErrorCodes.HTTP_ERROR_UNAUTHORIZED, new Runnable() {
            public void run() {
                security.hasPermission(AclPermission.PERM_READ, request, bobs);
            }
        });

        signIn("eve");
        // eve is now known but is neither the owner nor in the empty ACL, so the same read is
        // refused as forbidden.
        assertRefused(RestErrorCodes.FORBIDDEN_OPERATION, new Runnable() {
            public void run() {
                security.hasPermission(AclPermission.PERM_READ, request, bobs);
            }
        });
    }

    @Test
    public void ownerAndAclsOfAnUpdate() {
        signIn("eve");
        ReportDocumentBean created = document(null, null);
        // The document has no owner, so setOwner gives it to the signed-in caller.
        security.setOwner(request, created);
        security.setAcls(request, created, null, created.getOwner(),
                ReportDocumentBean.class.getName() + ".notshare");
        assertEquals("eve", created.getOwner());
        // With no previous ACL, the result is a single read entry for the owner.
        assertEquals(Collections.singleton(new AclEntryBean("read", "eve", 0)), created.getAcl());

        final ReportDocumentBean foreign = document("bob", null);
        // eve may not take a document that bob owns.
        assertRefused(RestErrorCodes.FORBIDDEN_SET_OWNERSHIP, new Runnable() {
            public void run() {
                security.setOwner(request, foreign);
            }
        });

        final Set previous = Collections.singleton(new AclEntryBean("read", "bob", 0));
        final ReportDocumentBean widened = document("bob", Collections.singleton(new AclEntryBean("read", "eve", 0)));
        // The update adds a read entry for eve that the previous ACL, holding only bob, did not
        // have, and eve is not the owner, so the change is refused.
        assertRefused(RestErrorCodes.FORBIDDEN_SET_ACL, new Runnable() {
            public void run() {
                security.setAcls(request, widened, previous, "bob", ReportDocumentBean.class.getName());
            }
        });
    }
}
