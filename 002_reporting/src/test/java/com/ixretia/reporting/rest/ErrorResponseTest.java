/*
 * Sends mock requests through RestProxy, whose registry holds one anonymous dispatcher and whose
 * error handler is the servlet error dispatcher, and checks how failures turn into HTTP responses.
 * The anonymous dispatcher records the method it is given, throws an unauthorized error for
 * documents collections, and claims only definition URIs. Tests look at the response status, the
 * location header and the parsed exception document. They also cover the x-method-override header
 * on POST.
 */
package com.ixretia.reporting.rest;

import static org.junit.Assert.assertEquals;

import com.ixretia.reporting.RestErrorCodes;
import com.ixretia.reporting.localization.L10nWar;
import com.ixretia.reporting.rest.dispatch.RestDispatcherRegistry;
import com.ixretia.reporting.rest.dispatch.RestServletErrorDispatcher;
import com.ixretia.reporting.rest.dispatch.WildcardUriRestDispatcher;
import com.ixretia.x2007.x01.reporting.ExceptionDocument;

import java.io.ByteArrayInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.rest.RestUri;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ErrorResponseTest {

    /**
     * Prefixed to every request path. The redirect location has to keep this prefix.
     */
    private static final String CONTEXT = "/soa/reporting";

    private final RestProxy proxy = new RestProxy();

    private final MockHttpServletResponse response = new MockHttpServletResponse();

    /**
     * The method the dispatcher saw; it refuses documents collections as unauthorized.
     */
    private String dispatchedMethod;

    @Before
    public void setUp() {
        RestDispatcherRegistry registry = new RestDispatcherRegistry();
        // The return value tells whether the URI was handled here: true only for definition URIs,
        // false for every other URI that is not a documents collection.
        registry.register(new WildcardUriRestDispatcher() {
            public boolean dispatch(RestUri uri, HttpServletRequest request, HttpServletResponse response) {
                dispatchedMethod = request.getMethod();
                if (uri.isDocumentsCollectionUri()) {
                    throw new ReportingException(new L10nWar("RestSecurity.unableToDetermineCallerIdentity"),
                            RestErrorCodes.HTTP_ERROR_UNAUTHORIZED);
                }
                return uri.isDefinitionUri();
            }
        });
        proxy.setDispatchers(registry);
        proxy.setErrorDispatcher(new RestServletErrorDispatcher());
    }

    private static MockHttpServletRequest request(String method, String path) {
        MockHttpServletRequest request = new MockHttpServletRequest(method, CONTEXT + path);
        // The request URI already contains the context. Setting the context path separately keeps
        // the mock's path pieces consistent with each other.
        request.setContextPath(CONTEXT);
        return request;
    }

    @Test
    public void unknownUriAnswersTheExceptionDocument() throws Exception {
        // The non-ASCII character in the path checks that the URI survives the trip into the
        // message of the XML exception document.
        proxy.doGet(request("GET", "/rest/n\u00f6thing"), response);

        assertEquals(404, response.getStatus());
        assertEquals("application/xml", response.getContentType());
        // the document declares UTF-8 and is written in it
        ExceptionDocument.Exception exception = ExceptionDocument.Factory.parse(
                new ByteArrayInputStream(response.getContentAsByteArray())).getException();
        assertEquals(RestErrorCodes.DOCUMENT_NOT_FOUND.toString(), exception.getCode());
        // The mock request's default server is localhost on port 80, which is where the absolute
        // URL in the message comes from.
        assertEquals("No resource is found at http://localhost:80/soa/reporting/rest/n\u00f6thing.", exception.getMessage());
    }

    @Test
    public void unauthorizedIsRedirectedToTheSecuredPath() {
        proxy.doGet(request("GET", "/rest/reports/r1/documents"), response);

        // The public /rest path is swapped for /restSecure with the rest of the path kept, and the
        // body stays empty.
        assertEquals(307, response.getStatus());
        assertEquals(CONTEXT + "/restSecure/reports/r1/documents", response.getHeader("location"));
        assertEquals(0, response.getContentAsByteArray().length);
    }

    @Test
    public void postTunnelsPutAndDeleteOnly() throws Exception {
        MockHttpServletRequest put = request("POST", "/rest/reports/r1");
        put.addHeader("x-method-override", "put");
        proxy.doPost(put, response);
        // The lower-case override value reaches the dispatcher unchanged, and the response is 200
        // because definition URIs are claimed.
        assertEquals("put", dispatchedMethod);
        assertEquals(200, response.getStatus());

        MockHttpServletRequest get = request("POST", "/rest/reports/r1");
        get.addHeader("x-method-override", "GET");
        // A separate response keeps the first call's status and body from mixing into this check.
        MockHttpServletResponse refused = new MockHttpServletResponse();
        proxy.doPost(get, refused);
        assertEquals(500, refused.getStatus());
        assertEquals("The x-method-override header must be PUT or DELETE, not GET.",
                ExceptionDocument.Factory.parse(refused.getContentAsString()).getException().getMessage());
    }
}
