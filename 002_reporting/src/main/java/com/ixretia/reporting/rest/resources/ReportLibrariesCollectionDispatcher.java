/*
 * Serves the report-libraries collection at the URIs in DISPATCH_URIS. GET returns an upload
 * console page, JSON or an Atom feed. POST is checked for write permission against the stored feed
 * and then handed to the library dispatcher. PUT parses an Atom feed, runs securityPut against the
 * stored feed, saves it and echoes the result. GET and PUT both pass the bean through
 * setSystemLinks, which adds the collection's links, blanks entries the caller may not read and
 * adds paging links; GET reaches the store through txGet on the injected tx instance, so tx, store
 * and libraryDispatcher must be set before any request arrives.
 */
package com.ixretia.reporting.rest.resources;

import com.ixretia.reporting.RestErrorCodes;
import com.ixretia.reporting.localization.L10nWar;
import com.ixretia.reporting.rest.RestConstants;
import com.ixretia.reporting.rest.RestHelperServer;
import com.ixretia.reporting.rest.dispatch.AbstractRestDispatcher;
import com.ixretia.reporting.rest.dispatch.ExactUriRestDispatcher;
import com.ixretia.reporting.rest.dispatch.PagingAndFilteringCtx;
import com.ixretia.reporting.rest.dispatch.RestConsoles;
import com.ixretia.reporting.rest.schemas.RestSchemasHelper;
import com.ixretia.reporting.security.AclPermission;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.ixretia.reporting.ReportingErrorCodes;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.LinkBean;
import org.ixretia.reporting.model.ReportLibrariesCollectionBean;
import org.ixretia.reporting.model.ReportLibraryBean;
import org.ixretia.reporting.model.atom.AtomOptions;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.ixretia.reporting.persistency.ReportLibrariesCollectionStore;
import org.ixretia.reporting.rest.NonCloseableInputStream;
import org.ixretia.reporting.rest.RestUri;
import org.w3.x1999.xhtml.HtmlDocument;
import org.w3.x2005.atom.FeedDocument;

public class ReportLibrariesCollectionDispatcher extends AbstractRestDispatcher implements ExactUriRestDispatcher, RestConstants {

	private static final Log logger = LogFactory.getLog(ReportLibrariesCollectionDispatcher.class);
    /**
     * The plain and secure prefixes, each with and without a trailing slash; dispatch only handles
     * a request whose URI matchUri accepts against this list, so a new URI variant has to be added
     * here.
     */
    private static final String DISPATCH_URIS[] = new String[] {
        "/rest/libraries",
        "/restSecure/libraries",
        "/rest/libraries/",
        "/restSecure/libraries/"
        };
    private static final String DISPATCHED_TYPE = "Report Libraries Collection";

	private ReportLibrariesCollectionStore store;
	private ReportLibraryDispatcher libraryDispatcher;
	/**
	 * Separately injected instance of this class that dispatchGet calls txGet on; if it is unset,
	 * every GET fails inside dispatchGet's catch and is answered as an error response.
	 */
	private ReportLibrariesCollectionDispatcher tx;

    public void setTx(ReportLibrariesCollectionDispatcher tx) {
        this.tx = tx;
    }

    public void setLibraryDispatcher(ReportLibraryDispatcher libraryDispatcher) {
		this.libraryDispatcher = libraryDispatcher;
	}

	public void setStore(ReportLibrariesCollectionStore store) {
		this.store = store;
	}
    
    public String[] getDispatchedUris() {
		return DISPATCH_URIS;
	}

	/**
	 * Returns false for a non-matching URI, leaving the request unhandled, and true once GET, POST
	 * or PUT has been handled, even when that handler wrote an error response; any other method on
	 * a matching URI throws instead of returning.
	 */
	public boolean dispatch(RestUri uri, HttpServletRequest request, HttpServletResponse response) throws IOException, XmlException {
		logger.debug("Report libraries collection...");
		if (RestUri.matchUri(request.getRequestURI(), DISPATCH_URIS)) {
			logger.debug("  Matched!");
			if (request.getMethod().equalsIgnoreCase("GET")) {
				dispatchGet(uri, request, response);
				return true;
			} else if (request.getMethod().equalsIgnoreCase("POST")) {
	        	// The whole stored feed (start 0, max 0, no filter) is the object the write
	        	// permission is checked against; any return value is ignored here, while
	        	// setSystemLinks shows a refusal arriving as a ReportingException with
	        	// FORBIDDEN_OPERATION.
	        	getSecurity().hasPermission(AclPermission.PERM_WRITE, request, store.feed(0, 0, null));
				// forward POST requests to collection web service to ReportLibraryDispatcher
				libraryDispatcher.dispatchPost(request, response);
				return true;
			} else if (request.getMethod().equalsIgnoreCase("PUT")) {
				dispatchPut(request, response);
				return true;
			} else {
                // The localized message takes the rejected method name as its argument.
                throw new ReportingException(new L10nWar("ReportLibrariesCollectionDispatcher.1").arg(request.getMethod()), RestErrorCodes.REST_INVALID_OPERATION);
			}
		}
		return false;
	}

