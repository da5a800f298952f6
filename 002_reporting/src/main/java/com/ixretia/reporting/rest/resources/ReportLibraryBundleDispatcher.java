/*
 * Serves the bundle of one report library in one language, for URIs that isLibraryBundleUri
 * accepts: GET returns the stored bundle, POST creates it with 201, PUT replaces it and DELETE
 * removes it, each answering text/plain. Every method first resolves the language from the lang
 * parameter or else the content-language header. That happens outside the handlers' try blocks, so
 * LANG_NOT_SPECIFIED is thrown out of dispatch rather than written as an error response. GET runs
 * on the injected tx instance, the others on this instance, and any other HTTP method makes
 * dispatch return false.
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

public class ReportLibraryBundleDispatcher extends AbstractRestDispatcher implements ReportingConstants, WildcardUriRestDispatcher {

	private static final Log logger = LogFactory.getLog(ReportLibraryBundleDispatcher.class);
    private static final String DISPATCHED_TYPE = "Report Library Bundle";
    public static final String KIND_LABEL = "report library bundle";
    
	private ReportBundleStore store;
    /**
     * Injected instance of this class through which GET requests are dispatched; it must be set
     * before the first GET.
     */
    private ReportLibraryBundleDispatcher tx;
    
    public void setTx(ReportLibraryBundleDispatcher tx) {
        this.tx = tx;
    }

    public boolean dispatch(RestUri uri, HttpServletRequest request, HttpServletResponse response) throws IOException, XmlException {
		logger.debug("Report Library Bundle dispatch: " + uri);
		if (uri.isLibraryBundleUri()) {
			logger.debug("  Matched!");
			if (request.getMethod().equalsIgnoreCase("GET")) {
				String contentLanguage = getContentLanguageGet(request);
				tx.dispatchGet(uri, contentLanguage, request, response);
				return true;
			} if (request.getMethod().equalsIgnoreCase("POST")) {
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
		return false;
	}

    /**
     * The query parameter wins over the header: with ?lang=de and a content-language of fr the
     * result is "de"; with neither present the request fails.
     */
    private String getContentLanguageGet(HttpServletRequest request) {
        String result;
        if ((result = request.getParameter("lang")) != null) {
            return result;
        }
        if ((result = request.getHeader("content-language")) != null) {
            return result;
        }
        throw new ReportingException(new L10nWar("ReportLibraryBundleDispatcher.missingLang"), ReportingErrorCodes.LANG_NOT_SPECIFIED);
        
    }
    /**
     * Same precedence and failure as for GET: parameter first, then header, otherwise
     * LANG_NOT_SPECIFIED.
     */
    private String getContentLanguagePostPut(HttpServletRequest request) {
        String result;
        if ((result = request.getParameter("lang")) != null) {
            return result;
        }
        if ((result = request.getHeader("content-language")) != null) {
            return result;
        }
        throw new ReportingException(new L10nWar("ReportLibraryBundleDispatcher.missingLang"), ReportingErrorCodes.LANG_NOT_SPECIFIED);
        
    }
    /**
     * The request stream is obtained only so that finalizeDispatch receives it in finally; the
     * body itself is never read for a delete.
     */
    private void dispatchDelete(RestUri uri, String contentLanguage, HttpServletRequest request, HttpServletResponse response) {
        ServletInputStream inputStream = null;
        try {
            inputStream = request.getInputStream();
            store.deleteLibraryBundle(uri.getLibraryName(), contentLanguage);
            buildHttpResponse(request, response, HttpServletResponse.SC_OK, NO_HEADER, "text/plain", getLocale(request), "", DISPATCHED_TYPE);
        } catch (Exception e) {
            buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
        } finally {
            finalizeDispatch(inputStream);
       }
    }

    /**
     * The whole body is read through validatingInputStreamToByteArray into memory, and the store
     * then reads it back from a byte-array stream; a failure in either step, or in the store,
     * becomes an error response.
     */
    private void dispatchPut(RestUri uri, String contentLanguage, HttpServletRequest request, HttpServletResponse response) {
        ServletInputStream inputStream = null;
        try {
            store.updateLibraryBundle(uri.getLibraryName(), new ByteArrayInputStream(RestHelperServer.validatingInputStreamToByteArray(request.getInputStream())), contentLanguage);
            buildHttpResponse(request, response, HttpServletResponse.SC_OK, NO_HEADER, "text/plain", getLocale(request), "", DISPATCHED_TYPE);
        } catch (Exception e) {
            buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
        } finally {
            finalizeDispatch(inputStream);
       }
    }

    /**
     * Same body handling as PUT, but it calls the store's create operation and answers 201 Created
     * with an empty body.
     */
    private void dispatchPost(RestUri uri, String contentLanguage, HttpServletRequest request, HttpServletResponse response) {
        ServletInputStream inputStream = null;
        try {
            store.createLibraryBundle(uri.getLibraryName(), new ByteArrayInputStream(RestHelperServer.validatingInputStreamToByteArray(request.getInputStream())), contentLanguage);
            buildHttpResponse(request, response, HttpServletResponse.SC_CREATED, NO_HEADER, "text/plain", getLocale(request), "", DISPATCHED_TYPE);
        } catch (Exception e) {
			buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
		} finally {
           finalizeDispatch(inputStream);
        }
	}

    /**
     * No try/catch here, so a store failure, or a result that is not an InputStream, propagates
     * out of dispatch instead of becoming an error response; the stream is sent as the text/plain
     * body.
     */
    private void dispatchGet(RestUri uri, String contentLanguage, HttpServletRequest request, HttpServletResponse response) {
        InputStream resourceStream = (InputStream)getStore().getLibraryBundle(uri.getLibraryName(), contentLanguage);
        buildHttpResponse(request, response, HttpServletResponse.SC_OK, NO_HEADER, "text/plain", getLocale(request), resourceStream, DISPATCHED_TYPE);
    }
    
	public ReportBundleStore getStore() {
		return store;
	}

	public void setStore(ReportBundleStore store) {
		this.store = store;
	}

}
