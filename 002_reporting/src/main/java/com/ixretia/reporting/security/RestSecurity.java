/*
 * Guards REST operations on Atom resources with ACL checks against the caller in
 * SecurityContext.current(). Permission checks go to the injected AclManager. A grant returns
 * true, and a denial throws a ReportingException whose error code depends on whether the caller
 * has a name. setOwner and setAcls settle a resource's owner and ACL, falling back to the caller's
 * identity, the default ACL or the earlier ACL. setAclManager must be called before any check,
 * because every check uses the manager directly.
 */
package com.ixretia.reporting.security;

import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.reporting.RestErrorCodes;
import com.ixretia.reporting.localization.L10nWar;

import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.AclEntryBean;
import org.ixretia.reporting.model.atom.AtomResourceBean;

/**
 * Security methods.
 *
 */
public class RestSecurity {

    private static final Log logger =
            LogFactory.getLog(RestSecurity.class);

    /**
     * Read only by the debug logging in setRestServlet and getIdentity.
     */
    private ServletContext servletContext;
    private AclManager aclManager;
    private AclHelper aclHelper;

    /**
     * Sets rest servlet.
     *
     * @param servletContext Servlet context.
     */
    public void setRestServlet(ServletContext servletContext) {
        logger.debug("setRestServlet(): " + servletContext);
        this.servletContext = servletContext;
    }

    /**
     * Sets security manager.
     *
     * @param manager Acl manager.
     */
    public void setAclManager(AclManager manager) {
        aclManager = manager;
    }

    /**
     * Gets security manager.
     *
     * @return Acl manager.
     */
    public AclManager getAclManager() {
        return aclManager;
    }

    /**
     * Stores on the bean the permissions the AclManager computes for the current security context;
     * the request argument is not read.
     */
    public void setEffectivePermissions(
            AtomResourceBean bean,
            HttpServletRequest request)
    {
        bean.setEffectivePermissions(
                getAclManager().effectivePermissions(
                bean,
                SecurityContext.current()));
    }

    
    /**
     * Invalidates the thread's current security context; the request argument is not read.
     */
    public void invalidateSecurityContext(HttpServletRequest request) {
        SecurityContext.current().invalidate();
    }

    /**
     * Returns the current context's name. A missing context and a null name both end in a
     * ReportingException with the unauthorized error code, so a returned value is never null.
     */
    public String getIdentity() {
        logger.debug("getIdentity(): " + servletContext);
        SecurityContext secCtx = SecurityContext.current();

        if (secCtx != null) {
            String name = secCtx.getName();
            if (name != null) {
                return name;
            }
        }

        throw new ReportingException(
                new L10nWar("RestSecurity.unableToDetermineCallerIdentity"),
                RestErrorCodes.HTTP_ERROR_UNAUTHORIZED);
    }

    /**
     * Checks the permission against an explicit ACL set and owner rather than a resource. Never
     * returns false: a denial is thrown as the exception built by throwUnauthorizedException.
     */
    public boolean hasPermission(
        AclPermission aclPermission,
        HttpServletRequest request,
        Set acl,
        String owner)
    {
        logger.debug("hasPermission()");
        logger.debug("  permission: " + aclPermission);
        logger.debug("  request   : " + request);
        logger.debug("  owner     : " + owner);
        logger.debug("  acl       : " + acl);
        logger.debug("  sec ctx   : " + SecurityContext.current());
        if (aclManager.hasPermission(aclPermission, SecurityContext.current(), acl, owner)) {
            return true;
        }
        throw throwUnauthorizedException(aclPermission, request);
    }

    /**
     * Same contract as the overload above, but the AclManager takes the ACL and owner from the
     * resource itself; the debug lines tolerate a null resource.
     */
    public boolean hasPermission(
        AclPermission aclPermission,
        HttpServletRequest request,
        AtomResourceBean resource)
    {
        logger.debug("hasPermission()");
        logger.debug("  acl         : " + aclPermission);
        logger.debug("  request     : " + request);
        logger.debug("  resource    : " + ((resource != null) ? resource.getClass().getName() : "null"));
        logger.debug("  owner       : " + ((resource == null) ? "null" : resource.getOwner()));
        logger.debug("  resource acl: " + ((resource == null) ? "null" : ((resource.getAcl() == null) ? "null acl" : "" + resource.getAcl().size())));
        logger.debug("  sec ctx     : " + SecurityContext.current());
        if (aclManager.hasPermission(aclPermission, SecurityContext.current(), resource)) {
            return true;
        }
        throw throwUnauthorizedException(aclPermission, request);
    }

