/*
 * Serves a single report definition over REST. `dispatch` routes GET, PUT and DELETE on a
 * definition URI to private handlers and refuses POST there; the protected `dispatchPost` creates
 * a new definition. Each handler follows the same path: read the body (a multipart upload, raw
 * design XML or an Atom entry) into a `ReportDefinitionBean`, check permissions, call the store,
 * rebuild server-owned links with `setSystemLinks`, and write an Atom, JSON, HTML or XML response.
 * The store, execution service, collection dispatcher and `tx` instance are injected through
 * setters, and all of them must be set before `init` and before any request is dispatched.
 */
package com.ixretia.reporting.rest.resources;

import com.ixretia.reporting.RestErrorCodes;
import com.ixretia.reporting.localization.L10nWar;
import com.ixretia.reporting.persistency.rdbms.ReportDefinitionStoreExt;
import com.ixretia.reporting.rest.RestConstants;
import com.ixretia.reporting.rest.RestHelperServer;
import com.ixretia.reporting.rest.dispatch.AbstractRestDispatcher;
import com.ixretia.reporting.rest.dispatch.RestConsoles;
import com.ixretia.reporting.rest.dispatch.WildcardUriRestDispatcher;
import com.ixretia.reporting.rest.schemas.RestSchemasHelper;
import com.ixretia.reporting.security.AclPermission;
import com.ixretia.reporting.tools.Dog;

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
import org.eclipse.birt.report.engine.api.IParameterDefn;
import org.json.JSONObject;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.RptdesignParameterBean;
import org.ixretia.reporting.execution.ExecutionService;
import org.ixretia.reporting.model.LinkBean;
import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.model.ReportDocumentsCollectionBean;
import org.ixretia.reporting.model.RptdesignParametersBean;
import org.ixretia.reporting.model.atom.AtomOptions;
import org.ixretia.reporting.rest.NonCloseableInputStream;
import org.ixretia.reporting.rest.RestUri;
import org.w3.x1999.xhtml.HtmlDocument;
import org.w3.x2005.atom.EntryDocument;

/**
 * Answers only URIs for which `isDefinitionUri` is true; every other URI makes `dispatch` return
 * false without writing a response.
 */
public class ReportDefinitionDispatcher extends AbstractRestDispatcher implements RestConstants, WildcardUriRestDispatcher {

    private static final Log logger = LogFactory.getLog(ReportDefinitionDispatcher.class);

    /**
     * Label passed to `buildHttpResponse` on each successful reply and to the error replies of
     * POST, PUT and DELETE.
     */
    private static final String DISPATCHED_TYPE = "Report Definition";

    public static final String KIND_LABEL = "report definition";

    private ExecutionService executionService;

    private ReportDefinitionStoreExt store;

    /**
     * Collection dispatcher. GET uses it to resolve the name "last", and `init` hands it the `tx`
     * instance.
     */
    private ReportDefinitionsCollectionDispatcher definitionsDispatcher;

    /**
     * A `ReportDefinitionDispatcher` through which GET reads the raw design (`txGet`) and the
     * execution service. It stays null until `setTx` runs, so GET of XML or Atom fails with
     * NullPointerException if it is not injected.
     */
    private ReportDefinitionDispatcher tx;

    public ReportDefinitionStoreExt getStore() {
        return this.store;
    }

    public ExecutionService getExecutionService() {
        return this.executionService;
    }

    public void setStore(ReportDefinitionStoreExt store) {
        this.store = store;
    }

    public void setExecutionService(ExecutionService executionService) {
        this.executionService = executionService;
    }

    public void setDefinitionsDispatcher(ReportDefinitionsCollectionDispatcher definitionsDispatcher) {
        this.definitionsDispatcher = definitionsDispatcher;
    }

    public void setTx(ReportDefinitionDispatcher tx) {
        this.tx = tx;
    }

    /**
     * Must run after `setDefinitionsDispatcher` and `setTx`, because it passes `tx` rather than
     * `this` to the collection dispatcher. Running it earlier dereferences a null field.
     */
    public void init() {
        this.definitionsDispatcher.setDefinitionDispatcher(this.tx);
    }

