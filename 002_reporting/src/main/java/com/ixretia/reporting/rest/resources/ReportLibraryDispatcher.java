/*
 * Serves one report library as a REST resource. dispatch matches a library URI and sends GET, PUT
 * and DELETE to their handlers, rejects POST, and returns false for everything else; dispatchPost
 * handles creation but is not reached from dispatch. Each handler loads or builds a
 * ReportLibraryBean through the shared store and checks ACL permissions through getSecurity(). It
 * then rebuilds the bean's links with setSystemLinks and writes JSON, raw XML or an Atom entry.
 * init must run after setTx and setLibrariesDispatcher, because it hands the tx instance to the
 * collection dispatcher, and raw library reads go through tx.txGet.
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.json.JSONObject;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.LinkBean;
import org.ixretia.reporting.model.ReportLibraryBean;
import org.ixretia.reporting.model.atom.AtomOptions;
import org.ixretia.reporting.persistency.ReportLibraryStore;
import org.ixretia.reporting.rest.NonCloseableInputStream;
import org.ixretia.reporting.rest.RestUri;
import org.w3.x2005.atom.EntryDocument;

public class ReportLibraryDispatcher extends AbstractRestDispatcher implements RestConstants, WildcardUriRestDispatcher {
	private static final Log logger = LogFactory.getLog(ReportLibraryDispatcher.class);

	/**
	 * Resource label passed to most response and error-response builders in this class.
	 */
	private static final String DISPATCHED_TYPE = "Report Library";
	public static final String KIND_LABEL = "report library";

	private ReportLibraryStore store;
	private ReportLibrariesCollectionDispatcher librariesDispatcher;
	/**
	 * Injected ReportLibraryDispatcher used for txGet and passed on in init; it is a separate
	 * reference from this instance.
	 */
	private ReportLibraryDispatcher tx;

	public void setStore(ReportLibraryStore store) {
		this.store = store;
	}

	public ReportLibraryStore getStore() {
		return store;
	}

	public ReportLibrariesCollectionDispatcher getLibrariesDispatcher() {
		return librariesDispatcher;
	}

	public void setTx(ReportLibraryDispatcher tx) {
		this.tx = tx;
	}

	public void setLibrariesDispatcher(
			ReportLibrariesCollectionDispatcher librariesDispatcher) {
		this.librariesDispatcher = librariesDispatcher;
	}

	/**
	 * Throws NullPointerException if setLibrariesDispatcher was not called first; passes tx, so tx
	 * must also be set beforehand.
	 */
	public void init() {
		librariesDispatcher.setLibraryDispatcher(tx);
	}

	/**
	 * Returns true only when a matched library URI was handled by GET, PUT or DELETE; non-library
	 * URIs and other methods such as HEAD fall through to false.
	 */
	public boolean dispatch(RestUri uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException, XmlException {
		logger.debug("Report Library dispatch: " + uri);

		if (uri.isLibraryUri()) {
			logger.debug("  Matched!");
			if (request.getMethod().equalsIgnoreCase("GET")) {
				dispatchGet(uri, request, response);
				return true;
			} else if (request.getMethod().equalsIgnoreCase(
					"POST")) {
				// POST on a single library URI is refused with REST_INVALID_OPERATION instead of
				// returning false.
				throw new ReportingException(new L10nWar(
						"ReportLibraryDispatcher.1"),
						RestErrorCodes.REST_INVALID_OPERATION);
			} else if (request.getMethod().equalsIgnoreCase(
					"PUT")) {
				dispatchPut(uri, request, response);
				return true;
			} else if (request.getMethod().equalsIgnoreCase(
					"DELETE")) {
				dispatchDelete(uri, request, response);
				return true;
			}
		}

		return false;
	}

	private void dispatchGet(RestUri uri, HttpServletRequest request,
			HttpServletResponse response) {
		String name = uri.getLibraryName();
		logger.debug("  Name: " + name);
		logger.debug("  URI : " + uri);
		String mime = RestHelperServer.atomHttpAcceptToContentType(request);
		logger.debug("  MIME: " + mime);

		// "last" is a reserved name: txGetLast resolves it using the category filter from the
		// request parameters, so a library whose id is literally "last" cannot be read by name
		// here.
		if ("last".equals(name)) {
			// return last report library
			name = librariesDispatcher.txGetLast(
					parsePagingAndCategoryFilterParameters(request)
							.getCategoryFilter()).getId();
			logger.debug("The last is: " + name);
		}

		// Relative mode takes the URI's own base as xml:base; otherwise the absolute libraries URL
		// gets a trailing slash so entry hrefs resolve beneath it.
		boolean relativeUrls = areRelativeUrlsRequired(request);
		String selfLink = getSelfLink(request, relativeUrls);
		String xmlBase;
		if (relativeUrls) {
			xmlBase = uri.getBaseUri();
		} else {
			xmlBase = getRestServerUri().getReportLibrariesUrl(request) + "/";
		}

		// When no content type can be derived from Accept, nothing is written to the response.
		if (mime != null) {
			if (isJsonMime(mime)) {
				logger.debug(" MIME: " + mime);
				// This JSON branch has no try block, so store or permission failures propagate out
				// of dispatch instead of becoming an error response.
				ReportLibraryBean bean = store.get(name);
				getSecurity().hasPermission(AclPermission.PERM_READ, request,
						bean);
				setSystemLinks(bean, selfLink, request);
				bean.setXmlBase(xmlBase);

				JSONObject json = bean.toJson();
				buildHttpResponse(request, response,
						HttpServletResponse.SC_OK, NO_HEADER,
						request.getParameter("alt"), getLocale(request), json,
						DISPATCHED_TYPE);
			} else if (mime.startsWith("application/xml")) {
				logger.debug(" MIME: application/xml");
				ByteArrayInputStream stream;
				try {
					// Raw library bytes are fetched through tx rather than this instance; a read
					// failure is reported with its own message.
					stream = tx.txGet(request, response, name);
				} catch (IOException e) {
					buildHttpErrorResponse(request, response, e,
							"Unable to read report definition to memory");
					return;
				}
				buildHttpResponse(request, response,
						HttpServletResponse.SC_OK, NO_HEADER,
						"application/xml", null, stream,
						DISPATCHED_TYPE);
			} else {
				// Any MIME that is neither JSON nor application/xml is answered as an Atom entry,
				// with the CSS header.
				logger.debug(" MIME (application/atom+xml): " + mime + " # "
						+ uri);
				try {
					ReportLibraryBean bean = store.get(name);
					getSecurity().hasPermission(AclPermission.PERM_READ,
							request, bean);
					setSystemLinks(bean, selfLink, request);

					EntryDocument atom = EntryDocument.Factory.newInstance();
					bean.toAtom(atom.addNewEntry(), new AtomOptions(false));
					atom.getEntry().setBase(
							RestSchemasHelper.stringToAnySimpleType(xmlBase));

					buildHttpResponse(request, response,
							HttpServletResponse.SC_OK, HEADER_ASF_CSS, mime,
							getLocale(request), atom, DISPATCHED_TYPE);
				} catch (Exception e) {
					buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
				}
			}
		}
	}

	/**
	 * Checks read permission before touching the content, then buffers the whole library into a
	 * byte array, so memory use grows with library size.
	 */
	public ByteArrayInputStream txGet(HttpServletRequest request,
			HttpServletResponse response, String name) throws IOException {
		ReportLibraryBean bean = getStore().get(name);
		getSecurity().hasPermission(AclPermission.PERM_READ, request, bean);
		InputStream rptlibrary = bean.getRptlibrary();
		return new ByteArrayInputStream(
				RestHelperServer.inputStreamToByteArray(rptlibrary));
	}

	/**
	 * Accepts three body forms, tried in order: a multipart browser upload, an application/xml
	 * library document, or, by default, an Atom entry.
	 */
	protected void dispatchPost(HttpServletRequest request,
			HttpServletResponse response) {
		String slug = getSlug(request);
		EntryDocument atom = null;
		ServletInputStream inputStream = null;

		try {
			ReportLibraryBean bean = null;
			String mimeType = "application/atom+xml";

			boolean bodyProcessed = false;

			if (ServletFileUpload
					.isMultipartContent(new ServletRequestContext(request))) {
				logger.debug("  MIME: browser file upload");
				bean = ReportLibraryBean.getDefaultInstance();
				List items = parseMultipart(request);

				InputStream is = null;

				// Form fields fill the default bean; when several file parts are present, the
				// stream of the last one wins.
				for (Iterator iter = items.iterator(); iter.hasNext();) {
					FileItem item = (FileItem) iter.next();
					logger.debug("   File item: " + item);

					if (item.isFormField()) {
						multipartProcessFormField(item, bean);
					} else {
						is = multipartProcessUploadedFile(item);
					}
				}

				// A multipart request without any file part fails here and ends in an error
				// response via the catch below.
				if (is == null) {
					throw new ReportingException(new L10nWar(
							"ReportLibraryDispatcher.multipartNotExists"));
				}

				bean.setRptlibrary(is);
				bodyProcessed = true;
				// Only the multipart path answers with the MIME derived from Accept; the other
				// paths answer with application/atom+xml.
				mimeType = RestHelperServer
						.atomHttpAcceptToContentType(request);
			} else if (request.getContentType() != null
					&& request.getContentType().startsWith(
							"application/xml")) { // application/xml
				logger.debug("  MIME: application/xml -> .rptlibrary");
				bean = ReportLibraryBean.getDefaultInstance();
				// The body is checked against the BIRT design namespace while being copied into
				// memory.
				bean
						.setRptlibrary(new ByteArrayInputStream(
								RestHelperServer
										.validatingInputStreamToByteArray(
												request.getInputStream(),
												"http://www.eclipse.org/birt/2005/design")));
				bodyProcessed = true;
			}

			if (!bodyProcessed) {
				logger.debug("  MIME: application/atom+xml");
				inputStream = request.getInputStream();
				// The non-closing wrapper keeps the parser from closing the servlet stream, which
				// is released in the finally block by finalizeDispatch.
				atom = EntryDocument.Factory
						.parse(new NonCloseableInputStream(inputStream));
				bean = new ReportLibraryBean(atom.getEntry());

				logger.debug("Library to create:\n" + atom.toString());
			}

			// A Slug header overrides whatever id the body supplied.
			if (slug != null) {
				bean.setId(slug);
			}

			securityPost(request, bean);
			// Client-supplied server links are dropped before storing, so only links generated by
			// setSystemLinks appear on the returned entry.
			bean.stripLinksByRel(new String[] { "self", "edit",
					"execute", "alternate" });

			// The bean returned by the store supplies the name used in the self link, since the
			// store may assign it.
			bean = store.create(bean);
			String name = bean.getSelfName();
			String selfLink = getRestServerUri().getReportLibrariesUrl(request)
					+ "/" + name;
			setSystemLinks(bean, selfLink, request);

			atom = EntryDocument.Factory.newInstance();
			bean.toAtom(atom.addNewEntry(), new AtomOptions(false));
			atom.getEntry().setBase(
					RestSchemasHelper.stringToAnySimpleType(selfLink));
			buildHttpResponse(request, response,
					HttpServletResponse.SC_CREATED, NO_HEADER, mimeType,
					getLocale(request), atom.toString(), DISPATCHED_TYPE);
		} catch (Exception e) {
			buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
		} finally {
			finalizeDispatch(inputStream);
		}
	}

	private void dispatchPut(RestUri uri, HttpServletRequest request,
			HttpServletResponse response) {
		EntryDocument atom = null;
		InputStream inputStream = null;

		try {
			String name = uri.getLibraryName();
			ReportLibraryBean bean;

			// An XML body replaces only the library content of the stored bean and keeps its other
			// properties; an Atom body builds a whole new bean from the entry.
			if (request.getContentType() != null
					&& request.getContentType().startsWith(
							"application/xml")) {
				logger.debug("  MIME: application/xml -> .rptlibrary");
				bean = store.get(name);
				bean
						.setRptlibrary(new ByteArrayInputStream(
								RestHelperServer
										.validatingInputStreamToByteArray(
												request.getInputStream(),
												"http://www.eclipse.org/birt/2005/design")));
			} else {
				logger.debug("  MIME: application/atom+xml");
				inputStream = request.getInputStream();
				atom = EntryDocument.Factory
						.parse(new NonCloseableInputStream(inputStream));
				bean = new ReportLibraryBean(atom.getEntry());

				logger.debug("Library to update:\n" + atom.toString());
			}

			// The stored version is fetched separately so securityPut can compare the incoming
			// bean with it.
			ReportLibraryBean previousBean = store.get(name);
			securityPut(request, bean, previousBean);
			bean.stripLinksByRel(new String[] { "self", "edit",
					"execute", "alternate" });
			bean = store.update(bean, name);

			// The self link uses the name from the URI, not the updated bean's id.
			String selfLink = getRestServerUri().getReportLibrariesUrl(request)
					+ "/" + uri.getLibraryName();
			setSystemLinks(bean, selfLink, request);

			atom = EntryDocument.Factory.newInstance();
			bean.toAtom(atom.addNewEntry(), new AtomOptions(false));
			atom.getEntry().setBase(
					RestSchemasHelper.stringToAnySimpleType(selfLink));
			buildHttpResponse(request, response, HttpServletResponse.SC_OK, NO_HEADER,
					"application/atom+xml", getLocale(request), atom.toString(),
					DISPATCHED_TYPE);
		} catch (Exception e) {
			buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
		} finally {
			finalizeDispatch(inputStream);
		}
	}

	/**
	 * Requires write permission on the existing library before deleting; exceptions, including a
	 * missing library, become an error response.
	 */
	private void dispatchDelete(RestUri uri, HttpServletRequest request,
			HttpServletResponse response) {
		String name = uri.getLibraryName();
		EntryDocument atom = null;

		try {
			ReportLibraryBean bean = store.get(name);
			getSecurity().hasPermission(AclPermission.PERM_WRITE, request, bean);
			
			bean = store.delete(name);

			// After deletion the self link and xml:base point at the collection URL, because the
			// item no longer exists.
			String selfLink = getRestServerUri().getReportLibrariesUrl(request);
			setSystemLinks(bean, selfLink, request);

			atom = EntryDocument.Factory.newInstance();
			bean.toAtom(atom.addNewEntry(), new AtomOptions(false));
			atom
					.getEntry()
					.setBase(
							RestSchemasHelper
									.stringToAnySimpleType(getRestServerUri()
											.getReportLibrariesUrl(request)
											+ "/"));
			buildHttpResponse(request, response, HttpServletResponse.SC_OK, HEADER_ASF_CSS,
					"application/atom+xml", getLocale(request), atom, DISPATCHED_TYPE);
		} catch (Exception e) {
			buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
		}
	}

	/**
	 * Every link is derived from selfLink: for ".../libraries/foo" the execute link is
	 * ".../libraries/foo/documents/" and the plain-text alternate is
	 * ".../libraries/foo?alt=text/plain".
	 */
	public void setSystemLinks(ReportLibraryBean bean, String selfLink,
			HttpServletRequest request) {
		LinkBean[] systemLinks = {
				new LinkBean("self", "application/atom+xml", selfLink),
				new LinkBean("edit", "application/atom+xml", selfLink),
				new LinkBean("edit-media",
						"application/xml", selfLink),
				new LinkBean("execute", "application/atom+xml", selfLink
						+ "/documents/"),
				new LinkBean("alternate", "text/plain",
						selfLink + "?alt=text/plain"),
				new LinkBean("alternate", "text/xml",
						selfLink + "?alt=text/xml"),
				new LinkBean("alternate",
						"application/javascript", selfLink
								+ "?alt=application/javascript"),
				new LinkBean("alternate",
						"application/xml", selfLink
								+ "?alt=application/xml") };

		// The rel list names which existing link kinds setSystemLinks treats as system links
		// alongside the array.
		bean.setSystemLinks(systemLinks, new String[] { "self",
				"edit", "edit-media", "execute", "alternate" });
		
		// Effective permissions are set after the links are rebuilt, using the requesting user
		// from the request.
		getSecurity().setEffectivePermissions(bean, request);
		
		// Bundle links keep their language but get a fresh href: selfLink "/r/lib" with lang "de"
		// gives "/r/lib/bundle?lang=de", and no extra slash is added when selfLink already ends
		// with "/".
		LinkBean[] linkByRel = bean.getLinkByRel("bundle");
		if (linkByRel != null && linkByRel.length > 0) {
			for (int i = 0; i < linkByRel.length; i++) {
				linkByRel[i]
						.setHref(selfLink
								+ (selfLink.endsWith("/") ? "" : "/")
								+ "bundle?lang="
								+ linkByRel[i].getLang());
			}
		}
	}

}