    /**
     * Builds the denial exception without throwing it; callers throw the result. With no caller
     * name the code is HTTP_ERROR_UNAUTHORIZED. A named caller gets FORBIDDEN_OPERATION and has
     * its security context invalidated first.
     */
    private ReportingException throwUnauthorizedException(AclPermission aclPermission, HttpServletRequest request) {
        if (SecurityContext.current().getName() == null) {
            return new ReportingException(
                    new L10nWar("RestSecurity.forbiddenOperation").arg(aclPermission.stringValue()),
                    RestErrorCodes.HTTP_ERROR_UNAUTHORIZED);
        } else {
            invalidateSecurityContext(request);
            return new ReportingException(
                new L10nWar("RestSecurity.forbiddenOperation").arg(aclPermission.stringValue()),
                RestErrorCodes.FORBIDDEN_OPERATION);
        }
    }

    /**
     * A null owner becomes the caller's identity. An owner equal to the identity is kept without a
     * check. Any other owner needs PERM_WRITE_OWNERSHIP, or FORBIDDEN_SET_OWNERSHIP is thrown.
     * Example: identity u1 with requested owner u2 triggers the check. getIdentity runs first, so
     * a caller without a name fails before this.
     */
    public void setOwner(HttpServletRequest request, AtomResourceBean resourceToSetOwner) {
        String identity = getIdentity();
        String owner;

        if ((owner = resourceToSetOwner.getOwner()) != null) {
            logger.debug("Attempt to set owner to '" + owner + "' by identity '" + identity + "'");
            if (!owner.equals(identity)) {
                if(aclManager.hasPermission(
                    AclPermission.PERM_WRITE_OWNERSHIP ,SecurityContext.current(), resourceToSetOwner
                )) {
                    resourceToSetOwner.setOwner(owner);
                } else {
                    throw new ReportingException(
                            new L10nWar("RestSecurity.forbiddenSetOwnership"),
                            RestErrorCodes.FORBIDDEN_SET_OWNERSHIP);
                }
            }
        }
        else {
            resourceToSetOwner.setOwner(identity);
        }

        logger.debug("setOwner: owner set to '" + resourceToSetOwner.getOwner() + "'");
    }

    /**
     * A non-empty new ACL that differs from previousAcl needs PERM_WRITE_ACL, and an equal one
     * passes unchecked. An empty or null new ACL takes the default for classname and owner when
     * previousAcl is also empty; otherwise previousAcl is kept. Example: new set empty and
     * previous holding 3 entries, so those 3 are restored.
     */
    public void setAcls(
            HttpServletRequest request,
            AtomResourceBean resourceToSetAcl,
            Set previousAcl,
            String owner,
            String classname) {

        Set acl;

        if ((acl = resourceToSetAcl.getAcl()) != null && acl.size() > 0) {
            logger.debug("Attempt to set ACL...");
            if (!acl.equals(previousAcl)) {
                if (aclManager.hasPermission(AclPermission.PERM_WRITE_ACL, SecurityContext.current(), resourceToSetAcl))
                    resourceToSetAcl.setAcl(acl);
                else
                   throw new ReportingException(
                            new L10nWar("RestSecurity.forbiddenSetAcl"),
                            RestErrorCodes.FORBIDDEN_SET_ACL);
            }
        } else if (previousAcl == null || previousAcl.size() == 0) {
            logger.debug("Going to set default ACLs...");
            aclManager.applyDefaultAcl(resourceToSetAcl, classname, owner);
        } else {
            resourceToSetAcl.setAcl(previousAcl);
        }

        showAclEntrySet(resourceToSetAcl.getAcl());
    }

    public void showAclEntrySet(Set acl) {
        if (acl == null) {
            logger.debug("ACLs are NULL!");
        } else {
            logger.debug("ACLs: [" + acl.size() + "]");
            // The typed array requires every element to be an AclEntryBean; any other element type
            // makes toArray throw ArrayStoreException.
            AclEntryBean[] aclarray = (AclEntryBean[]) acl.toArray(new AclEntryBean[acl.size()]);

            for (int i = 0; i < aclarray.length; i++) {
                logger.debug("    " + aclarray[i]);
            }
        }
    }

    public void showEffectivePermissions(Set perms) {


        logger.debug("Effective perms: [" + perms.size() + "]");
        // Every element must be a String, and perms must be non-null because size() is called on
        // it.
        String[] permissions = (String[]) perms.toArray(new String[perms.size()]);

        for (int i = 0; i < permissions.length; i++) {
            logger.debug("    " + permissions[i]);
        }
    }

    public AclHelper getAclRdbmsHelper() {
        return aclHelper;
    }

    public void setAclRdbmsHelper(AclHelper helper) {
        aclHelper = helper;
    }


}
