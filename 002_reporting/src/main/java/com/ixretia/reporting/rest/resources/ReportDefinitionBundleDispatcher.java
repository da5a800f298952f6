/*
 * Handles REST requests on report definition bundle URIs by mapping GET, POST, PUT and DELETE onto
 * the ReportBundleStore, keyed by definition name and language. dispatch resolves the language
 * from the 'lang' parameter or the content-language header before branching. GET runs on the
 * instance held in tx, and the other methods run on this instance. POST, PUT and DELETE turn any
 * Exception into an error response and always call finalizeDispatch, while GET lets exceptions
 * escape.
 */
package com.ixretia.reporting.rest.resources;

import com.ixretia.reporting.localization.L10nWar;
import com.ixretia.reporting.rest.RestHelperServer;
import com.ixretia.reporting.rest.dispatch.AbstractRestDispatcher;
import com.ixretia.reporting.rest.dispatch.WildcardUriRestDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.ixretia.reporting.ReportingConstants;
import org.ixretia.reporting.ReportingErrorCodes;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.persistency.ReportBundleStore;
import org.ixretia.reporting.rest.RestUri;

public class ReportDefinitionBundleDispatcher extends AbstractRestDispatcher
        implements ReportingConstants, WildcardUriRestDispatcher {

    private static final Log logger = LogFactory
            .getLog(ReportDefinitionBundleDispatcher.class);

    /**
     * Passed to every response builder call to label the kind of resource being handled.
     */
    private final static String DISPATCHED_TYPE = "Report Definition Bundle";

    public static final String KIND_LABEL = "report definition bundle";

    private ReportBundleStore store;
    
    /**
     * A second dispatcher instance that handles GET requests. It must be set through setTx before
     * a GET arrives.
     */
    private ReportDefinitionBundleDispatcher tx;

    public void setTx(ReportDefinitionBundleDispatcher tx) {
        this.tx = tx;
    }

    /**
     * Dispatch all report definition bundle urls.
     * 
     * @param uri HTTP URI
     * @param request HTTP request
     * @param response HTTP response
     * @return whether the request was dispatched by this dispatcher
     */
    public boolean dispatch(RestUri uri, HttpServletRequest request,
            HttpServletResponse response) throws IOException, XmlException {

        logger.debug("Report Definition Bundle dispatch: " + uri);

        // URIs that do not match fall through and return false.
        if (uri.isDefinitionBundleUri()) {
            logger.debug("  Matched!");

            // HTTP method names are compared case-insensitively.
            if (request.getMethod().equalsIgnoreCase("GET")) {
                String contentLanguage = getContentLanguageGet(request);
                // dispatchGet is private but is still callable on another instance of the same
                // class. It uses that instance's store.
                tx.dispatchGet(uri, contentLanguage, request, response);
                return true;
            } else if (request.getMethod().equalsIgnoreCase("POST")) {
                String contentLanguage = getContentLanguagePostPut(request);
                dispatchPost(uri, contentLanguage, request, response);
                return true;
            } else if (request.getMethod().equalsIgnoreCase("PUT")) {
                String contentLanguage = getContentLanguagePostPut(request);
                dispatchPut(uri, contentLanguage, request, response);
                return true;
            } else if (request.getMethod().equalsIgnoreCase("DELETE")) {
                String contentLanguage = getContentLanguagePostPut(request);
                dispatchDelete(uri, contentLanguage, request, response);
                return true;
            }
        }
        // Also returned for a matching URI with any other method, such as HEAD.
        return false;
    }
    
    private String getContentLanguageGet(HttpServletRequest request) {
        String result;
        // The query parameter wins over the header. The language is resolved before any handler's
        // try block, so a missing language throws out of dispatch instead of becoming an error
        // response.
        if ((result = request.getParameter("lang")) != null) {
            return result;
        } else if ((result = request.getHeader("content-language")) != null) {
            return result;
        } else {
            throw new ReportingException(new L10nWar(
                "ReportDefinitionBundleDispatcher.missingLang"),
                    ReportingErrorCodes.LANG_NOT_SPECIFIED);
        }
    }
    
    /**
     * Same lookup order and failure as getContentLanguageGet.
     */
    private String getContentLanguagePostPut(HttpServletRequest request) {
        String result;
        if ((result = request.getParameter("lang")) != null) {
            return result;
        } else if ((result = request.getHeader("content-language")) != null) {
            return result;
        } else {
            throw new ReportingException(new L10nWar(
                "ReportDefinitionBundleDispatcher.missingLang"),
                    ReportingErrorCodes.LANG_NOT_SPECIFIED);
        }
    }
    
    private void dispatchDelete(RestUri uri,
            String contentLanguage,
            HttpServletRequest request, 
            HttpServletResponse response) {
        
        ServletInputStream inputStream = null;
        
        try {
            // The stream is obtained only so that finalizeDispatch can receive it. The body is not
            // read.
            inputStream = request.getInputStream();
            store.deleteDefinitionBundle(uri.getDefinitionName(), contentLanguage);
            
            // Success returns 200 with an empty text/plain body.
            buildHttpResponse(request, response,
                    HttpServletResponse.SC_OK,
                    NO_HEADER,
                    "text/plain", 
                    getLocale(request), 
                    "", 
                    DISPATCHED_TYPE);
            
        } catch (Exception e) {
            // Any failure, including one from the store, is turned into an error response rather
            // than rethrown.
            buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
        } finally {
            finalizeDispatch(inputStream);
        }
        
    }
    
    private void dispatchPut(RestUri uri,
            String contentLanguage,
            HttpServletRequest request, 
            HttpServletResponse response) {
                
        ServletInputStream inputStream = null;
        try {
            // The whole body is read and validated into memory before the store is called, so a
            // failed validation changes nothing in the store.
            store.updateDefinitionBundle(uri.getDefinitionName(), 
                    new ByteArrayInputStream(
                            RestHelperServer.validatingInputStreamToByteArray(
                                    request.getInputStream())),
                    contentLanguage);
                        
            buildHttpResponse(request, response,
                    HttpServletResponse.SC_OK,
                    NO_HEADER,
                    "text/plain", 
                    getLocale(request), 
                    "", 
                    DISPATCHED_TYPE);
        } catch (Exception e) {
            buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
        } finally {
            // The request stream is read inline above, so the local passed here stays null.
            finalizeDispatch(inputStream);
        }        

    }
    
    private void dispatchPost(RestUri uri,
            String contentLanguage,
            HttpServletRequest request, 
            HttpServletResponse response) {
        
        ServletInputStream inputStream = null;
        try {
            store.createDefinitionBundle(uri.getDefinitionName(),
                    new ByteArrayInputStream(
                            RestHelperServer.validatingInputStreamToByteArray(
                                    request.getInputStream())),
                                    contentLanguage);
            
            // Creation answers 201 rather than the 200 used by PUT and DELETE.
            buildHttpResponse(request, response,
                    HttpServletResponse.SC_CREATED,
                    NO_HEADER,
                    "text/plain", 
                    getLocale(request), 
                    "", 
                    DISPATCHED_TYPE);
            
        } catch (Exception e) {
            buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
        } finally {
           finalizeDispatch(inputStream); 
        }        
        
    }
    
    private void dispatchGet(RestUri uri,
            String contentLanguage,
            HttpServletRequest request, 
            HttpServletResponse response) {

        // The store result is cast to InputStream and streamed back as text/plain. There is no
        // catch here, so store failures propagate to the caller of dispatch.
        InputStream resourceStream = (InputStream) getStore()
                .getDefinitionBundle(uri.getDefinitionName(), contentLanguage);
        buildHttpResponse(request, response, HttpServletResponse.SC_OK, NO_HEADER,
                "text/plain", getLocale(request), resourceStream,
                DISPATCHED_TYPE);
        
    }

    // GETTERS & SETTERS
    
    public ReportBundleStore getStore() {
        return store;
    }

    /**
     * This store is the one that POST, PUT and DELETE on this instance operate on.
     */
    public void setStore(ReportBundleStore store) {
        this.store = store;
    }

    
}
