/*
 * Starts the web application once per JVM from src/main/webapp and passes mock requests to a
 * LocalProxyServlet front. startServer must run before request or send, since both read the static
 * front. request builds requests under the context path, with query parameters and Basic
 * credentials. The send overloads call front.service directly and return the filled mock response.
 */
package com.ixretia.reporting.server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.hp.ixretia.http.local.LocalProxyServlet;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Runs requests through the war as the server does: its Spring context, the HTTP front and the
 * REST proxy, against the database of the settings. The context starts once for all tests.
 */
public abstract class ServerTestBase {

    /**
     * Prefix of every request URI, also cut from redirect locations by the tests.
     */
    protected static final String CONTEXT_PATH = "/soa/reporting";

    /**
     * Null until startServer first runs; afterwards shared by all test classes in the JVM.
     */
    private static LocalProxyServlet front;

    /**
     * synchronized so that concurrent first calls build the context only once; later calls just
     * return the root context stored in the servlet context.
     */
    protected static synchronized XmlWebApplicationContext startServer() throws Exception {
        if (front == null) {
            // Resources are resolved on the filesystem, relative to the working directory.
            MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
            servletContext.setContextPath(CONTEXT_PATH);
            XmlWebApplicationContext context = new XmlWebApplicationContext();
            context.setServletContext(servletContext);
            context.setConfigLocation("/WEB-INF/applicationContext.xml");
            context.refresh();
            // Stored as the root web application context before the servlet's init, where the
            // servlet can look it up.
            servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
            front = new LocalProxyServlet();
            front.init(new MockServletConfig(servletContext));
        }
        return (XmlWebApplicationContext) front.getServletContext()
                .getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
    }

    /**
     * A request to a path below the context path (such as "/restSecure/reports"), signed in as
     * the user unless that is null.
     */
    protected static MockHttpServletRequest request(String method, String path, String user) {
        MockHttpServletRequest request = new MockHttpServletRequest(front.getServletContext(), method, CONTEXT_PATH + path);
        request.setContextPath(CONTEXT_PATH);
        request.setServerPort(8080);
        // The query is split off and its parameters added by hand, without URL decoding:
        // "category={urn:test}c1&max-results=1" gives the value {urn:test}c1, and a bare "all"
        // gives all="". split with limit 2 keeps any further '=' in the value.
        int query = path.indexOf('?');
        if (query >= 0) {
            request.setRequestURI(CONTEXT_PATH + path.substring(0, query));
            request.setQueryString(path.substring(query + 1));
            for (String pair : path.substring(query + 1).split("&")) {
                String[] nameValue = pair.split("=", 2);
                request.addParameter(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
            }
        }
        // Basic credentials user:secret for every user; a null user sends an anonymous request.
        if (user != null) {
            request.addHeader("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":secret").getBytes(StandardCharsets.UTF_8)));
        }
        return request;
    }

    protected static MockHttpServletResponse send(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        front.service(request, response);
        return response;
    }

    protected static MockHttpServletResponse send(String method, String path, String user) throws Exception {
        return send(request(method, path, user));
    }

    /**
     * Sends a body of the given type.
     */
    protected static MockHttpServletResponse send(String method, String path, String user, String contentType,
            byte[] body) throws Exception {
        // The content type and body are set before the request is dispatched.
        MockHttpServletRequest request = request(method, path, user);
        request.setContentType(contentType);
        request.setContent(body);
        return send(request);
    }
}
