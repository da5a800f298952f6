/*
 * Serves REST requests on a definition's executions collection. GET returns a paged,
 * category-filtered feed, PUT replaces the stored feed with a posted Atom document, and POST or
 * any other method throws an invalid-operation error; a non-matching URI returns false. GET and
 * PUT both finish through setSystemLinks, which sets the collection's links and its control URL.
 * setSystemLinks then asks the execution dispatcher to set each entry's links, replacing any entry
 * the caller may not read with a bean that carries only its id. Failures inside dispatchGet and
 * dispatchPut are turned into error responses. The store and both dispatchers are injected through
 * setters.
 */
package com.ixretia.reporting.rest.resources;

import com.ixretia.reporting.RestErrorCodes;
import com.ixretia.reporting.localization.L10nWar;
import com.ixretia.reporting.rest.RestConstants;
import com.ixretia.reporting.rest.RestHelperServer;
import com.ixretia.reporting.rest.dispatch.AbstractRestDispatcher;
import com.ixretia.reporting.rest.dispatch.PagingAndFilteringCtx;
import com.ixretia.reporting.rest.dispatch.WildcardUriRestDispatcher;
import com.ixretia.reporting.rest.schemas.RestSchemasHelper;
import com.ixretia.reporting.security.AclPermission;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.LinkBean;
import org.ixretia.reporting.model.ReportExecutionBean;
import org.ixretia.reporting.model.ReportExecutionsCollectionBean;
import org.ixretia.reporting.persistency.ReportExecutionsCollectionStore;
import org.ixretia.reporting.rest.NonCloseableInputStream;
import org.ixretia.reporting.rest.RestUri;
import org.w3.x2005.atom.FeedDocument;

