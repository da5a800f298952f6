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
     * The kinds and names of a request URL, as the dispatcher registry parses it.
     */
    private static String parse(String path) {
        RestUri uri = new RestUri(SERVER + CONTEXT + path, CONTEXT);
        StringBuilder kinds = new StringBuilder();
        boolean[] is = {uri.isDefinitionUri(), uri.isDefinitionBundleUri(), uri.isDocumentsCollectionUri(),
                uri.isDocumentUri(), uri.isResourceUri(), uri.isExecutionsCollectionUri(), uri.isExecutionUri(),
                uri.isLibraryUri(), uri.isLibraryBundleUri()};
        String[] names = {"definition", "definitionBundle", "documents", "document", "resource", "executions",
                "execution", "library", "libraryBundle"};
        for (int i = 0; i < is.length; i++) {
            if (is[i]) {
                kinds.append(names[i]).append(' ');
            }
        }
        return kinds + uri.getDefinitionName() + "/" + uri.getDocumentName() + "/" + uri.getExecutionName() + "/"
                + uri.getResourceName() + "/" + uri.getLibraryName();
    }

    @Test
    public void everyUriKind() {
        assertEquals("definition r1/null/null/null/null", parse("/rest/reports/r1"));
        assertEquals("definitionBundle r1/null/null/null/null", parse("/restSecure/reports/r1/bundle"));
        assertEquals("documents r1/null/null/null/null", parse("/rest/reports/r1/documents/"));
        assertEquals("document r1/d1/null/null/null", parse("/rest/reports/r1/documents/d1/"));
        assertEquals("resource r1/d1/null/content/null", parse("/rest/reports/r1/documents/d1/content"));
        assertEquals("executions r1/null/null/null/null", parse("/rest/reports/r1/executions"));
        assertEquals("execution r1/null/e1/null/null", parse("/rest/reports/r1/executions/e1"));
        assertEquals("library null/null/null/null/l1", parse("/rest/libraries/l1"));
        assertEquals("libraryBundle null/null/null/null/l1", parse("/restSecure/libraries/l1/bundle"));
        assertEquals("null/null/null/null/null", parse("/rest/reports"));

        RestUri uri = new RestUri(SERVER + CONTEXT + "/restSecure/reports/r1/documents/d1/", CONTEXT);
        assertEquals(SERVER + CONTEXT + "/restSecure", uri.getBaseUri());
        assertEquals(SERVER + CONTEXT + "/restSecure/reports/r1/documents/d1", uri.toString());
        assertEquals(SERVER + CONTEXT + "/restSecure/reports/r1/documents", RestUri.stripName(uri + "/"));
    }

    /**
     * Rendering the "last" document redirects to the document the store lists first.
     */
    @Test
    public void lastDocumentRedirectsToTheLatest() throws Exception {
        ReportDocumentBean latest = new ReportDocumentBean();
        latest.setSelfName("d7");
        final ReportDocumentsCollectionBean feed = new ReportDocumentsCollectionBean();
        feed.setReportDocuments(new ReportDocumentBean[] {latest});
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
        dispatcher.setTx(dispatcher);
        dispatcher.setDocumentsDispatcher(documents);
        RestConfiguration configuration = new RestConfiguration();
        dispatcher.setRestConfiguration(configuration);

        MockHttpServletRequest request = new MockHttpServletRequest("GET", CONTEXT + "/rest/reports/r1/documents/last/");
        request.setContextPath(CONTEXT);
        request.setServerPort(8080);
        request.setParameter("alt", "application/pdf");
        MockHttpServletResponse response = new MockHttpServletResponse();
        dispatcher.dispatch(new RestUri(request.getRequestURL().toString(), CONTEXT), request, response);

        assertEquals(303, response.getStatus());
        assertEquals(SERVER + CONTEXT + "/rest/reports/r1/documents/d7/?rendering.alt=application/pdf",
                response.getHeader("location"));
    }
}
