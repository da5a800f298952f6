/*
 * Checks that ReportDocumentDispatcher answers a request for a report's "last" document with a 303
 * redirect to the first entry of a feed, which it gets from the documents collection dispatcher's
 * store. The store is a dynamic proxy that checks the call it receives and returns a one-entry
 * feed naming d7. The alt parameter of the request comes back in the redirect as rendering.alt.
 */
package com.ixretia.reporting.rest;

import static org.junit.Assert.assertEquals;

import com.ixretia.reporting.rest.resources.ReportDocumentDispatcher;
import com.ixretia.reporting.rest.resources.ReportDocumentsCollectionDispatcher;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.ixretia.reporting.model.ReportDocumentBean;
import org.ixretia.reporting.model.ReportDocumentsCollectionBean;
import org.ixretia.reporting.persistency.ReportDocumentsCollectionStore;
import org.ixretia.reporting.rest.RestUri;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class RestUriTest {

    private static final String SERVER = "http://localhost:8080";
    private static final String CONTEXT = "/soa/reporting";

    /**
     * Rendering the "last" document redirects to the document the store lists first.
     */
    @Test
    public void lastDocumentRedirectsToTheLatest() throws Exception {
        ReportDocumentBean latest = new ReportDocumentBean();
        latest.setSelfName("d7");
        final ReportDocumentsCollectionBean feed = new ReportDocumentsCollectionBean();
        feed.setReportDocuments(new ReportDocumentBean[] {latest});
        // The proxy answers every store method. It asserts that the call is "feed" for report r1
        // with a third argument of 1, so any other store call fails the test.
        ReportDocumentsCollectionStore store = (ReportDocumentsCollectionStore) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {ReportDocumentsCollectionStore.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        assertEquals("feed r1 1", method.getName() + " " + args[0] + " " + args[2]);
                        return feed;
                    }
                });
        ReportDocumentsCollectionDispatcher documents = new ReportDocumentsCollectionDispatcher();
        documents.setStore(store);
        ReportDocumentDispatcher dispatcher = new ReportDocumentDispatcher();
        // The dispatcher is passed as its own tx object, so no transactional wrapper stands in
        // between.
        dispatcher.setTx(dispatcher);
        dispatcher.setDocumentsDispatcher(documents);
        RestConfiguration configuration = new RestConfiguration();
        dispatcher.setRestConfiguration(configuration);

        MockHttpServletRequest request = new MockHttpServletRequest("GET", CONTEXT + "/rest/reports/r1/documents/last/");
        request.setContextPath(CONTEXT);
        // The mock request is http on localhost, so port 8080 gives the request URL the SERVER
        // prefix that the location header is checked against.
        request.setServerPort(8080);
        request.setParameter("alt", "application/pdf");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // RestUri takes the absolute request URL and the context path, which it splits off the
        // path.
        dispatcher.dispatch(new RestUri(request.getRequestURL().toString(), CONTEXT), request, response);

        assertEquals(303, response.getStatus());
        // The request path "last" becomes the store's first entry d7, and alt=application/pdf
        // becomes rendering.alt=application/pdf.
        assertEquals(SERVER + CONTEXT + "/rest/reports/r1/documents/d7/?rendering.alt=application/pdf",
                response.getHeader("location"));
    }
}
