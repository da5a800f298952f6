/*
 * Serves REST requests for one report execution. dispatch handles only GET on execution URIs;
 * POST, PUT and DELETE on such URIs throw a localized invalid-operation error, and any other
 * method or URI returns false. For GET, dispatchGet resolves a "last" definition through the
 * definitions dispatcher and loads the bean via the injected tx reference's txGet. It then checks
 * read permission and writes the bean as JSON or as an Atom entry with xml:base.
 * setSystemLinksAndCategories builds an execution's self, edit, alternate, definition and document
 * links, and the executions collection dispatcher calls it for each feed entry. The store,
 * rendering service, tx and definitions dispatcher are injected through setters and must be set
 * before dispatch runs.
 */
package com.ixretia.reporting.rest.resources;

import com.ixretia.reporting.RestErrorCodes;
import com.ixretia.reporting.localization.L10nWar;
import com.ixretia.reporting.rest.RestConstants;
import com.ixretia.reporting.rest.RestHelperServer;
import com.ixretia.reporting.rest.dispatch.AbstractRestDispatcher;
import com.ixretia.reporting.rest.dispatch.WildcardUriRestDispatcher;
import com.ixretia.reporting.rest.schemas.RestSchemasHelper;
import com.ixretia.reporting.security.AclPermission;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.json.JSONObject;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.LinkBean;
import org.ixretia.reporting.model.ReportExecutionBean;
import org.ixretia.reporting.persistency.ReportExecutionStore;
import org.ixretia.reporting.rendering.RendererInfo;
import org.ixretia.reporting.rendering.RenderingService;
import org.ixretia.reporting.rest.RestUri;
import org.w3.x2005.atom.EntryDocument;