public class ReportExecutionsCollectionDispatcher extends AbstractRestDispatcher implements
		WildcardUriRestDispatcher, RestConstants {

	private static final Log logger = LogFactory.getLog(ReportExecutionsCollectionDispatcher.class);

	private static final String DISPATCHED_TYPE = "Report Executions Collection";


	private ReportExecutionDispatcher executionDispatcher;
	private ReportExecutionsCollectionStore store;
	private ReportDefinitionsCollectionDispatcher definitionsDispatcher;

	public void setDefinitionsDispatcher(ReportDefinitionsCollectionDispatcher definitionsDispatcher) {
		this.definitionsDispatcher = definitionsDispatcher;
	}

	public void setExecutionDispatcher(ReportExecutionDispatcher executionDispatcher) {
		this.executionDispatcher = executionDispatcher;
	}

	public void setStore(ReportExecutionsCollectionStore store) {
		this.store = store;
	}

	public boolean dispatch(RestUri uri, HttpServletRequest request, HttpServletResponse response)
			throws IOException, XmlException {

		logger.debug("Report Executions Collection...");
		if (uri.isExecutionsCollectionUri()) {
			logger.debug("  Matched!");
			if (request.getMethod().equalsIgnoreCase("GET")) {
				dispatchGet(uri, request, response);
				return true;
			} else if (request.getMethod().equalsIgnoreCase("POST")) {
				throw new ReportingException(new L10nWar("ReportExecutionsCollectionDispatcher.post")
						.arg(DISPATCHED_TYPE), RestErrorCodes.REST_INVALID_OPERATION);
			} else if (request.getMethod().equalsIgnoreCase("PUT")) {
				String definitionName = uri.getDefinitionName();
				dispatchPut(definitionName, request, response);
				return true;
			} else {
				// Every method other than GET, POST and PUT, including DELETE, is rejected here,
				// with the method name as the message argument.
				throw new ReportingException(new L10nWar("ReportExecutionsCollectionDispatcher.1")
						.arg(request.getMethod()), RestErrorCodes.REST_INVALID_OPERATION);
			}
		}
		return false;
	}

	private void setSystemLinks(HttpServletRequest request, ReportExecutionsCollectionBean bean, String selfLink) {

		LinkBean[] systemLinks = new LinkBean[] { new LinkBean("self", "application/atom+xml", selfLink),
				new LinkBean("edit", "application/atom+xml", selfLink),
				new LinkBean("alternate", "text/xml",
						selfLink + "?alt=text/xml"),
				new LinkBean("alternate", "text/plain",
						selfLink + "?alt=text/plain"),
				new LinkBean("alternate", "text/javascript",
						selfLink + "?alt=text/javascript") };
		// Collection links come in three alternate formats, each selected through the alt query
		// parameter on the self link.
		bean.setSystemLinks(systemLinks, new String[] { "self", "edit", "alternate" });

		// set also control                    
		if (!selfLink.endsWith("/"))
			selfLink += "/";

		bean.setControl(selfLink.replaceFirst("/executions/", "/documents/"));

		//set effective permissions if requested
		getSecurity().setEffectivePermissions(bean, request);

		// set system links for all report executions
		ReportExecutionBean[] entries = bean.getReportExecutions();
		if (entries != null && entries.length > 0) {
			logger.debug("  Setting entries system links:");
			for (int i = 0; i < entries.length; i++) {
				logger.debug("    " + i + ": " + entries[i].getSelfName());
				try {
					// check 'view' permission with respect to collection ACL
					// so we don't allow permissions to be overridden with
					// regard to collection chain
					
					getSecurity().hasPermission(AclPermission.PERM_READ, request, entries[i]);
					
					// The collection's self link is passed as the executions collection link, so
					// each entry's self, definition and document links are derived from it.
					executionDispatcher.setSystemLinksAndCategories(request, entries[i], selfLink, entries[i]
							.getSelfName());
				} catch (ReportingException e) {
					// A forbidden entry is replaced in place by a blind bean holding only the id.
					// Any other error code is rethrown and aborts the whole feed.
					if (RestErrorCodes.FORBIDDEN_OPERATION.equals(e.getCode())) {
						// It's not allowed to see those or even their title.
						ReportExecutionBean blind = new ReportExecutionBean();
						blind.setId(entries[i].getId());
						entries[i] = blind;
					} else {
						throw e;
					}
				}
			}
			// Paging links are set only when the feed has at least one entry.
			setPagingLinks(request, bean, selfLink);
		}
	}

	private void dispatchGet(RestUri uri, HttpServletRequest request, HttpServletResponse response) {
		try {
			Object body = null;
			String mime = RestHelperServer.atomHttpAcceptToContentType(request);
			// Start index, max results and the category filter all come from these parsed
			// parameters and are handed to store.feed.
			PagingAndFilteringCtx paging = parsePagingAndCategoryFilterParameters(request);

			// take care of 'last'
			String name = uri.getDefinitionName();
			// The "last" definition is resolved with the request's category filter, obtained by
			// parsing the parameters a second time. The read check, paging fields and links all
			// then apply to the resolved name.
			if ("last".equals(name)) {
				name = definitionsDispatcher.txGetLast(parsePagingAndCategoryFilterParameters(request)
						.getCategoryFilter()).getId();
				logger.debug("The last is: " + name);
			}

			// get the feed
			ReportExecutionsCollectionBean bean = store.feed(name, paging.startIndex, paging.maxResults,
					paging.categoryFilter);
			// check if we have permission to view the requested resource                
			getSecurity().hasPermission(AclPermission.PERM_READ, request, bean);
			
			// set paging properties and get back paging dto
			setPagingFields(bean, paging);

			// Self  URL : Request URL
			boolean relativeUrls = areRelativeUrlsRequired(request);
			// With relative URLs, xml:base is the URI's base rather than the absolute self link.
			String selfLink = getSelfLink(request, relativeUrls);
			String xmlBase;
			if (relativeUrls) {
				xmlBase = uri.getBaseUri();
			} else {
				xmlBase = selfLink;
			}
			setSystemLinks(request, bean, selfLink);

			int header;
			String altParam = request.getParameter("alt");
			// For JSON, the alt value itself becomes the response MIME type and no header is
			// added. Otherwise the Atom feed is sent with HEADER_ASF_CSS and a MIME type passed
			// through firefoxSwitchMime.
			if (((altParam != null) && isJsonMime(altParam))) {
				bean.setXmlBase(xmlBase);
				body = bean.toJson();
				header = NO_HEADER;
				mime = altParam;
			} else {
				FeedDocument atom = FeedDocument.Factory.newInstance();
				bean.toAtom(atom);
				atom.getFeed().setBase(RestSchemasHelper.stringToAnySimpleType(xmlBase));
				body = atom;
				logger.debug(atom.toString());
				header = HEADER_ASF_CSS;
				mime = firefoxSwitchMime(request, mime);
			}

			// send OUT response
			buildHttpResponse(request, response, HttpServletResponse.SC_OK, header, mime, getLocale(request), body,
					DISPATCHED_TYPE);

		} catch (Exception e) {
			buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
		}
	}

	private void dispatchPut(String definitionName, HttpServletRequest request, HttpServletResponse response) {
		FeedDocument atom = null;
		ServletInputStream inputStream = null;
		try {
			//receive feed
			inputStream = request.getInputStream();
			// The servlet stream is wrapped before parsing. The raw stream is kept so the finally
			// block can hand it to finalizeDispatch on both success and failure.
			atom = FeedDocument.Factory.parse(new NonCloseableInputStream(inputStream));
			ReportExecutionsCollectionBean bean = new ReportExecutionsCollectionBean(atom);			
			
			// check security 
			ReportExecutionsCollectionBean previousBean = store.feed(definitionName, 0, 0, null);
			securityPut(request, bean, previousBean);

			// Before updating persistent object, strip self & edit links.
			bean.stripLinksByRel(new String[] { "self", "edit" });

			// Client-supplied self and edit links were removed before this update, so they are not
			// stored. The bean returned by the store is the one whose links are rebuilt and
			// returned.
			bean = store.update(definitionName, bean);

			// set in RESP all the other links and 'self' links            
			String selfLink = getSelfLink(request);
			setSystemLinks(request, bean, selfLink);

			//prepare response document
			atom = FeedDocument.Factory.newInstance();
			bean.toAtom(atom);
			// On PUT, xml:base is always the self link, with no relative-URL choice as on GET.
			atom.getFeed().setBase(RestSchemasHelper.stringToAnySimpleType(selfLink));

			// send OUT response
			buildHttpResponse(request, response, HttpServletResponse.SC_OK, HEADER_ASF_CSS, atom, DISPATCHED_TYPE,
					getLocale(request));
		} catch (Exception e) {
			buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
		} finally {
			// inputStream is still null if getInputStream failed.
			finalizeDispatch(inputStream);
		}
	}
}
