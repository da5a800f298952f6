package com.hp.ixretia.security.auth;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Stand-in for the platform's security context: the caller on whose behalf the current thread
 * runs, with its groups, its roles per domain and whether it is the administrator. The sign-in
 * stand-in makes a context current for each request; a thread without one runs anonymously
 * (null name). It travels inside JMS messages, so the groups and roles given must be
 * serializable.
 */
public class SecurityContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<SecurityContext> CURRENT = new ThreadLocal<SecurityContext>();

    private final String name;
    private final Collection<String> groups;
    private final Map<String, Collection<String>> roles;
    private final boolean admin;

    /**
     * @param name Caller's name, null for the anonymous caller.
     * @param groups Groups the caller belongs to.
     * @param roles Roles the caller holds, per domain.
     * @param admin Whether the caller is the administrator.
     */
    public SecurityContext(String name, Collection<String> groups,
            Map<String, Collection<String>> roles, boolean admin) {
        this.name = name;
        this.groups = groups;
        this.roles = roles;
        this.admin = admin;
    }

    /**
     * Returns the context of the current thread, an anonymous one when none is set.
     */
    public static SecurityContext current() {
        SecurityContext context = CURRENT.get();
        if (context == null) {
            context = new SecurityContext(null, Collections.<String>emptyList(),
                    Collections.<String, Collection<String>>emptyMap(), false);
        }
        return context;
    }

    /**
     * Makes the context current for this thread; null leaves the thread anonymous.
     */
    public static void setCurrent(SecurityContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    /**
     * Runs the action with the given context current, then restores the previous one.
     */
    public static Object doAs(SecurityContext context, Callable action) throws Exception {
        SecurityContext previous = CURRENT.get();
        setCurrent(context);
        try {
            return action.call();
        } finally {
            setCurrent(previous);
        }
    }

    /**
     * Ends this context for later requests. The sign-in stand-in makes a new context for each
     * request, so there is nothing to end: the current request keeps running as its caller.
     */
    public void invalidate() {
    }

    public String getName() {
        return name;
    }

    public Collection<String> getGroups() {
        return groups;
    }

    public Map<String, Collection<String>> getAllRoles() {
        return roles;
    }

    public boolean isAdmin() {
        return admin;
    }
}