public class ReportExecutionDispatcher extends AbstractRestDispatcher implements RestConstants,
			WildcardUriRestDispatcher {

	private static final Log logger = LogFactory.getLog(ReportExecutionDispatcher.class);

	private static final String DISPATCHED_TYPE = "Report Execution";
	public static final String KIND_LABEL = "report execution";

	private RenderingService renderingService;
	private ReportExecutionStore store;

	/**
	 * GET calls txGet through this reference rather than directly on this instance, so setTx must
	 * be called first; if it is left null, dispatchGet throws a NullPointerException.
	 */
	private ReportExecutionDispatcher tx;
	private ReportDefinitionsCollectionDispatcher definitionsDispatcher;

	public void setStore(ReportExecutionStore store) {
		this.store = store;
	}

	public void setTx(ReportExecutionDispatcher tx) {
		this.tx = tx;
	}

	public ReportExecutionStore getStore() {
		return store;
	}

	public RenderingService getRenderingService() {
		return renderingService;
	}

	public void setRenderingService(RenderingService renderingService) {
		this.renderingService = renderingService;
	}

	public void setDefinitionsDispatcher(ReportDefinitionsCollectionDispatcher definitionsDispatcher) {
		this.definitionsDispatcher = definitionsDispatcher;
	}

	public ReportDefinitionsCollectionDispatcher getDefinitionsDispatcher() {
		return definitionsDispatcher;
	}

	/**
	 * Returns true only when a GET on an execution URI was handled. A matching URI with a method
	 * outside the four listed falls through to false, the same as a non-matching URI.
	 */
	public boolean dispatch(RestUri restUri, HttpServletRequest request, HttpServletResponse response)
			throws IOException, XmlException {
		logger.debug("Report Execution...");

		if (restUri.isExecutionUri()) {
			logger.debug("  Matched!");
			if (request.getMethod().equalsIgnoreCase("GET")) {
				dispatchGet(restUri, request, response);
				return true;
			} else if (request.getMethod().equalsIgnoreCase("POST")) {
				throw new ReportingException(new L10nWar("ReportExecutionDispatcher.1").arg(DISPATCHED_TYPE),
						RestErrorCodes.REST_INVALID_OPERATION);
			} else if (request.getMethod().equalsIgnoreCase("PUT")) {
				throw new ReportingException(new L10nWar("ReportExecutionDispatcher.2").arg(DISPATCHED_TYPE),
						RestErrorCodes.REST_INVALID_OPERATION);
			} else if (request.getMethod().equalsIgnoreCase("DELETE")) {
				throw new ReportingException(new L10nWar("ReportExecutionDispatcher.3").arg(DISPATCHED_TYPE),
						RestErrorCodes.REST_INVALID_OPERATION);
			}
		}
		return false;
	}

	protected void dispatchGet(RestUri restUri, HttpServletRequest request, HttpServletResponse response) {
		String executionName = restUri.getExecutionName();
		String definitionName = restUri.getDefinitionName();

		// replace 'last' reference for definition with real value
		if ("last".equals(definitionName)) {
			// The "last" definition is found with a null category filter, and its id replaces the
			// name for both the store lookup and the links.
			definitionName = getDefinitionsDispatcher().txGetLast(null).getId();
			logger.debug("The last definition is: " + definitionName);
		}

		String mime = RestHelperServer.atomHttpAcceptToContentType(request);
		boolean relativeUrls = areRelativeUrlsRequired(request);
		String selfLink = getSelfLink(request, relativeUrls);
		// The executions collection URL is derived from this request's self link and is passed to
		// txGet for building links. It also serves as xml:base when absolute URLs are wanted.
		String executionsCollection = RestUri.stripName(selfLink);

		ReportExecutionBean bean = tx.txGet(request, definitionName, executionName, executionsCollection);

		String xmlBase;
		if (relativeUrls) {
			xmlBase = restUri.getBaseUri();
		} else {
			xmlBase = executionsCollection;
		}

		// The read check runs after the bean has been loaded and its links set, and before any
		// response body is built.
		getSecurity().hasPermission(AclPermission.PERM_READ, request, bean);

		// check 'alt' parameter
		String altParam = request.getParameter("alt");
		// JSON is chosen only when alt is present and names a JSON MIME type; anything else,
		// including a missing alt, yields Atom. Failures while building JSON become an error
		// response, while exceptions in the Atom branch propagate to the caller.
		if ((request.getParameter("alt") != null) && isJsonMime(altParam)) {
			logger.debug("   ...text/javascript");
			try {
				// require also xml:base for initial GET
				bean.setXmlBase(xmlBase);

				JSONObject json = bean.toJson();
				// send OUT response
				buildHttpResponse(request, response, HttpServletResponse.SC_OK, NO_HEADER, altParam, getLocale(request), json,
						DISPATCHED_TYPE);
			} catch (Exception e) {
				buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
			}
		} else {
			logger.debug("   ...application/atom+xml");
			EntryDocument atom = EntryDocument.Factory.newInstance();
			bean.toAtom(atom.addNewEntry());
			// require also xml:base for initial GET
			atom.getEntry().setBase(RestSchemasHelper.stringToAnySimpleType(xmlBase));
			buildHttpResponse(request, response, HttpServletResponse.SC_OK, HEADER_ASF_CSS, atom, mime, getLocale(request));
		}
	}

	public ReportExecutionBean txGet(HttpServletRequest request, String definitionName, String executionName,
			String executionsCollection) {
		ReportExecutionBean bean;

		// A "last" execution name is resolved by the store and is not replaced by a real id. The
		// self link built below therefore ends in /executions/last/.
		if ("last".equals(executionName)) {
			bean = (ReportExecutionBean) getStore().getLast(definitionName);
		} else {
			bean = getStore().get(definitionName, executionName);
		}

		setSystemLinksAndCategories(request, bean, executionsCollection, executionName);

		return bean;
	}

	public String setSystemLinksAndCategories(HttpServletRequest request, ReportExecutionBean bean,
			String executionsCollectionLink, String name) {
		// The title may be null, so the log prints "null" rather than dereferencing it.
		logger.debug("  Set system links for : " + ((bean.getTitle() != null) ? bean.getTitle().getText() : "null"));
		logger.debug("    Executions collection: " + executionsCollectionLink);
		logger.debug("    Name                : " + name);

		// set permissions
		getSecurity().setEffectivePermissions(bean, request);

		// Worked example: with a normalized collection URL of .../d1/executions and name e1, the
		// self link is .../d1/executions/e1/. The definition link drops the first "/executions" to
		// give .../d1, and the document link becomes .../d1/documents/e1/. Each replaceFirst acts
		// only on the first match.
		String executionsCollectionUrl = RestUri.normalizeUri(executionsCollectionLink);
		// Self document URL : 'self' + '/' + docName + '/'
		String selfLink = executionsCollectionUrl + "/" + name + "/";
		// Definition URL    : strip '/executions' from executions collection URL
		String definitionLink = executionsCollectionUrl.replaceFirst("/executions", "");
		// Document URL     : replace 'executions' with 'documents' in selfLink
		String documentLink = selfLink.replaceFirst("/executions/", "/documents/");

		logger.debug("    Executions: " + executionsCollectionUrl);
		logger.debug("    Self      : " + selfLink);
		logger.debug("    Definition: " + definitionLink);

		// create system links including representation document links
		ArrayList systemLinks = new ArrayList();
		systemLinks.add(new LinkBean("self", "application/atom+xml", selfLink));
		systemLinks.add(new LinkBean("edit", "application/atom+xml", selfLink));
		systemLinks.add(new LinkBean("alternate", "text/javascript", selfLink + "?alt=application/javascript"));
		systemLinks.add(new LinkBean("urn:com:ixretia:reporting:kind:definition", "application/atom+xml",
				definitionLink));
		systemLinks.add(new LinkBean("urn:com:ixretia:reporting:kind:document", "application/atom+xml",
				documentLink + "?alt=application/atom+xml"));

		// Only finished executions get per-format document links, one for each renderer the
		// rendering service reports, each with alt set to that renderer's MIME type. Unfinished
		// executions keep just the five base links.
		if (bean.isExecutionFinished()) {
			// setup links to available representations of document
			RendererInfo[] availableRepresentations = getRenderingService().getSupportedRenderers();

			for (int i = 0; i < availableRepresentations.length; i++) {
				systemLinks.add(new LinkBean("urn:com:ixretia:reporting:kind:document",
						availableRepresentations[i].getMIMEType(), documentLink
						+ "?alt=" + availableRepresentations[i].getMIMEType()));
			}
		}
		// The rel names passed alongside are exactly the five rels used for the links built above.
		bean.setSystemLinks((LinkBean[]) systemLinks.toArray(new LinkBean[systemLinks.size()]),
				new String[] { "self", "edit", "alternate", "urn:com:ixretia:reporting:kind:definition",
						"urn:com:ixretia:reporting:kind:document" });

		// Returns the computed self link; the callers shown here do not use it.
		return selfLink;
	}
}
