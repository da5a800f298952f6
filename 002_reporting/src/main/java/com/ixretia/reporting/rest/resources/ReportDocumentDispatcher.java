/*
 * Handles REST requests aimed at a single report document: GET returns its metadata as Atom or
 * JSON or streams a rendering, PUT replaces its metadata, DELETE removes it, and dispatchPost,
 * which takes a definition name, creates a document and runs its execution either synchronously or
 * asynchronously. The request-handling methods do their store work by calling the tx-prefixed
 * methods on the separately injected `tx` instance rather than on `this`, so that field and the
 * stores and services must be set before any dispatch. The name "last", used as a definition or
 * document name, is resolved to a concrete name before lookups. Asynchronous creation is retried
 * with a randomized wait when the database reports a deadlock, except when a container
 * UserTransaction is already active.
 */
package com.ixretia.reporting.rest.resources;

import com.ixretia.reporting.RestErrorCodes;
import com.ixretia.reporting.localization.L10nWar;
import com.ixretia.reporting.persistency.rdbms.ReportDefinitionRdbmsStore;
import com.ixretia.reporting.persistency.rdbms.ReportDocumentRdbmsResolver;
import com.ixretia.reporting.persistency.rdbms.ServerSessionManager;
import com.ixretia.reporting.persistency.rdbms.SessionManager;
import com.ixretia.reporting.rest.RestConstants;
import com.ixretia.reporting.rest.RestHelperServer;
import com.ixretia.reporting.rest.dispatch.AbstractRestDispatcher;
import com.ixretia.reporting.rest.dispatch.RestServletResponseReportOutput;
import com.ixretia.reporting.rest.dispatch.WildcardUriRestDispatcher;
import com.ixretia.reporting.rest.schemas.RestSchemasHelper;
import com.ixretia.reporting.security.AclPermission;
import com.ixretia.reporting.tools.Profiler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.naming.InitialContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.hibernate.JDBCException;
import org.hibernate.exception.LockAcquisitionException;
import org.hibernate.exception.SQLGrammarException;
import org.json.JSONObject;
import org.ixretia.reporting.ReportShareHelper;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.execution.ExecutionService;
import org.ixretia.reporting.model.CategoryBean;
import org.ixretia.reporting.model.LinkBean;
import org.ixretia.reporting.model.ParametersBean;
import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.model.ReportDocumentBean;
import org.ixretia.reporting.model.ReportExecutionBean;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.ixretia.reporting.persistency.ReportDocumentStore;
import org.ixretia.reporting.persistency.ReportExecutionStore;
import org.ixretia.reporting.rendering.RendererInfo;
import org.ixretia.reporting.rendering.RenderingService;
import org.ixretia.reporting.rendering.ReportOutput;
import org.ixretia.reporting.rest.NonCloseableInputStream;
import org.ixretia.reporting.rest.RestUri;
import org.w3.x2005.atom.EntryDocument;

/**
 * Request dispatcher for single-document URIs. dispatch returns false for any URI it does not
 * match, and also for HTTP methods it does not handle.
 */