    /**
     * HTTP method names are compared case-insensitively. POST on a definition URI throws a
     * `ReportingException` carrying `REST_INVALID_OPERATION`. Any other method, such as HEAD,
     * falls through and returns false just like a non-definition URI.
     */
    public boolean dispatch(RestUri uri, HttpServletRequest request, HttpServletResponse response) throws IOException, XmlException {
        logger.debug("Report Definition dispatch: " + uri);
        if (uri.isDefinitionUri()) {
            logger.debug("  Matched!");
            if (request.getMethod().equalsIgnoreCase("GET")) {
                dispatchGet(uri, request, response);
                return true;
            } else if (request.getMethod().equalsIgnoreCase("POST")) {
                //NOT ALLOWED
                throw new ReportingException(new L10nWar("ReportDefinitionDispatcher.1"), RestErrorCodes.REST_INVALID_OPERATION);
            } else if (request.getMethod().equalsIgnoreCase("PUT")) {
                dispatchPut(uri, request, response);
                return true;
            } else if (request.getMethod().equalsIgnoreCase("DELETE")) {
                dispatchDelete(uri, request, response);
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the bean by name and asks the security layer for read permission before the design is
     * touched. It then copies the whole design stream into a byte array, so the caller gets an
     * in-memory stream.
     */
    public ByteArrayInputStream txGet(HttpServletRequest request, HttpServletResponse response, String name) throws IOException {
        ReportDefinitionBean bean = getStore().get(name);
        getSecurity().hasPermission(AclPermission.PERM_READ, request, bean);
        InputStream rptdesign = bean.getRptdesign();
        return new ByteArrayInputStream(RestHelperServer.inputStreamToByteArray(rptdesign));
    }


    /**
     * Picks the representation from the Accept-derived MIME type, in this order: console HTML,
     * JSON, raw design XML, and otherwise an Atom entry. The Atom entry is also used when the MIME
     * type is null.
     */
    private void dispatchGet(RestUri uri, HttpServletRequest request, HttpServletResponse response) {
        String name = uri.getDefinitionName();
        logger.debug("  Name: " + name);
        logger.debug("  URI : " + uri);
        // The reserved name "last" is replaced by the id of the definition that `txGetLast`
        // returns for the category filter parsed from this request's paging parameters.
        if ("last".equals(name)) {
            name = definitionsDispatcher.txGetLast(parsePagingAndCategoryFilterParameters(request).getCategoryFilter()).getId();
            logger.debug("The last is: " + name);
        }
        String mime = RestHelperServer.atomHttpAcceptToContentType(request);
        logger.debug("  MIME: " + mime);
        boolean relativeUrls = areRelativeUrlsRequired(request);
        String selfLink = getSelfLink(request, relativeUrls);
        String xmlBase;
        // With relative URLs the base is the request URI's base. Otherwise it is the absolute
        // collection URL plus "/", e.g. ".../definitions/", so that entry links resolve inside the
        // collection.
        if (relativeUrls) {
            xmlBase = uri.getBaseUri();
        } else {
            xmlBase = getRestServerUri().getReportDefinitionsUrl(request) + "/";
        }
        if (mime != null) {
            // The console page posts to this definition's "documents/" URI. This branch returns
            // before the definition is read from the store.
            if (mime.startsWith("application/x-console")) {
                String urlToPost = uri + "/documents/";
                HtmlDocument htmlDocument = RestConsoles.buildExecutionConsole(urlToPost);
                buildHttpResponse(request, response, HttpServletResponse.SC_OK, HEADER_DOCTYPE, "text/html", getLocale(request), htmlDocument.toString(), DISPATCHED_TYPE);
                return;
            } else if (mime != null && isJsonMime(mime)) {
                logger.debug("  MIME: " + mime);
                // The JSON form gets the same read check, links and base as the Atom form but
                // carries no parameter definitions.
                ReportDefinitionBean bean = this.store.get(name);
                this.getSecurity().hasPermission(AclPermission.PERM_READ, request, bean);
                setSystemLinks(bean, selfLink, request);
                bean.setXmlBase(xmlBase);
                JSONObject json = bean.toJson();
                buildHttpResponse(request, response, HttpServletResponse.SC_OK, NO_HEADER, mime, getLocale(request), json, DISPATCHED_TYPE);
                return;
            }
        }
        // Raw design XML goes through `tx.txGet`. Only an `IOException` is caught here, and it is
        // reported with its own message instead of the dispatched type.
        if (mime != null && "application/xml".equals(mime)) {
            logger.debug("  MIME: application/xml");
            ByteArrayInputStream stream;
            try {
                stream = tx.txGet(request, response, name);
            } catch (IOException e) {
                buildHttpErrorResponse(request, response, e, "Unable to read report definition to memory");
                return;
            }
            buildHttpResponse(request, response, HttpServletResponse.SC_OK, NO_HEADER, "application/xml", null, stream, DISPATCHED_TYPE);
        } else {
            // Atom fallback, which is also used when the Accept header yields no MIME type.
            logger.debug("  MIME: application/atom+xml: " + uri);
            ReportDefinitionBean bean = this.store.get(name);
            if (uri.isDefinitionUri()) {
                // Report parameters come from the execution service by definition name. A null or
                // empty array leaves the bean without a parameters object.
                IParameterDefn[] parameterDefinitions = tx.getExecutionService().getParameterDefinitions(name);
                logger.debug("  It is definition URI -> parameters: " + (parameterDefinitions == null ? "null" : "" + parameterDefinitions.length) + " # " + parameterDefinitions);
                if (parameterDefinitions != null && parameterDefinitions.length > 0) {
                    RptdesignParametersBean rptdesignParameters = new RptdesignParametersBean();
                    bean.setRptdesignParameters(rptdesignParameters);
                    for (int i = 0; i < parameterDefinitions.length; i++) {
                        logger.debug("  " + parameterDefinitions[i].getDisplayName() + " # " + parameterDefinitions[i].getHelpText() + " # " + parameterDefinitions[i].getName() + " # " + parameterDefinitions[i].getParameterType() + " # " + parameterDefinitions[i].getPromptText() + " # " + parameterDefinitions[i].getTypeName());
                        RptdesignParameterBean rptdesignParameter = new RptdesignParameterBean();
                        rptdesignParameter.setDisplayName(parameterDefinitions[i].getDisplayName());
                        rptdesignParameter.setHelpText(parameterDefinitions[i].getHelpText());
                        rptdesignParameter.setName(parameterDefinitions[i].getName());
                        // The numeric parameter type becomes a string by concatenation, e.g. 0
                        // becomes "0".
                        rptdesignParameter.setParameterType("" + parameterDefinitions[i].getParameterType());
                        rptdesignParameter.setPromptText(parameterDefinitions[i].getPromptText());
                        rptdesignParameter.setTypeName(parameterDefinitions[i].getTypeName());
                        rptdesignParameters.addParameter(rptdesignParameter);
                    }
                }
            }
            // Read permission is checked only after the parameter definitions have been loaded,
            // and before links are set or anything is written.
            this.getSecurity().hasPermission(AclPermission.PERM_READ, request, bean);
            setSystemLinks(bean, selfLink, request);
            EntryDocument atom = EntryDocument.Factory.newInstance();
            bean.toAtom(atom.addNewEntry(), new AtomOptions(false));
            // The entry's xml:base is the `xmlBase` chosen above, relative or absolute.
            atom.getEntry().setBase(RestSchemasHelper.stringToAnySimpleType(xmlBase));
            buildHttpResponse(request, response, HttpServletResponse.SC_OK, HEADER_ASF_CSS, mime, getLocale(request), atom, DISPATCHED_TYPE);
        }
    }


    /**
     * Builds a new definition from one of three bodies. The response type comes from the Accept
     * header only for multipart uploads and is application/atom+xml otherwise. Every failure,
     * including a missing uploaded file, becomes an error response.
     */
    protected void dispatchPost(HttpServletRequest request, HttpServletResponse response) {


        String slug = this.getSlug(request);
        EntryDocument atom = null;
        ServletInputStream inputStream = null;
        try {
            ReportDefinitionBean bean = null;
            String mimeType = "application/atom+xml";
            boolean bodyProcessed = false;
            String altParam = request.getParameter("alt");
            if (ServletFileUpload.isMultipartContent(new ServletRequestContext(request))) {
                logger.debug("  MIME: browser file upload");
                bean = ReportDefinitionBean.getDefaultInstance();
                List/* FileItem */ items = parseMultipart(request);
                InputStream is = null;
                // Form fields fill the default bean. Each file item replaces `is`, so when several
                // files are uploaded the last one becomes the design.
                for (Iterator iter = items.iterator(); iter.hasNext();) {
                    FileItem item = (FileItem) iter.next();
                    logger.debug("   File item: " + item);
                    if (item.isFormField()) {
                        multipartProcessFormField(item, bean);
                    } else {
                        is = multipartProcessUploadedFile(item);
                    }
                }
                if (is == null) {
                    throw new ReportingException(new L10nWar("ReportDefinitionDispatcher.multipartNotExists"));
                } else {
                    bean.setRptdesign(is);
                    mimeType = RestHelperServer.atomHttpAcceptToContentType(request);
                    bodyProcessed = true;
                }
            } else if (altParam == null && request.getContentType() != null && request.getContentType().startsWith("application/xml")) {
                logger.debug("  MIME: application/xml -> .rptdesign");
                bean = ReportDefinitionBean.getDefaultInstance();
                bean.setRptdesign(new ByteArrayInputStream(RestHelperServer.validatingInputStreamToByteArray(request.getInputStream(), "http://www.eclipse.org/birt/2005/design")));
                bodyProcessed = true;
            }
            if (!bodyProcessed) {
                logger.debug("  MIME: application/atom+xml");
                // Only this Atom branch keeps the servlet stream in `inputStream`, so
                // `finalizeDispatch` receives null after a multipart or raw XML body.
                inputStream = request.getInputStream();
                atom = EntryDocument.Factory.parse(new NonCloseableInputStream(inputStream));
                bean = new ReportDefinitionBean(atom.getEntry());
            }
            // A Slug header, when present, overrides whatever id the body supplied.
            if (slug != null) {
                bean.setId(slug);
            }
            this.securityPost(request, bean);
            // Client-supplied links with server-owned rels are dropped before storing, so
            // `setSystemLinks` below is the only source of them.
            bean.stripLinksByRel(new String[] {"self", "edit", "execute", "alternate"});
            //create documents to hang the acls on
            ReportDocumentsCollectionBean documentsCollectionBean = new ReportDocumentsCollectionBean();
            // A fresh documents collection bean receives the default ACL, and that ACL is stored
            // with the new definition so its future documents have permissions to inherit.
            this.getSecurity().getAclManager().applyDefaultAcl(documentsCollectionBean);
            bean = this.store.create(bean, documentsCollectionBean.getAcl());
            // The self link is built from the name the store assigned, which may differ from the
            // slug or the body's id.
            String name = bean.getSelfName();
            String selfLink = getRestServerUri().getReportDefinitionsUrl(request) + "/" + name;
            setSystemLinks(bean, selfLink, request);
            atom = EntryDocument.Factory.newInstance();
            bean.toAtom(atom.addNewEntry(), new AtomOptions(false));
            atom.getEntry().setBase(RestSchemasHelper.stringToAnySimpleType(selfLink));
            // 201 Created with the stored entry. Its base is the new definition's own URL rather
            // than the collection URL.
            buildHttpResponse(request, response, HttpServletResponse.SC_CREATED, NO_HEADER, mimeType, getLocale(request), atom, DISPATCHED_TYPE);
        } catch (Exception e) {
            buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
            return;
        } finally {
            finalizeDispatch(inputStream);
        }
    }


    private void dispatchPut(RestUri uri, HttpServletRequest request, HttpServletResponse response) {
        EntryDocument atom = null;
        InputStream inputStream = null;
        try {
            String name = uri.getDefinitionName();
            ReportDefinitionBean bean;
            // Raw XML replaces only the design of the stored definition and keeps its other
            // fields. An Atom entry replaces its other fields; without a design it keeps the stored one.
            if (request.getContentType() != null && request.getContentType().startsWith("application/xml")) {
                logger.debug("  MIME: application/xml -> .rptdesign");
                bean = this.store.get(name);
                bean.setRptdesign(new ByteArrayInputStream(RestHelperServer.validatingInputStreamToByteArray(request.getInputStream(), "http://www.eclipse.org/birt/2005/design")));
            } else {
                logger.debug("  MIME: application/atom+xml");
                inputStream = request.getInputStream();
                atom = EntryDocument.Factory.parse(new NonCloseableInputStream(inputStream));
                bean = new ReportDefinitionBean(atom.getEntry());
            }
            // Server-owned links are stripped in both branches. In the raw XML branch they came
            // from the stored bean itself.
            bean.stripLinksByRel(new String[] {"self", "edit", "execute", "alternate"});
            // The stored version is fetched separately, so `securityPut` can compare the incoming
            // bean with it before `update` replaces it under the URI's name.
            ReportDefinitionBean previousBean = this.store.get(name);
            this.securityPut(request, bean, previousBean);
            bean = this.store.update(bean, name);
            String selfLink = getRestServerUri().getReportDefinitionsUrl(request) + "/" + uri.getDefinitionName();
            setSystemLinks(bean, selfLink, request);

            atom = EntryDocument.Factory.newInstance();
            bean.toAtom(atom.addNewEntry(), new AtomOptions(false));
            atom.getEntry().setBase(RestSchemasHelper.stringToAnySimpleType(selfLink));
            // The reply is always the Atom text with 200, whatever the Accept header asked for.
            buildHttpResponse(request, response, HttpServletResponse.SC_OK, NO_HEADER, "application/atom+xml", getLocale(request), atom.toString(), DISPATCHED_TYPE);
        } catch (Exception e) {
            buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
            return;
        } finally {
            finalizeDispatch(inputStream);
        }
    }


    /**
     * Needs write permission on the stored bean. The store returns the removed bean, which is
     * echoed back as an Atom entry.
     */
    private void dispatchDelete(RestUri uri, HttpServletRequest request, HttpServletResponse response) {
        String name = uri.getDefinitionName();
        EntryDocument atom = null;
        try {
            ReportDefinitionBean bean = this.store.get(name);
            this.getSecurity().hasPermission(AclPermission.PERM_WRITE, request, bean);
            bean = this.store.delete(name);
            // Links of the deleted entry point at the collection URL, because the definition's own
            // URL no longer resolves.
            String selfLink = getRestServerUri().getReportDefinitionsUrl(request);
            setSystemLinks(bean, selfLink, request);
            atom = EntryDocument.Factory.newInstance();
            bean.toAtom(atom.addNewEntry(), new AtomOptions(false));

            String baseString = getRestServerUri().getReportDefinitionsUrl(request) + "/";
            atom.getEntry().setBase(RestSchemasHelper.stringToAnySimpleType(baseString));
            buildHttpResponse(request, response, HttpServletResponse.SC_OK, HEADER_ASF_CSS, "application/atom+xml", getLocale(request), atom, DISPATCHED_TYPE);
        } catch (Exception e) {
            buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
        }
    }


    /**
     * Rebuilds every server-owned link from `selfLink` and then sets effective permissions for the
     * request. Example: a `selfLink` of ".../definitions/sales" gives an execute link of
     * ".../definitions/sales/documents/", and ".../definitions/" gives
     * ".../definitions/documents/".
     */
    public void setSystemLinks(ReportDefinitionBean bean, String selfLink, HttpServletRequest request) {
        LinkBean[] systemLinks = new LinkBean[] {
            new LinkBean("self", "application/atom+xml", selfLink),
            new LinkBean("edit", "application/atom+xml", selfLink),
            new LinkBean("edit-media", "application/xml", selfLink),
            new LinkBean("execute", "application/atom+xml", selfLink + ((selfLink.endsWith("/")) ? "" : "/") + "documents/"), //slash must be ended!!
            //alternate links:
            new LinkBean("alternate", "text/plain", selfLink + "?alt=text/plain"),
            new LinkBean("alternate", "text/xml", selfLink + "?alt=text/xml"),
            new LinkBean("alternate", "application/javascript", selfLink + "?alt=text/javascript"),
            new LinkBean("alternate", "application/xml", selfLink + "?alt=application/xml")};
        // The rel names are passed together with the new links, covering every rel built above.
        bean.setSystemLinks(systemLinks, new String[] {
            "self", "edit", "edit-media", "execute", "alternate"});
        Dog dog = new Dog();
        this.getSecurity().setEffectivePermissions(bean, request);
        dog.debark("set rdoc effective perms");
        //handle bundles
        LinkBean[] linkByRel = bean.getLinkByRel("bundle");
        // Each bundle link is rewritten to a URL under this definition that carries its language,
        // e.g. ".../sales/bundle?lang=de".
        if (linkByRel != null && linkByRel.length > 0) {
            for (int i = 0; i < linkByRel.length; i++) {
                linkByRel[i].setHref(selfLink + ((selfLink.endsWith("/")) ? "" : "/") + "bundle?lang=" + linkByRel[i].getLang());
            }
        }
    }
}