	/**
	 * Any failure while parsing, checking, storing or rendering is answered by
	 * buildHttpErrorResponse and returns early, so the success response at the end is only written
	 * once the updated feed has been fully built.
	 */
	private void dispatchPut(HttpServletRequest request, HttpServletResponse response) {
		FeedDocument atom = null;
		ServletInputStream inputStream = null;
		try {
		    inputStream = request.getInputStream();
			atom = FeedDocument.Factory.parse(new NonCloseableInputStream(inputStream));
			ReportLibrariesCollectionBean bean = new ReportLibrariesCollectionBean(atom);
			// ACL
            ReportLibrariesCollectionBean previousBean = store.feed(0, 0, null);
            // The incoming bean is checked against the stored feed before anything is stripped or
            // saved, so a refused PUT leaves the store unchanged.
            securityPut(request, bean, previousBean);
			// strip system links
			bean.stripLinksByRel(new String[] { "self", "edit" });
			// update feed
			bean = store.update(bean);
			// create response
			String selfLink = getRestServerUri().getReportLibrariesUrl(request) + "/";
			// Set system links
			setSystemLinks(request, bean, selfLink);
			// fresh document for the response
			atom = FeedDocument.Factory.newInstance();
			bean.toAtom(atom, new AtomOptions(false));
			// The self link always ends in "/" here, and the feed's xml:base carries that same
			// URL.
			atom.getFeed().setBase(RestSchemasHelper.stringToAnySimpleType(selfLink));
			
			logger.debug("PUT response:\n" + atom.toString());
		} catch (Exception e) {
			buildHttpErrorResponse(request, response, e, "Unable to dispatch PUT method for Report Libraries collection");
			return;
		} finally {
			// Closing happens in finally on both the success and error paths; a failed close is
			// only logged at debug level and does not change the response.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.debug("Unable to close stream!", e);
				}
			}
		}
		// Sent only after finally has closed the request stream; the content type comes from the
		// Atom-oriented Accept negotiation.
		buildHttpResponse(request, response, HttpServletResponse.SC_OK, HEADER_ASF_CSS, RestHelperServer.atomHttpAcceptToContentType(request), getLocale(request), atom, "Unable to dispatch PUT method for Report Libraries collection");
	}

	private void dispatchGet(RestUri uri, HttpServletRequest request,
			HttpServletResponse response) {
        try {
            String mime = RestHelperServer.atomHttpAcceptToContentType(request);
            // A console MIME type short-circuits everything else: no paging, no store read and no
            // permission check, just the upload console HTML.
            if ((mime != null) && mime.startsWith("application/x-console")) {
                HtmlDocument htmlDocument = RestConsoles.buildUploadConsole(false, getRestServerUri().getReportLibrariesUrl(request));
                buildHttpResponse(request, response, HttpServletResponse.SC_OK, HEADER_DOCTYPE, "text/html", getLocale(request), htmlDocument.toString(), DISPATCHED_TYPE);
                return;
            } 
            boolean relativeUrls = areRelativeUrlsRequired(request);
            String selfLink = getSelfLink(request, relativeUrls);
            String xmlBase;
            // With relative URLs the feed's base is the request's base URI; otherwise the base
            // equals the self link returned by getSelfLink.
            if (relativeUrls) {
                xmlBase = uri.getBaseUri();
            } else {
                xmlBase = selfLink;
            }
            PagingAndFilteringCtx paging = parsePagingAndCategoryFilterParameters(request);
            
            // Goes through tx rather than this, so the read, read-permission check and link
            // setting run on the injected instance.
            ReportLibrariesCollectionBean bean = tx.txGet(request, selfLink, paging);

    		Object body;
    		int header;

    		// JSON carries the base inside the bean and uses no header; Atom sets xml:base on the
    		// feed, adds the ASF CSS header and lets firefoxSwitchMime replace the response MIME
    		// type.
    		if (mime != null && isJsonMime(mime)) {
    		    logger.debug("  JSon");
                bean.setXmlBase(xmlBase);
                body = bean.toJson();
                header = NO_HEADER;
    		} else {
    			logger.debug("  Atom");
    		    FeedDocument atom = (FeedDocument) (body = FeedDocument.Factory.newInstance());
    			bean.toAtom(atom, new AtomOptions(false));
    			// set xml:base of the feed
    			atom.getFeed().setBase(RestSchemasHelper.stringToAnySimpleType(xmlBase));
                header = HEADER_ASF_CSS;

                mime = firefoxSwitchMime(request, mime);
            }
            
            buildHttpResponse(request, response, HttpServletResponse.SC_OK, header, mime, getLocale(request), body, DISPATCHED_TYPE);
			} catch (Exception e) {
				// Catches everything from txGet onward, including a refused read permission, and
				// turns it into an error response instead of throwing out of dispatch.
				buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
			}
	}
    
    /**
     * Reads a one-entry page at index 0 under the filter and returns that entry; a null bean, a
     * missing array or an empty array all raise DOCUMENT_NOT_FOUND.
     */
    public ReportLibraryBean txGetLast(CategoryFilter filter) {
        ReportLibrariesCollectionBean bean = store.feed(0, 1, filter);
        if (bean != null && bean.getReportLibraries() != null && bean.getReportLibraries().length > 0) {
            return bean.getReportLibraries()[0];
        }
        throw new ReportingException(new L10nWar("ReportLibrariesCollectionDispatcher.lastNotFound"), ReportingErrorCodes.DOCUMENT_NOT_FOUND);
    }

    public ReportLibrariesCollectionBean txGet(HttpServletRequest request, String selfLink, PagingAndFilteringCtx paging) {
        // Permission is checked on the fetched page before paging fields and links are added, so a
        // refusal leaves the bean undecorated.
        ReportLibrariesCollectionBean bean = getStore().feed(paging.startIndex, paging.maxResults, paging.categoryFilter);
        
    	//security
        getSecurity().hasPermission(AclPermission.PERM_READ, request, bean);
        
        setPagingFields(bean, paging);
        // Set system links
        setSystemLinks(request, bean, selfLink);
        return bean;
    }

    /**
     * Set system links to itself and its contents
     */
    private void setSystemLinks(HttpServletRequest request, ReportLibrariesCollectionBean bean, String selfLink) {
        // Five links: self and edit both point at the collection URL, and the three alternates
        // reuse it with an alt query, for example ".../libraries/?alt=text/plain".
        LinkBean systemLinks[] = new LinkBean[] {
                new LinkBean("self", "application/atom+xml", selfLink),
                new LinkBean("edit", "application/atom+xml", selfLink),
                new LinkBean("alternate", "text/xml", selfLink + "?alt=text/xml"),
                new LinkBean("alternate", "text/plain", selfLink + "?alt=text/plain"),
                new LinkBean("alternate", "text/javascript", selfLink + "?alt=text/javascript"),
        };
        bean.setSystemLinks(systemLinks, new String[] { "self", "edit", "alternate" });

        // set self link for Report Libraries
        ReportLibraryBean[] entries = bean.getReportLibraries();
        String rlBeanSelfLink = selfLink;
        // GET may pass a self link without the trailing slash; adding it only when missing makes
        // entry links like ".../libraries/" + "sales" = ".../libraries/sales" without doubling the
        // slash.
        if (!rlBeanSelfLink.endsWith("/")) {
        	rlBeanSelfLink += "/";
        }
        
        // Effective permissions are set on the collection as a whole before its entries are
        // examined.
        getSecurity().setEffectivePermissions(bean, request);
        
        if (entries != null && entries.length > 0) {
            
            logger.debug("  Setting entries system links:");
            for (int i=0; i < entries.length; i++) {
            	logger.debug("    " + i + ": " + entries[i].getSelfName());
            	try {
            		getSecurity().hasPermission(AclPermission.PERM_READ, request, entries[i]);
            		libraryDispatcher.setSystemLinks(entries[i], rlBeanSelfLink + entries[i].getSelfName(), request);
            	} catch (ReportingException e) {
            		// An unreadable entry is replaced in the array by a bean holding only its id,
            		// so it stays listed without its content; any other error propagates and fails
            		// the whole request.
            		if (RestErrorCodes.FORBIDDEN_OPERATION.equals(e.getCode())) {
                		ReportLibraryBean blind = new ReportLibraryBean();
                		blind.setId(entries[i].getId());
                		entries[i] = blind;
            		} else {
            			throw e;
            		}
            	}
            }
            // set page links
            setPagingLinks(request, bean, rlBeanSelfLink);
        }
    }

	public ReportLibrariesCollectionStore getStore() {
		return store;
	}

}