public class ReportDocumentDispatcher extends AbstractRestDispatcher
    implements RestConstants, WildcardUriRestDispatcher {

  private static final Log logger = LogFactory.getLog(ReportDocumentDispatcher.class);

  /**
   * Label passed to every response and error builder, and used as the message argument when POST
   * is refused.
   */
  private static final String DISPATCHED_TYPE = "Report Document";
  public static final String KIND_LABEL = "report document";

  /**
   * Render MIME types that may be picked out of a browser Accept header. Only PDF is listed, so
   * any other Accept value falls back to the default renderer.
   */
  private static final String[] PREFERRED_MIMES = new String[]{
          "application/pdf"
  };

  private ReportDocumentRdbmsResolver resolver;
  private ReportDocumentStore store;
  private ReportExecutionStore execStore;

  private ExecutionService executionService;
  private RenderingService renderingService;

  /**
   * Lifetime of a newly created document in seconds. It is added to the current time as
   * milliseconds when the expiration date is set, so 3600 means one hour after creation.
   */
  private int defaultDocumentTtl;

  private ReportDefinitionsCollectionDispatcher definitionsDispatcher;
  private Profiler profiler;

  private SessionManager sessionManager;

  private ReportDefinitionRdbmsStore definitionStore;

  private ReportDocumentsCollectionDispatcher documentsDispatcher;

  /**
   * Instance through which the request-handling methods call the tx-prefixed methods. Every
   * dispatch path dereferences it, so it must be set before any request arrives.
   */
  private ReportDocumentDispatcher tx;

  public Profiler getProfiler() {
    return profiler;
  }

  public void setProfiler(Profiler profiler) {
    this.profiler = profiler;
  }

  public void setDefinitionsDispatcher(ReportDefinitionsCollectionDispatcher definitionsDispatcher) {
    this.definitionsDispatcher = definitionsDispatcher;
  }

  public ReportDefinitionsCollectionDispatcher getDefinitionsDispatcher() {
    return definitionsDispatcher;
  }

  public void setDocumentsDispatcher(ReportDocumentsCollectionDispatcher documentsDispatcher) {
    this.documentsDispatcher = documentsDispatcher;
  }

  public RenderingService getRenderingService() {
    return renderingService;
  }

  public void setTx(ReportDocumentDispatcher tx) {
    this.tx = tx;
  }

  public int getDefaultDocumentTtl() {
    return defaultDocumentTtl;
  }

  public void setDefaultDocumentTtl(int defaultDocumentTtl) {
    this.defaultDocumentTtl = defaultDocumentTtl;
  }

  public ReportDocumentRdbmsResolver getResolver() {
    return resolver;
  }

  public void setResolver(ReportDocumentRdbmsResolver resolver) {
    this.resolver = resolver;
  }

  public void setStore(ReportDocumentStore store) {
    this.store = store;
  }

  public ReportDocumentStore getStore() {
    return store;
  }

  public ReportExecutionStore getExecStore() {
    return execStore;
  }

  public ExecutionService getExecutionService() {
    return executionService;
  }

  public void setExecutionService(ExecutionService executionService) {
    this.executionService = executionService;
  }

  public void setRenderingService(RenderingService renderingService) {
    this.renderingService = renderingService;
  }

  public void setExecStore(ReportExecutionStore execStore) {
    this.execStore = execStore;
  }

  /**
   * Matches only document URIs, and compares the HTTP method case-insensitively. GET, PUT and
   * DELETE are answered here and return true; POST always throws; any other method, such as HEAD,
   * returns false without writing a response.
   */
  public boolean dispatch(RestUri restUri, HttpServletRequest request, HttpServletResponse response) throws IOException, XmlException {
    logger.debug("Report Document...");
    if (restUri.isDocumentUri()) {
      logger.debug("  Matched!");
      if (request.getMethod().equalsIgnoreCase("GET")) {
        dispatchGet(restUri, request, response);
        return true;
      } else if (request.getMethod().equalsIgnoreCase("POST")) {
        // Creation is not accepted on a document URI; it reaches this class through dispatchPost
        // with a definition name instead.
        throw new ReportingException(new L10nWar("ReportDocumentDispatcher.1").arg(DISPATCHED_TYPE), RestErrorCodes.REST_INVALID_OPERATION);
      } else if (request.getMethod().equalsIgnoreCase("PUT")) {
        dispatchPut(restUri, request, response);
        return true;
      } else if (request.getMethod().equalsIgnoreCase("DELETE")) {
        dispatchDelete(restUri, request, response);
        return true;
      }
    }
    return false;
  }

  /**
   * Parses the Atom entry from the body, checks it against the stored version, saves it under the
   * name taken from the URI, and answers 200 with the updated entry. Any exception along the way
   * becomes an error response, and the finally block always releases the input stream and closes
   * the profiler section.
   */
  private void dispatchPut(RestUri uri, HttpServletRequest request, HttpServletResponse response) {
    EntryDocument atom = null;
    ServletInputStream inputStream = null;
    try {
      String definitionName = uri.getDefinitionName();
      String documentName = uri.getDocumentName();
      Profiler.enter(profiler, definitionName, "put document");

      inputStream = request.getInputStream();
      // The stream is wrapped so that the XML parser cannot close it; finalizeDispatch releases it
      // in the finally block.
      atom = EntryDocument.Factory.parse(new NonCloseableInputStream(inputStream));
      ReportDocumentBean bean = new ReportDocumentBean(atom.getEntry());
      // The stored version is loaded before the security check so that securityPut can compare the
      // incoming bean with what already exists.
      ReportDocumentBean previousBean = (ReportDocumentBean) store.get(definitionName, documentName, "application/atom+xml");

      securityPut(request, bean, previousBean);

      // Self and edit links supplied by the client are discarded; the server rebuilds them below
      // from the request URL.
      bean.stripLinksByRel(new String[]{
              "self",
              "edit"
      });
      // The name in the URI overrides any name in the body, so a PUT can never rename a document.
      bean.setSelfName(documentName);
      bean = store.update(definitionName, bean);

      String selfLink = getSelfLink(request);
      String documentsCollection = RestUri.stripName(selfLink);
      // The last argument is the execution status; it is null because a PUT has no execution
      // context.
      setSystemLinksAndCategoriesPostPut(request, bean, documentsCollection, documentName, null); // no execution status available

      atom = EntryDocument.Factory.newInstance();
      atom.addNewEntry();
      bean.toAtom(atom.getEntry());
      // The xml:base of the reply is the document's own URL, while the links are built from the
      // collection URL.
      atom.getEntry().setBase(RestSchemasHelper.stringToAnySimpleType(selfLink));

      buildHttpResponse(request, response, HttpServletResponse.SC_OK, NO_HEADER, "application/atom+xml", getLocale(request), atom, DISPATCHED_TYPE);
    } catch (Exception e) {
      buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
    } finally {
      // inputStream is still null here when the failure happened before the body was read.
      finalizeDispatch(inputStream);
      Profiler.leave(profiler, uri.getDefinitionName(), "put document");
    }
  }

  /**
   * Loads the document through txGetMeta, which resolves "last" names and checks read permission,
   * then checks write permission and deletes it. The deleted bean is returned as an Atom entry
   * with status 200, and failures become error responses.
   */
  private void dispatchDelete(RestUri uri, HttpServletRequest request, HttpServletResponse response) {
    logger.debug("dispatchDelete()");
    String name = uri.getDocumentName();
    EntryDocument atom = null;
    try {
      Profiler.enter(profiler, uri.getDefinitionName(), "delete document");
      String selfLink = getSelfLink(request, false);
      String xmlBase = RestUri.stripName(selfLink);
      ReportDocumentBean bean = tx.txGetMeta(uri, request, name, xmlBase);
      // Write permission is checked on top of the read check already made inside txGetMeta, so
      // deletion needs both.
      getSecurity().hasPermission(AclPermission.PERM_WRITE, request, bean);
      // The names "last" stand for what txGetMeta resolved, which is what is deleted.
      bean = getStore().delete(resolveLastDefinition(uri.getDefinitionName()), bean.getSelfName());
      // Links are rebuilt from the name as requested, so a request for "last" yields links that
      // still contain "last".
      setSystemLinksAndCategoriesGet(request, bean, xmlBase, name);
      atom = EntryDocument.Factory.newInstance();
      bean.toAtom(atom.addNewEntry());
      atom.getEntry().setBase(RestSchemasHelper.stringToAnySimpleType(xmlBase));
      buildHttpResponse(request, response, HttpServletResponse.SC_OK, NO_HEADER, "application/atom+xml", getLocale(request), atom, DISPATCHED_TYPE);
      logger.info("dispatchDelete() response built");
    } catch (Exception e) {
      buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
    } finally {
      Profiler.leave(profiler, uri.getDefinitionName(), "delete document");
    }
  }

  private void dispatchGet(RestUri restUri, HttpServletRequest request, HttpServletResponse response) {
    try {
      // Choosing a format goes in this order: the "alt" parameter, then "rendering.alt", then the
      // Accept header. An explicit parameter always wins over the header.
      String typeParameter = request.getParameter("alt");
      if (typeParameter == null) {
        typeParameter = request.getParameter("rendering.alt");
      }
      if (typeParameter == null) {
        typeParameter = request.getHeader("accept");
        if ("".equals(typeParameter)) {
          typeParameter = null;
        }
        // An Accept header counts as an explicit type only when isJsonMime accepts it and it is
        // not Atom. A typical browser value such as "text/html,application/xhtml+xml" is therefore
        // discarded here and handled by the Accept fallback further down.
        if (!isJsonMime(typeParameter) || "application/atom+xml".equals(typeParameter)) {
          typeParameter = null;
        }
      }
      if (typeParameter != null) {
        logger.debug("  Type parameter: " + typeParameter);
        // These six types are all served as metadata; any other value is treated as the MIME type
        // of a rendering.
        if (typeParameter.equals("application/atom+xml") || isJsonMime(typeParameter) ||
            typeParameter.equals("text/plain") || typeParameter.equals("application/xhtml+xml") ||
            typeParameter.equals("text/xml") || typeParameter.equals("application/xml")) {

          dispatchGetMetadata(restUri, typeParameter, request, response);
        } else {
          HashMap renderingParams = new HashMap();
          renderingParams.put("alt", typeParameter);
          parseRenderingParams(request, renderingParams);
          // A render request whose URI lacks a trailing slash gets a 303 to the slash form
          // carrying the rendering parameters. Rendering itself only happens on URIs that end with
          // "/".
          if (!request.getRequestURI().endsWith("/")) {
            redirect(restUri, request, response, renderingParams);
          } else {
            dispatchGetRender(restUri, request, response, renderingParams, restUri.getDefinitionName(), restUri.getDocumentName(), typeParameter, getLocale(request));
          }
        }
      } else {
        // No explicit type was given. An Accept header that contains Atom anywhere selects the
        // metadata view; otherwise the request is rendered.
        String acceptHeader = request.getHeader("accept");
        logger.debug("  Accept header: " + acceptHeader);
        if (acceptHeader != null && acceptHeader.indexOf("application/atom+xml") != -1) {
          dispatchGetMetadata(restUri, "application/atom+xml", request, response);
        } else {
          HashMap renderingParams = new HashMap();

          if (acceptHeader == null) {
            // Without an Accept header the rendering alt defaults to text/html, but the MIME type
            // passed to dispatchGetRender stays null, so the default renderer is used.
            renderingParams.put("alt", "text/html");
          } else {
            renderingParams.put("alt", acceptHeader);
          }
          logger.debug("Accept header based MIME Type: " + (renderingParams.get("alt")));
          parseRenderingParams(request, renderingParams);
          // Trace: for Accept "text/html,application/pdf", alt becomes the whole header string
          // while the render MIME type is "application/pdf"; for "text/html" alone it is null.
          String mimeType = getPreferredMimeType(acceptHeader);
          if (!request.getRequestURI().endsWith("/")) {
            redirect(restUri, request, response, renderingParams);
          } else {
            dispatchGetRender(restUri, request, response, renderingParams, restUri.getDefinitionName(), restUri.getDocumentName(), mimeType, getLocale(request));
          }
        }
      }

    } catch (Exception e) {
      // Failures from the metadata path and the render path both arrive here, because neither of
      // those methods catches exceptions.
      logger.debug("GET dispatch:", e);
      buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
    }
  }

  /**
   * Substring search over the Accept header, taking the first entry of PREFERRED_MIMES that is
   * found. Quality values are ignored, and a null or empty header yields null.
   */
  private String getPreferredMimeType(String acceptHeader) {
    if (acceptHeader == null || acceptHeader.length() == 0) {
      return null;
    }
    for (int i = 0; i < PREFERRED_MIMES.length; i++) {
      if (acceptHeader.indexOf(PREFERRED_MIMES[i]) != -1) {
        return PREFERRED_MIMES[i];
      }
    }
    return null;
  }

  /**
   * Sends a 303 to the same resource with a trailing slash. The rendering parameters are appended
   * with the "rendering." prefix, so parseRenderingParams reads them back on the redirected
   * request.
   */
  private void redirect(RestUri restUri, HttpServletRequest request, HttpServletResponse response, Map renderingParameters) {
    // When the alt came only from the Accept header or the text/html default, it is left out of
    // the URL so the redirected request negotiates again.
    if (request.getParameter("alt") == null && request.getParameter("rendering.alt") == null) {
      renderingParameters.remove("alt");
    }
    String redirectUrl = restUri.toString() + "/";
    if (renderingParameters != null && renderingParameters.size() > 0) {
      ParametersBean bean = new ParametersBean();
      bean.setPrefix("rendering.");
      bean.setParameters(renderingParameters);
      redirectUrl = redirectUrl + '?' + bean.toUrlParametersString();
    }
    logger.debug("RENDER DISPATCH (missing /): redirecting to " + redirectUrl);
    response.setHeader("location", redirectUrl);
    buildHttpResponse(request, response, HttpServletResponse.SC_SEE_OTHER, NO_HEADER, null, null, null);
  }

  /**
   * Copies every request parameter named "rendering.x" into the map under the key "x", overwriting
   * existing entries. Trace: with "?alt=application/pdf&rendering.alt=text/csv", the map's alt
   * ends up as text/csv, while dispatchGet still passes application/pdf as the render type.
   */
  private void parseRenderingParams(HttpServletRequest request, HashMap renderingParams) {
    logger.debug("parseRenderingParams()");
    Enumeration parameterNames = request.getParameterNames();
    if (parameterNames != null) {
      while (parameterNames.hasMoreElements()) {
        String name = (String) parameterNames.nextElement();
        logger.debug(" # " + name);
        if (name != null && name.startsWith("rendering.")) {
          // The name is known to start with the prefix, so the first match of the pattern is at
          // position 0 and only that leading prefix is removed.
          String noPrefixName = name.replaceFirst("rendering.", "");
          renderingParams.put(noPrefixName, request.getParameter(name));
        }
      }
    }
    if (renderingParams != null) {
      logger.debug("Rendering parameters: ");
      Set set = renderingParams.keySet();
      for (Iterator iter = set.iterator(); iter.hasNext(); ) {
        String element = (String) iter.next();
        logger.debug("  " + element + " # " + renderingParams.get(element));
      }
    } else {
      logger.debug("Rendering parameters are NULL");
    }
  }

  /**
   * Builds the metadata reply as JSON or Atom. The xml:base is the service base URI when relative
   * URLs are required, and the documents collection URL otherwise. Exceptions are not caught here;
   * they propagate to dispatchGet.
   */
  private void dispatchGetMetadata(RestUri restUri, String altParam, HttpServletRequest request, HttpServletResponse response) {
    try {
      Profiler.enter(profiler, restUri.getDefinitionName(), "dispatch get document meta");
      String name = restUri.getDocumentName();
      // For the Atom branch the content type is derived from the request's Accept header, not from
      // altParam.
      String mime = RestHelperServer.atomHttpAcceptToContentType(request);
      boolean relativeUrls = areRelativeUrlsRequired(request);
      String selfLink = getSelfLink(request, relativeUrls);
      String documentsCollection = RestUri.stripName(selfLink);
      String xmlBase;
      if (relativeUrls) {
        xmlBase = restUri.getBaseUri();
      } else {
        xmlBase = documentsCollection;
      }

      // The system links are built from the collection link even when relative URLs were
      // requested; only the base differs between the two modes.
      ReportDocumentBean bean = tx.txGetMeta(restUri, request, name, documentsCollection);
      if (isJsonMime(altParam)) {
        logger.debug("   ...text/javascript");
        bean.setXmlBase(xmlBase);
        JSONObject json = bean.toJson();
        buildHttpResponse(request, response, HttpServletResponse.SC_OK, NO_HEADER,
                altParam, getLocale(request), json, DISPATCHED_TYPE);
      } else {
        logger.debug("   ...application/atom+xml");
        EntryDocument atom = EntryDocument.Factory.newInstance();
        bean.toAtom(atom.addNewEntry());
        atom.getEntry().setBase(RestSchemasHelper.stringToAnySimpleType(xmlBase));
        buildHttpResponse(request, response, HttpServletResponse.SC_OK,
                HEADER_ASF_CSS, atom, mime,
                getLocale(request));
      }
    } finally {
      Profiler.leave(profiler, restUri.getDefinitionName(), "dispatch get document meta");
    }
  }

  /**
   * Creates a document for the given definition and runs it. An Atom body, or a request with no
   * content type, starts out asynchronous; any other body uses the default bean and is always
   * synchronous. The synchronous path answers 303 to the new document's render URL, and the
   * asynchronous path answers 201 with the new Atom entry.
   */
  protected void dispatchPost(String definitionName, HttpServletRequest request, HttpServletResponse response) {
    logger.debug("dispatchPost() " + definitionName);

    boolean asynchronous = true;
    EntryDocument atom = null;
    ServletInputStream inputStream = null;
    try {
      Profiler.enter(profiler, definitionName, "execution dispatch");
      ReportDocumentBean bean;
      // check body == atom+xml
      if (request.getContentType() == null || request.getContentType().startsWith("application/atom+xml")) {
        logger.debug("  MIME: application/atom+xml");
        // atom body
        inputStream = request.getInputStream();
        atom = EntryDocument.Factory.parse(new NonCloseableInputStream(inputStream));
        bean = new ReportDocumentBean(atom.getEntry());
        logger.debug("To create:\n" + atom.toString());
        // Besides self and edit, the execute and alternate links are also dropped, since the
        // server produces them for the new document.
        bean.stripLinksByRel(new String[]{
                "self",
                "edit",
                "execute",
                "alternate"
        });
      } else {
        logger.debug("  MIME: " + request.getContentType());
        // by default, asynchronous if atom
        asynchronous = false; // async only on atom body
        bean = ReportDocumentBean.getDefaultInstance();
      }
      Locale locale = getLocale(request);

      String mime = null;
      // The rendering parameters decide the mode. When there are none, mime stays null and the
      // mode chosen from the body stands.
      HashMap renderingParameters = bean.getRenderingParametersAsMap();
      if (renderingParameters != null && renderingParameters.size() > 0) {
        mime = (String) renderingParameters.get("alt");
        if (mime == null) {
          mime = request.getHeader("accept");
          if (mime == null) {
            // With no alt and no Accept header, Atom is assumed and recorded as alt, which keeps
            // the request asynchronous.
            mime = "application/atom+xml";
            renderingParameters.put("alt", mime);
          }
        }
        if (mime.indexOf("application/atom+xml") == -1) {
          asynchronous = false;
        }
      }

      if (!asynchronous) {

        try {
          Profiler.enter(profiler, definitionName, "execution dispatch (synchronous part)");
          logger.debug("SYNC EXEC: rendering report document to: " + mime + "#" + (renderingParameters != null ? renderingParameters.get("alt") : "no rendering parameters"));

          // The document and execution records are created through tx; the report itself runs in
          // finishPostSyncExecute, after this call returns.
          SyncExecutionCtx ctx = tx.txPostSyncExecute(definitionName, request, response, bean, locale);

          finishPostSyncExecute(ctx.getDefinitionName(),
                  ctx.getRequest(),
                  ctx.getResponse(),
                  ctx.getBean(),
                  ctx.getLocale(),
                  ctx.getRenderingParameters(),
                  ctx.getExecutionParametersAsMap(),
                  ctx.getName()
          );

          // The location header was already set by finishPostSyncExecute; the context object
          // carries the definition, document name, execution parameters, caller identity and
          // execution service along with the 303.
          buildHttpResponse(request,
                  response,
                  HttpServletResponse.SC_SEE_OTHER,
                  NO_HEADER,
                  null,
                  null,
                  locale,
                  new ExecutionCleanerCtx(definitionName,
                          ctx.getName(),
                          ctx.getExecutionParametersAsMap(),
                          getSecurity().getIdentity(),
                          getExecutionService()
                  )
          );

        } finally {
          Profiler.leave(profiler, definitionName, "execution dispatch (synchronous part)");
        }

      } else {

        try {
          Profiler.enter(profiler, definitionName, "execution dispatch (asynchronous part 1)");
          logger.debug("ASYNC EXEC");

          // Wraps the tx call so that runDeadlockSafe can repeat it as a whole; the captured
          // locals are effectively final.
          DeadlockSafeBlock<String> block = new DeadlockSafeBlock<String>() {
            public String doWork() {
              return tx.txPostAsyncExecute(definitionName, request, bean, locale);
            }
          };

          // With an active container transaction the block runs exactly once with no deadlock
          // retry. The session manager is dereferenced only on the other branch, where it must
          // therefore be set.
          String name = existsUserTransaction() ? block.doWork() : runDeadlockSafe("txPostAsyncExecute", block , sessionManager.getDatabaseType());

          dispatchPostAtom(definitionName, request, response, name);
        } finally {
          Profiler.leave(profiler, definitionName, "execution dispatch (asynchronous part 1)");
        }
      }

    } catch (Exception e) {
      buildHttpErrorResponse(request, response, e, DISPATCHED_TYPE);
    } finally {
      // Called on both paths; inputStream is null when the body was not Atom.
      finalizeDispatch(inputStream);
      Profiler.leave(profiler, definitionName, "execution dispatch");
    }
  }

  /**
   * Looks up the container UserTransaction through JNDI. Returns true only when it is found and
   * its status is not STATUS_NO_TRANSACTION; any lookup or status failure counts as false.
   */
  private static boolean existsUserTransaction() {
    final String USER_TRANSACTION_JNDI_NAME = "java:comp/UserTransaction";
    try {
      UserTransaction tx = (UserTransaction) new InitialContext().lookup(USER_TRANSACTION_JNDI_NAME);
      return tx != null && tx.getStatus() != Status.STATUS_NO_TRANSACTION;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * The session manager is read only for its database type, which runDeadlockSafe uses to
   * recognise deadlocks.
   */
  public void setSessionManager(ServerSessionManager sessionManager) {
    this.sessionManager = sessionManager;
  }

  /**
   * Unit of work that runDeadlockSafe may call several times, so each call must be repeatable.
   */
  private static interface DeadlockSafeBlock<T>{
    T doWork();
  }

  /**
   * Calls the block until it returns, retrying only on deadlocks. A deadlock is a
   * LockAcquisitionException, or, only when the database type is "mssql", a SQLGrammarException
   * with error code 8525. Any other exception propagates at once.
   */
  private<T> T runDeadlockSafe(String name, DeadlockSafeBlock<T> block, String databaseType) {

    final int DEADLOCK_RETRY_COUNT = 10;
    final long DEADLOCK_MIN_WAIT_TIME = 4000; // 4 seconds
    final long DEADLOCK_MAX_WAIT_TIME = 10000; // 10 seconds
    Random randomGenerator = new Random();
    final int MSSQL_CODE = 8525;
    final String MSSQL_DB_TYPE = "mssql";
    int deadlockCount = 0;
    while (true) {
      try {
        return block.doWork();
      } catch (JDBCException e) {
        // a deadlock shows up as one of two exception types depending on the database type
        boolean deadlock =
                e instanceof LockAcquisitionException ||
                        (e instanceof SQLGrammarException && ((SQLGrammarException) e).getErrorCode() == MSSQL_CODE && MSSQL_DB_TYPE.equals(databaseType));
        if (!deadlock) throw e;
        deadlockCount++;
        if (logger.isWarnEnabled()) {
          logger.warn("DEADLOCK DETECTED (" + name + ") ON OPERATION: " + e.getSQL());
        }
        // The count is incremented before this test, so deadlocks 1 to 10 are retried and the
        // eleventh is rethrown: at most 11 calls in total.
        if (deadlockCount > DEADLOCK_RETRY_COUNT) {
          if (logger.isDebugEnabled()) {
            logger.debug("DEADLOCK (" + name + ") has reached the maximum retry count. Action is going to fail.");
          }
          throw e;
        }
        try {
          long waitTime;
          synchronized (randomGenerator) {
            // nextInt(6000) returns 0 to 5999, so each wait lasts between 4000 and 9999 ms.
            waitTime = DEADLOCK_MIN_WAIT_TIME + randomGenerator.nextInt((int) (DEADLOCK_MAX_WAIT_TIME - DEADLOCK_MIN_WAIT_TIME));
          }
          // If interrupted, the flag is restored and the loop retries at once. Every later sleep
          // then throws immediately, so the remaining retries happen without a wait.
          Thread.sleep(waitTime);
        } catch (InterruptedException interruptedException) {
          // propagate interruption
          Thread.currentThread().interrupt();
        }
        if (logger.isDebugEnabled()) {
          logger.debug("RETRY DEADLOCKED OPERATION (" + name + ") - #" + deadlockCount);
        }
      }
    }
  }

  /**
   * Renders a document, or redirects when the document name is "last". A null MIME type becomes
   * the default renderer's type. In the direct case a RestServletResponseReportOutput, which is
   * given tx, is handed to buildHttpResponse as the body with status 200.
   */
  private void dispatchGetRender(RestUri restUri, HttpServletRequest request, HttpServletResponse response, HashMap renderingParameters, String definitionName, String documentName, String mime, Locale locale) {
    try {
      Profiler.enter(profiler, definitionName, "dispatch render");
      if (mime == null) {
        mime = renderingService.getDefaultRenderer().getMIMEType();
      }

      // special code detecting GET by last+filter
      CategoryFilter categoryFilter = parsePagingAndCategoryFilterParameters(request).getCategoryFilter();
      logger.debug("Detecting last+filter scenario... " + documentName + " # " + categoryFilter);

      String resolvedDefinitionName = resolveLastDefinition(definitionName);

      if ("last".equals(documentName)) {
        logger.debug("  Render by REDIRECT...");

        // The filter may be null; it is passed through unchanged to the documents collection
        // lookup.
        String resolvedDocumentName = tx.txResolveLastDocument(resolvedDefinitionName, documentName, mime, request, categoryFilter);

        String redirectUrl = restUri.toString();
        String lastUrl = "/documents/last";
        String actualUrl = "/documents/" + resolvedDocumentName;
        // Trace: ".../reports/sales/documents/last" becomes ".../reports/sales/documents/doc42". A
        // "last" definition segment is left as it was requested, unless the fallback below
        // rebuilds the URL from the resolved names.
        redirectUrl = redirectUrl.replaceAll(lastUrl, actualUrl);
        if (redirectUrl.indexOf(lastUrl) != -1) {
          redirectUrl = restUri.getBaseUri() + "/reports/" + resolvedDefinitionName + "/documents/" + resolvedDocumentName;
        }
        logger.debug("Redirecting RESOURCE request to the LAST resolved URL: " + redirectUrl);
        RestUri redirectRestUri = new RestUri(redirectUrl, request.getContextPath());
        redirect(redirectRestUri, request, response, renderingParameters);

      } else {
        logger.debug("  Render DIRECTLY...");

        RestServletResponseReportOutput renderingJob =
                new RestServletResponseReportOutput(renderingService, request, response, mime, resolvedDefinitionName,
                        documentName, renderingParameters, getRestServerUri().getBaseUrl(request), locale, tx);

        buildHttpResponse(request, response, HttpServletResponse.SC_OK, NO_HEADER, mime, locale, renderingJob, DISPATCHED_TYPE);

      }
    } finally {
      Profiler.leave(profiler, definitionName, "dispatch render");
    }
  }

  /**
   * Answers 201 with the entry serialized as a string. Here the locale comes straight from
   * request.getLocale() rather than getLocale(request).
   */
  private void dispatchPostAtom(String definitionName, HttpServletRequest request, HttpServletResponse response, String name) {
    EntryDocument atom = tx.txPostAsyncResponse(definitionName, request, name);
    buildHttpResponse(request, response, HttpServletResponse.SC_CREATED, NO_HEADER, "application/atom+xml", request.getLocale(), atom.toString(), DISPATCHED_TYPE);
  }

  /**
   * Reloads the document and execution records just created under the given name, and builds links
   * that include the execution status. The xml:base is the value returned by the link builder,
   * that is the collection link followed by "/name/".
   */
  protected EntryDocument txPostAsyncResponse(String definitionName, HttpServletRequest request, String name) {
    ReportDocumentBean bean = (ReportDocumentBean) getStore().get(definitionName, name, null);
    ReportExecutionBean execBean = getExecStore().get(definitionName, name);
    String selfLink = getSelfLink(request, false);
    selfLink = setSystemLinksAndCategoriesPostPut(request, bean, selfLink, name, execBean.getExecutionStatus());
    EntryDocument atom = EntryDocument.Factory.newInstance();
    bean.toAtom(atom.addNewEntry());
    atom.getEntry().setBase(RestSchemasHelper.stringToAnySimpleType(selfLink));
    return atom;
  }

  /**
   * Variant used for GET and DELETE, where no execution status is passed.
   */
  public String setSystemLinksAndCategoriesGet(HttpServletRequest request, ReportDocumentBean bean, String documentLink, String name) {
    return setSystemLinksAndCategoriesPostPut(request, bean, documentLink, name, null);
  }

  /**
   * Sets the bean's effective permissions, then replaces its system links with ones derived from
   * the collection URL. Trace: collection ".../reports/sales/documents" with name "doc42" gives
   * self ".../reports/sales/documents/doc42/", definition ".../reports/sales" and execution
   * ".../reports/sales/executions/doc42/". Returns the self link.
   */
  public String setSystemLinksAndCategoriesPostPut(HttpServletRequest request, ReportDocumentBean bean, String documentsCollectionLink, String name, CategoryBean executionStatus) {
    logger.debug("  Set system links for : " + (bean.getTitle() != null ? bean.getTitle().getText() : "null"));
    logger.debug("    Documents collection: " + documentsCollectionLink);
    logger.debug("    Name                : " + name);
    logger.debug("    Execution status    : " + executionStatus);
    getSecurity().setEffectivePermissions(bean, request); //PERMISSIONS
    String documentsCollectionUrl = RestUri.normalizeUri(documentsCollectionLink);
    String selfLink = documentsCollectionUrl + '/' + name + '/';
    String definitionLink = documentsCollectionUrl.replaceFirst("/documents", "");
    String executionLink = selfLink.replaceFirst("/documents/", "/executions/");

    logger.debug("    Documents : " + documentsCollectionLink);
    logger.debug("    Document  : " + selfLink);
    logger.debug("    Definition: " + definitionLink);
    logger.debug("    Execution : " + executionLink);


    logger.debug("      Updated exec: " + bean.isExecutionFinished());
    String parametersToBePropagated = getParametersToBePropagated(request);
    String question;
    String ampersand;
    // The propagated parameters are appended with "?" to links that have no query of their own,
    // and with "&" after an alt parameter. An empty string adds nothing; the length call requires
    // a non-null value.
    if (parametersToBePropagated.length() > 0) {
      question = '?' + parametersToBePropagated;
      ampersand = '&' + parametersToBePropagated;
    } else {
      ampersand = "";
      question = "";
    }
    ArrayList systemLinks = new ArrayList();
    systemLinks.add(new LinkBean("self", "application/atom+xml", selfLink + question));
    systemLinks.add(new LinkBean("edit", "application/atom+xml", selfLink + question));
    systemLinks.add(new LinkBean("alternate", "text/plain", selfLink + "?alt=text/plain" + ampersand));
    systemLinks.add(new LinkBean("alternate", "text/javascript", selfLink + "?alt=application/javascript" + ampersand));
    systemLinks.add(new LinkBean("urn:com:ixretia:reporting:kind:definition", "application/atom+xml", definitionLink));
    systemLinks.add(new LinkBean("urn:com:ixretia:reporting:kind:execution", "application/atom+xml", executionLink));
    systemLinks.add(new LinkBean("urn:com:ixretia:reporting:kind:datarows:collection", "application/atom+xml", selfLink + "content?alt=application/atom+xml" + ampersand));
    systemLinks.add(new LinkBean("urn:com:ixretia:reporting:kind:datarows:collection", "application/javascript", selfLink + "content?alt=application/javascript" + ampersand));
    systemLinks.add(new LinkBean("urn:com:ixretia:reporting:kind:datarows:collection", "text/csv", selfLink + "content?alt=text/csv" + ampersand));
    systemLinks.add(new LinkBean("alternate", "text/csv", selfLink + "content?alt=text/csv" + ampersand));

    // if exec finished, add other mimes if supported renderers exists
    if (bean.isExecutionFinished()) {
      RendererInfo[] availableRepresentations = renderingService.getSupportedRenderers();
      for (int i = 0; i < availableRepresentations.length; i++) {
        systemLinks.add(new LinkBean("alternate", availableRepresentations[i].getMIMEType(), selfLink + "?alt=" + availableRepresentations[i].getMIMEType()));
      }
    }

    bean.setSystemLinks((LinkBean[]) systemLinks.toArray(new LinkBean[systemLinks.size()]), new String[]{
            "self",
            "edit",
            "alternate",
            "urn:com:ixretia:reporting:kind:definition",
            "urn:com:ixretia:reporting:kind:execution"
    });
    return selfLink;
  }

  /**
   * Resolves a "last" definition name, loads the document by name or as the latest one, checks
   * read permission and attaches system links. A "last" document without a filter is fetched with
   * store.getLast and keeps "last" in its links; with a filter the latest matching name is
   * resolved first and used both for the load and the links.
   */
  protected ReportDocumentBean txGetMeta(RestUri restUri, HttpServletRequest request, String documentName, String documentsCollection) {
    String definitionName = restUri.getDefinitionName();
    definitionName = resolveLastDefinition(definitionName);
    ReportDocumentBean bean;
    if ("last".equals(documentName)) {
      // special code detecting GET by last+filter
      CategoryFilter categoryFilter = parsePagingAndCategoryFilterParameters(request).getCategoryFilter();
      if (categoryFilter == null) {
        logger.debug("txGetMeta() LAST requires no filter");
        bean = (ReportDocumentBean) getStore().getLast(definitionName, "application/atom+xml");
      } else {
        logger.debug("txGetMeta() LAST requires filter!");
        documentName = documentsDispatcher.txGetLast(definitionName, parsePagingAndCategoryFilterParameters(request).getCategoryFilter()).getSelfName();
        logger.debug("txGetMeta() the last DOCUMENT is: " + documentName);
        bean = (ReportDocumentBean) getStore().get(definitionName, documentName, null);
      }
    } else {
      bean = (ReportDocumentBean) getStore().get(definitionName, documentName, null);
    }
    // The permission check comes after the load, so it runs against the stored document.
    getSecurity().hasPermission(AclPermission.PERM_READ, request, bean);
    setSystemLinksAndCategoriesGet(request, bean, documentsCollection, documentName);
    return bean;
  }

  /**
   * Replaces the definition name "last" with the id of the latest definition, found with no
   * filter. Any other name, including null, is returned unchanged.
   */
  private String resolveLastDefinition(String definitionName) {
    if ("last".equals(definitionName)) {

      definitionName = getDefinitionsDispatcher().txGetLast(null).getId();

      logger.debug("The last definition is: " + definitionName);
    }
    return definitionName;
  }

  /**
   * Resolves "last" names and checks read permission from the stored ACL entries and owner. The
   * check is all it does; it renders nothing and returns nothing.
   */
  public void txRender(String definitionName, String documentName, String mimeType, Map renderingParameters, ReportOutput output, String baseUri, Locale locale, HttpServletRequest request, RestServletResponseReportOutput job) {

    definitionName = resolveLastDefinition(definitionName);

    CategoryFilter categoryFilter = null;
    if ("last".equals(documentName)) {
      // special code detecting GET by last+filter
      categoryFilter = parsePagingAndCategoryFilterParameters(request).getCategoryFilter();
      documentName = txResolveLastDocument(definitionName, documentName, mimeType, request, categoryFilter);
    }

    // The ACL and owner are looked up by name, without loading the document bean.
    Set acl = getSecurity().getAclRdbmsHelper().getDocumentAclEntries(definitionName, documentName);
    String owner = getSecurity().getAclRdbmsHelper().getDocumentOwner(definitionName, documentName);
    getSecurity().hasPermission(AclPermission.PERM_READ, request, acl, owner);

  }

  /**
   * Only the name "last" is replaced, by the self name of the latest document matching the filter;
   * a null filter is passed on as is. Any other name comes back unchanged.
   */
  public String txResolveLastDocument(String definitionName, String documentName, String mimeType, HttpServletRequest request, CategoryFilter categoryFilter) {
    if ("last".equals(documentName)) {
      logger.debug("txRender() LAST requires filter!");

      documentName = documentsDispatcher.txGetLast(definitionName, categoryFilter).getSelfName();
      logger.debug("The last DOCUMENT is: " + documentName);

    }
    return documentName;
  }

  /**
   * Creates the document and its execution record, starts the execution asynchronously and returns
   * the stored document name. The order matters: the id and self name are fixed before the
   * security check, the execution ACL is moved off the document before it is saved, and the
   * execution record needs the saved name.
   */
  protected String txPostAsyncExecute(String definitionName, HttpServletRequest request, ReportDocumentBean bean, Locale locale) {
    ReportDefinitionBean definitionBean = definitionStore.get(definitionName);
    boolean isShare =  ReportShareHelper.isShare(definitionBean);
    // move execution parameters to bean's id
    bean.setRenderingParameters(null);

    HashMap executionParametersAsMap = bean.getExecutionParametersAsMap();
    String executionId = null;

    // Trace: execution parameters containing id "q3" set the document id to "q3"; an empty or
    // missing id keeps the bean's own id.
    if (executionParametersAsMap != null && executionParametersAsMap.size() > 0 && (executionId = (String) executionParametersAsMap.get("id")) != null && executionId.length() > 0) {
      bean.setId(executionId);
    }
    bean.setSelfName(bean.getId());

    // check exec permissions
    securityPost(request, bean, isShare);

    Date expirationDate = new Date();
    // The 1000L multiplier keeps the product in long arithmetic: a TTL of 3,000,000 seconds gives
    // 3e9 ms, which would overflow an int.
    expirationDate.setTime(expirationDate.getTime() + (getDefaultDocumentTtl() * 1000L));
    bean.setExpirationDate(expirationDate);

    // detach the execution ACL from the document
    Set executionAcl = bean.getExecutionAcl();
    // The document is saved with an empty execution ACL; the original set goes to the execution
    // record below, but only when it is non-empty.
    bean.setExecutionAcl(new HashSet());

    // set alternate requested SLUG to document name
    String slug = getSlug(request);
    if (slug != null) {
      // The slug is applied after the self name was set, so it changes the id but not the self
      // name assigned above.
      bean.setId(slug);
    }

    bean = (ReportDocumentBean) getStore().create(definitionName, bean);
    String name = bean.getSelfName();

    // create execution ROW
    ReportExecutionBean execBean = ReportExecutionBean.getInstance(bean);
    if (executionAcl != null && executionAcl.size() > 0) {
      execBean.setAcl(executionAcl);
    }
    securityPost(request, execBean);
    getExecStore().create(definitionName, execBean, name);

    // execute async
    getExecutionService().asyncExecuteAndClean(definitionName, name, bean.getReportParametersAsMap(), bean.getExecutionParametersAsMap(), locale, getSecurity().getIdentity());

    return name;
  }

  /**
   * Performs the same preparation and record creation as txPostAsyncExecute, but does not run the
   * report. The rendering parameters are removed from the bean yet kept in the returned context
   * for the redirect.
   */
  protected SyncExecutionCtx txPostSyncExecute(String definitionName, HttpServletRequest request, HttpServletResponse response, ReportDocumentBean bean, Locale locale) {
    ReportDefinitionBean definitionBean = definitionStore.get(definitionName);
    boolean isShare =  ReportShareHelper.isShare(definitionBean);
    // move execution parameters to bean's id
    ParametersBean renderingParameters = bean.getRenderingParameters();
    bean.setRenderingParameters(null);

    // The execution parameters are captured here and carried in the context, and
    // finishPostSyncExecute runs the report with this map.
    HashMap executionParametersAsMap = bean.getExecutionParametersAsMap();
    String executionId = null;

    if (executionParametersAsMap != null && executionParametersAsMap.size() > 0 &&
            (executionId = (String) executionParametersAsMap.get("id")) != null && executionId.length() > 0) {
      bean.setId(executionId);
    }
    bean.setSelfName(bean.getId());

    // check exec permissions
    securityPost(request, bean, isShare);

    // detach the execution ACL from the document
    Set executionAcl = bean.getExecutionAcl();
    bean.setExecutionAcl(new HashSet());

    // set alternate requested SLUG to document name
    String slug = getSlug(request);
    if (slug != null) {
      bean.setId(slug);
    }

    Date expirationDate = new Date();
    expirationDate.setTime(expirationDate.getTime() + (getDefaultDocumentTtl() * 1000L));
    bean.setExpirationDate(expirationDate);

    bean = (ReportDocumentBean) getStore().create(definitionName, bean);
    String name = bean.getSelfName();

    // create execution ROW
    ReportExecutionBean execBean = ReportExecutionBean.getInstance(bean);
    if (executionAcl != null && executionAcl.size() > 0) {
      execBean.setAcl(executionAcl);
    }
    securityPost(request, execBean);
    getExecStore().create(definitionName, execBean, name);

    // produce ctx
    return new SyncExecutionCtx(
            definitionName,
            request,
            response,
            bean,
            locale,
            renderingParameters,
            executionParametersAsMap,
            name
    );
  }

  /**
   * Runs the report in the calling thread, then sets the location header to the request URL
   * followed by "/name/", plus the rendering parameters as a query. Trace: a POST to
   * ".../documents" creating "doc42" points to ".../documents/doc42/?...". The 303 status itself
   * is set by the caller.
   */
  private void finishPostSyncExecute(String definitionName, HttpServletRequest request, HttpServletResponse response, ReportDocumentBean bean, Locale locale, ParametersBean renderingParameters, HashMap executionParametersAsMap, String name) {

    // execute sync, redirect response to URL with renderingParameters
    getExecutionService().execute(definitionName, name, bean.getReportParametersAsMap(), executionParametersAsMap, locale);

    StringBuffer redirectUrl = new StringBuffer(RestUri.normalizeUri(request.getRequestURL().toString()));
    redirectUrl.append('/');
    redirectUrl.append(name);
    redirectUrl.append('/');
    // Any non-null parameter bean adds "?", even when its parameter string turns out empty.
    if (renderingParameters != null) {
      redirectUrl.append('?');
      redirectUrl.append(renderingParameters.toUrlParametersString());
    }

    logger.debug("SYNC DISPATCH: redirecting to " + redirectUrl);
    response.setHeader("location", redirectUrl.toString());
  }

  public ReportDefinitionRdbmsStore getDefinitionStore() {
    return definitionStore;
  }

  /**
   * Both POST execution paths load the definition from this store to decide whether it is shared,
   * so it must be set before dispatchPost is used.
   */
  public void setDefinitionStore(ReportDefinitionRdbmsStore definitionStore) {
    this.definitionStore = definitionStore;
  }
}
