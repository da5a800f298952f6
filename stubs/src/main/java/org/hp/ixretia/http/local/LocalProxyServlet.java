package org.hp.ixretia.http.local;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.support.WebApplicationContextUtils;

import com.hp.ixretia.security.auth.SecurityContext;

/**
 * Stand-in for the platform's HTTP front: hands each request to the application's LocalProxy
 * (the one bean of that type in the web application's Spring context) by its HTTP method.
 * It also stands in for the platform's sign-in: HTTP Basic credentials name the caller (no
 * password store, the user "admin" is the administrator, groups and roles are empty); a request
 * under /restSecure without credentials is challenged with 401, any other runs anonymously.
 */
public class LocalProxyServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private LocalProxy proxy;

    public void init() throws ServletException {
        Map proxies = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext())
                .getBeansOfType(LocalProxy.class);
        proxy = (LocalProxy) proxies.values().iterator().next();
    }

    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String user = getUser(request);
        if (user == null && request.getRequestURI().startsWith(request.getContextPath() + "/restSecure")) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"reporting\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        SecurityContext.setCurrent(user == null ? null : new SecurityContext(user,
                Collections.<String>emptyList(), Collections.emptyMap(), "admin".equals(user)));
        try {
            String method = request.getMethod();
            if ("GET".equals(method)) {
                proxy.doGet(request, response);
            } else if ("POST".equals(method)) {
                proxy.doPost(request, response);
            } else if ("PUT".equals(method)) {
                proxy.doPut(request, response);
            } else if ("DELETE".equals(method)) {
                proxy.doDelete(request, response);
            } else {
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            }
        } finally {
            SecurityContext.setCurrent(null);
        }
    }

    /**
     * The user name of the request's Basic credentials, null without them.
     */
    private static String getUser(HttpServletRequest request) {
        String authorization = request.getHeader("Authorization");
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        String user = colon >= 0 ? credentials.substring(0, colon) : credentials;
        return user.length() > 0 ? user : null;
    }
}
