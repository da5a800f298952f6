/*
 * Turns REST handler results into HTTP responses and turns failures into XML error documents, and
 * also holds the request-side helpers that REST dispatchers share. buildHttpResponse picks a
 * writing path by the runtime type of the body. Any exception there goes to
 * buildHttpErrorResponse, which resets the response, maps the error QName to a status through the
 * static table and may answer a 401 with a redirect to the secure path. Paging and category
 * parameters are parsed into a PagingAndFilteringCtx, which setPagingFields and setPagingLinks
 * later copy onto Atom collection beans. Configuration, security, the REST server URI and the
 * servlet temp directory are injected through setters and shared by all methods, so each setter
 * must run before the methods that read its field.
 */
package com.ixretia.reporting.rest.dispatch;

import com.ixretia.reporting.RestErrorCodes;
import com.ixretia.reporting.localization.L10nWar;
import com.ixretia.reporting.persistency.rdbms.DocumentNameEncoder;
import com.ixretia.reporting.rest.RestConfiguration;
import com.ixretia.reporting.rest.RestConstants;
import com.ixretia.reporting.rest.RestHelperServer;
import com.ixretia.reporting.rest.RestServerUri;
import com.ixretia.reporting.rest.filter.CategoryAndParameterFilterParser;
import com.ixretia.reporting.security.AclPermission;
import com.ixretia.reporting.security.RestSecurity;
import com.ixretia.reporting.tools.Dog;
import com.ixretia.x2007.x01.reporting.ExceptionDocument;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.io.Util;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.hp.ixretia.localization.L10n;
import org.json.JSONObject;
import org.springframework.web.context.ServletContextAware;
import org.ixretia.reporting.ReportingErrorCodes;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.execution.ExecutionService;
import org.ixretia.reporting.model.LinkBean;
import org.ixretia.reporting.model.ReportDataRowsCollectionBean;
import org.ixretia.reporting.model.atom.AtomCollectionBean;
import org.ixretia.reporting.model.atom.AtomDocumentBean;
import org.ixretia.reporting.model.atom.AtomResourceBean;
import org.ixretia.reporting.model.type.TextBean;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.ixretia.reporting.rest.RestUri;
import org.ixretia.util.ExceptionHelper;

/**
 * Dispatcher specific methods
 */
public abstract class AbstractRestDispatcher implements RestConstants, ServletContextAware {
    // -----------------------------------------------------------------------------------------------------------------
    // STATIC FIELDS
    //

    private static final Log logger = LogFactory.getLog(AbstractRestDispatcher.class);

    /**
     * Standard servlet context attribute under which the container stores the context's temporary
     * directory as a File. setServletContext reads it, and parseMultipart uses the result as the
     * upload repository.
     */
    public static final String TEMP_DIR_ATTRIBUTE = "javax.servlet.context.tempdir";

    // -----------------------------------------------------------------------------------------------------------------
    // INSTANCE FIELDS
    //

    protected File tempDirectory;
    /**
     * Injected through setSecurity and returned unchecked by getSecurity. securityPut and
     * securityPost dereference it, so it must be set before either of them is called.
     */
    private RestSecurity security;


    // -----------------------------------------------------------------------------------------------------------------
    // STATIC FIELDS
    //

    public static final int NO_HEADER = 0;
    /**
     * Header type codes are powers of two, yet writeHeader compares them one exact value at a
     * time. A sum such as HEADER_ASF_CSS + HEADER_XML (5) therefore matches no case and writes
     * nothing.
     */
    public static final int HEADER_ASF_CSS = 1;

    /**
     * Selects the XML declaration followed by a stylesheet processing instruction pointing at
     * app.css.
     */
    public static final int HEADER_APP_CSS = 2;
    /**
     * Selects the XML declaration alone, with no stylesheet instruction.
     */
    public static final int HEADER_XML = 4;
    /**
     * Selects only the XHTML 1.0 Strict doctype, with no XML declaration before it.
     */
    public static final int HEADER_DOCTYPE = 8;

    /**
     * Filled once in the static block from MIME_JSON_FORMATS, so isJsonMime is a single set lookup
     * on the exact mime string.
     */
    private static HashSet jsonMimes = new HashSet();

    /**
     * Maps an error QName to a boxed HTTP status. A ReportingException code absent from it leaves
     * the error response at 500. The codes mapped to 401 also make the error builder try a
     * redirect to the secure path.
     */
    private static HashMap qnameToHttpStatusCode;

    /**
     * All parameters that are used in most collection (e.g. documents, executions) URLs.
     */
    private static HashSet propagatedParameters;

    /**
     * Map mime types to file extensions
     */
    private static HashMap mimeTypeToFileExtension;

    /**
     * Map specific mime types to content dispositions.
     */
    private static HashMap mimeTypeToDisposition;

    static {
        // Copies the constant array into the set, so a lookup costs one hash probe instead of a
        // scan of the array.
        for (int i = 0; i < MIME_JSON_FORMATS.length; i++) {
            jsonMimes.add(MIME_JSON_FORMATS[i]);
        }

        // Only these five names survive into links built by getParametersToBePropagated. Paging
        // parameters such as start-index and max-results are not among them, so they are never
        // copied into those links.
        propagatedParameters = new HashSet();
        propagatedParameters.add("category");
        propagatedParameters.add("dataset");
        propagatedParameters.add("lang");
        propagatedParameters.add("query");
        propagatedParameters.add("relative-urls");

        // Several codes share a status. The not-found conditions, including an unfinished
        // execution, become 404, conflicts become 409, and the general and execution failures
        // become 500.
        qnameToHttpStatusCode = new HashMap();
        qnameToHttpStatusCode.put(RestErrorCodes.CONCURRENT_MODIFICATION, new Integer(HttpServletResponse.SC_CONFLICT));
        qnameToHttpStatusCode.put(RestErrorCodes.DOCUMENT_NOT_FOUND, new Integer(HttpServletResponse.SC_NOT_FOUND));
        qnameToHttpStatusCode.put(RestErrorCodes.COLLECTION_NOT_FOUND, new Integer(HttpServletResponse.SC_NOT_FOUND));
        qnameToHttpStatusCode.put(RestErrorCodes.EXECUTE_ERROR, new Integer(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
        qnameToHttpStatusCode.put(RestErrorCodes.HTTP_ERROR_GENERAL, new Integer(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
        // Both unauthorized entries map to 401, the one status for which the error builder first
        // tries a redirect instead of writing an error body.
        qnameToHttpStatusCode.put(RestErrorCodes.HTTP_ERROR_UNAUTHORIZED, new Integer(HttpServletResponse.SC_UNAUTHORIZED));
        qnameToHttpStatusCode.put(RestErrorCodes.INTERNAL_SERVER_ERROR, new Integer(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
        qnameToHttpStatusCode.put(RestErrorCodes.MALFORMED_XML_ERROR, new Integer(HttpServletResponse.SC_BAD_REQUEST));
        qnameToHttpStatusCode.put(RestErrorCodes.REPORT_ERROR, new Integer(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
        qnameToHttpStatusCode.put(RestErrorCodes.REPORTING_ERROR, new Integer(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
        qnameToHttpStatusCode.put(RestErrorCodes.REST_INVALID_CONTENT_TYPE, new Integer(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE));
        qnameToHttpStatusCode.put(RestErrorCodes.REST_INVALID_OPERATION, new Integer(HttpServletResponse.SC_METHOD_NOT_ALLOWED));
        qnameToHttpStatusCode.put(RestErrorCodes.SECURITY_USER_STORE_ERROR, new Integer(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
        qnameToHttpStatusCode.put(RestErrorCodes.SECURITY_VIOLATION, new Integer(HttpServletResponse.SC_UNAUTHORIZED));
        qnameToHttpStatusCode.put(RestErrorCodes.REST_INVALID_PATH, new Integer(HttpServletResponse.SC_BAD_REQUEST));
        qnameToHttpStatusCode.put(RestErrorCodes.DOCUMENT_ALREADY_EXISTS, new Integer(HttpServletResponse.SC_CONFLICT));
        qnameToHttpStatusCode.put(RestErrorCodes.NOT_IMPLEMENTED, new Integer(HttpServletResponse.SC_NOT_IMPLEMENTED));
        qnameToHttpStatusCode.put(RestErrorCodes.FORBIDDEN_OPERATION, new Integer(HttpServletResponse.SC_FORBIDDEN));
        qnameToHttpStatusCode.put(RestErrorCodes.FORBIDDEN_SET_OWNERSHIP, new Integer(HttpServletResponse.SC_FORBIDDEN));
        qnameToHttpStatusCode.put(RestErrorCodes.FORBIDDEN_SET_ACL, new Integer(HttpServletResponse.SC_FORBIDDEN));
        qnameToHttpStatusCode.put(RestErrorCodes.LANG_NOT_SPECIFIED, new Integer(HttpServletResponse.SC_BAD_REQUEST));
        qnameToHttpStatusCode.put(RestErrorCodes.EXEC_NOT_FINISHED, new Integer(HttpServletResponse.SC_NOT_FOUND));
        qnameToHttpStatusCode.put(RestErrorCodes.EMPTY_CONTENT, new Integer(HttpServletResponse.SC_BAD_REQUEST));

        // Keys must match exactly. "application/pdf" gives ".pdf", while "application/pdf;
        // charset=x" or an unlisted type makes mimeTypeToFileExtensionMap return "".
        mimeTypeToFileExtension = new HashMap();
        mimeTypeToFileExtension.put("text/csv", ".csv");
        mimeTypeToFileExtension.put("text/html", ".html");
        mimeTypeToFileExtension.put("application/msword", ".doc");
        mimeTypeToFileExtension.put("application/pdf", ".pdf");
        mimeTypeToFileExtension.put("application/vnd.ms-excel", ".xls");
        mimeTypeToFileExtension.put("application/postscript", ".ps");
        mimeTypeToFileExtension.put("application/vnd.ms-powerpoint", ".ppt");

        // Only HTML and PDF have an entry, and both are mapped to the inline disposition.
        mimeTypeToDisposition = new HashMap();
        mimeTypeToDisposition.put("text/html", "inline");
        mimeTypeToDisposition.put("application/pdf", "inline");
    }

    // -----------------------------------------------------------------------------------------------------------------
    // INSTANCE FIELDS
    //

    private ServletContext servletContext;

    /**
     * Spring calls this because the class is ServletContextAware. The temp directory attribute
     * must be present, because the debug line dereferences it. The context itself is stored only
     * after that line succeeds.
     */
    public void setServletContext(ServletContext servletContext) {
		this.tempDirectory = (File) servletContext.getAttribute(TEMP_DIR_ATTRIBUTE);
        logger.debug("Temp directory set to: " + tempDirectory.getAbsolutePath());
        this.servletContext = servletContext;
    }


    // -----------------------------------------------------------------------------------------------------------------
    // HTTP UTILS
    //

    /**
     * @see AbstractRestDispatcher.ExecutionCleanerCtx
     */
    public void buildHttpResponse(HttpServletRequest request,
                                  HttpServletResponse response,
                                  int status,
                                  int headerType,
                                  Object body,
                                  String type,
                                  Locale locale,
                                  ExecutionCleanerCtx executionCleanerCtx) {

        // Asks RestHelperServer.atomHttpAcceptToContentType for this request's content type and
        // forwards to the full overload. This overload takes body before locale, while the
        // mime-type overloads take locale before body.
        buildHttpResponse(request,
                response,
                status,
                headerType,
                RestHelperServer.atomHttpAcceptToContentType(request),
                locale,
                body,
                type,
                executionCleanerCtx);
    }

    /**
     * @see AbstractRestDispatcher.ExecutionCleanerCtx
     */
    public void buildHttpResponse(HttpServletRequest request,
                                  HttpServletResponse response,
                                  int status,
                                  int headerType,
                                  Object body,
                                  String type,
                                  Locale locale) {

        // Same as the overload above, with no execution to clean up afterwards.
        buildHttpResponse(request, response, status, headerType, body, type, locale, null);
    }

    /**
     * @see AbstractRestDispatcher.ExecutionCleanerCtx
     */
    public void buildHttpResponse(HttpServletRequest request,
                                  HttpServletResponse response,
                                  int status,
                                  int headerType,
                                  String mimeType,
                                  Locale locale,
                                  Object body,
                                  String type) {

        // Takes an explicit mime type and cleans up no execution. A null mime type leaves the
        // content type unset.
        buildHttpResponse(request, response, status, headerType, mimeType, locale, body, type, null);
    }

    /**
     * Standard way how to write out XMLObject as an HTTP response.
     *
     * @see AbstractRestDispatcher.ExecutionCleanerCtx
     */
    public void buildHttpResponse(HttpServletRequest request,
                                  HttpServletResponse response,
                                  int status,
                                  int headerType,
                                  String mimeType,
                                  Locale locale,
                                  Object body,
                                  String type,
                                  ExecutionCleanerCtx executionCleanerCtx) {

        logger.debug("Building HTTP response: " + mimeType);
        // Status, content type and locale are all set before any byte is written. Once the body
        // starts streaming and the response commits, these headers can no longer change.
        response.setStatus(status);

        if (mimeType != null) {
            response.setContentType(mimeType);
        }

        if (locale != null) {
            response.setLocale(locale);
        }

        PrintWriter out = null;
        ServletOutputStream outputStream = null;
        try {
            // write response
            if (body != null) {
                // A rendering job writes to the response on its own through render(). Neither out
                // nor outputStream is opened on this path, so the finally block closes nothing for
                // it, though the execution clean-up still runs.
                if (body instanceof RestServletResponseReportOutput) {
                    RestServletResponseReportOutput renderingJob = (RestServletResponseReportOutput)body;
                    renderingJob.render();
                } else if (body instanceof InputStream){
                	outputStream = response.getOutputStream();
                	// The stream is copied in 4096-byte chunks. Ownership passes here, because the
                	// finally block closes the body stream whether or not the copy succeeded.
                	long copied = Util.copyStream((InputStream)body,outputStream, 4096);
                	logger.debug("  Copy stream: "+copied);
                } else {
                	logger.debug("Getting writer, buffer size: "+response.getBufferSize());
                	// Every other body type is written as text through a buffered UTF-8 writer
                	// over the raw output stream. Buffered text reaches the client only when out
                	// is flushed or closed in the finally block.
                	outputStream = response.getOutputStream();
                	out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8")));
                    if (body != null) {
                        if (body instanceof XmlObject) {
                            logger.debug("XmlObject...");

                            Dog logdog = new Dog();
                            logger.debug(request.getMethod()+" response:\n "+body.toString());
                            logdog.bark("show response", true);

                            // The XML is saved straight to outputStream, not through out, while
                            // the writer still holds nothing. Pretty printing with a four-space
                            // indent is used only for text/xml and text/plain. Every other mime
                            // type, such as application/atom+xml, gets compact output.
                            XmlOptions options = new XmlOptions();
                            options.setUseDefaultNamespace();
                            options.setCharacterEncoding("UTF-8");
                            if ("text/xml".equals(mimeType) || "text/plain".equals(mimeType)) {
                                options.setSavePrettyPrintIndent(4);
                                options.setSavePrettyPrint();
                            }
                            ((XmlObject) body).save(outputStream, options);
                        } else if (body instanceof JSONObject) {
                            // For callback "jsonpCb" the output is jsonpCb({...}). A value such as
                            // "a(b)" fails the pattern, so the plain JSON object is written with
                            // no wrapper and no error.
                            boolean callback = false;
                            String callbackName = request.getParameter("callback");
                            // only plain JavaScript names are accepted as JSONP callback
                            if (callbackName != null && callbackName.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) {
                                callback = true;
                                out.write(callbackName + "(");
                            }
                            // Text mime types such as text/plain get the object indented by two
                            // spaces per level. Other types, for example application/json, get the
                            // compact form written straight into the writer.
                            if (mimeType != null && mimeType.startsWith("text/")) {
                                out.write(((JSONObject) body).toString(2));
                            } else {
                                ((JSONObject) body).write(out);
                            }
                            if (callback) {
                                out.write(")");
                            }
                        } else if (body instanceof ReportDataRowsCollectionBean && "text/csv".equalsIgnoreCase(mimeType)) {
                            logger.debug("Writing CSV to HTTP servlet response...");
                            // The file name comes from the bean id, e.g. id "sales" gives
                            // "sales.csv". It is set before a long CSV commits the response.
                            response.setHeader("content-disposition", "attachment; filename=" + ((ReportDataRowsCollectionBean) body).getId() + ".csv");
                            ((ReportDataRowsCollectionBean) body).toCsv(out);
                        } else if (body instanceof byte[]) {
                            // The bytes are decoded as UTF-8 and then re-encoded by the UTF-8
                            // writer, so valid UTF-8 bytes reach the client unchanged.
                            out.print(new String((byte[]) body, "UTF-8"));
                        } else {
                            // Any other object is written as its string form; a String body, for
                            // example, is sent as is.
                            out.print(body);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while writing is turned into an error response, which resets the
            // response if it is not yet committed. It takes a writer of its own, so text still
            // pending in out does not come before it.
            buildHttpErrorResponse(request, response, null, e, type);
        } finally {
            // Closing the writer flushes its buffered text into outputStream and, as PrintWriter
            // does, closes that stream too. The flush and close below are what finish the
            // InputStream path, where no writer exists.
            closeStreamDontThrow(out);
            // The body stream is closed here even when copying failed, so callers must not reuse
            // it after passing it in.
            if(body instanceof InputStream){
            	closeStreamDontThrow((InputStream) body);
            }
            // A failed flush is only logged. The stream is still closed, so the response is not
            // left open.
            if(outputStream!=null){
            	try{
            		outputStream.flush();
            	} catch(Exception e){
            		logger.warn(new L10nWar("AbstractRestDispatcher.unableToFlushStream"), e); 
				}
            	closeStreamDontThrow(outputStream);
            }
            // clean up the execution once its content has been written to the response
            if ((executionCleanerCtx != null)) {
                // Runs in finally, so the execution is cleaned both after a complete write and
                // after a failure that was turned into an error response. executionService must be
                // set whenever a context is passed, because it is dereferenced here.
                executionCleanerCtx.executionService.clean(executionCleanerCtx.definitionId,
                        executionCleanerCtx.executionId,
                        executionCleanerCtx.executionParametersAsMap,
                        executionCleanerCtx.identity);
            }
        }
    }

    /**
     * Writes the header derived from the mime type; the passed header type is used only when no mime type is given.
     */
    public void writeXmlProcessingInstruction(HttpServletRequest request, int headerType, String mimeType, PrintWriter out) {
        // Examples: "application/xhtml+xml" selects the ASF stylesheet header,
        // "application/atom+xml;charset=UTF-8" the plain XML declaration, and "application/json"
        // no header at all. Matching is by prefix, so parameters after the type do not change the
        // choice.
        if (mimeType != null) {
            if (mimeType.startsWith("application/xhtml+xml")) {
                headerType = HEADER_ASF_CSS;
            } else if (!mimeType.startsWith("application/xml") && !mimeType.startsWith("text/xml")
                    && !mimeType.startsWith("application/atom+xml")) {
                headerType = NO_HEADER;
            } else {
                headerType = HEADER_XML;
            }
        }
        logger.debug("Header: " + headerType);
        writeHeader(request, out, headerType);
    }

    /**
     * Context used for clean up request for synchronous execution. Used to provide
     * context values to buildHttpResponse() method so the execution cleaned up
     * just when we know that content was "consumed" from the execution service.
     */
    public static class ExecutionCleanerCtx {
        public String definitionId; // definition id
        public String executionId; // execution id
        public HashMap executionParametersAsMap; // execution parameters
        public String identity; // optional identity
        public ExecutionService executionService; // Execution service to be used to clean up resources.

        /**
         * Stores the references as given. The map is not copied, so changes the caller makes later
         * are seen at clean-up time.
         */
        public ExecutionCleanerCtx(String definitionId, String executionId, HashMap executionParametersAsMap, String identity, ExecutionService executionService) {
            this.definitionId = definitionId;
            this.executionId = executionId;
            this.executionParametersAsMap = executionParametersAsMap;
            this.identity = identity;
            this.executionService = executionService;
        }

        public String getDefinitionId() {
            return definitionId;
        }

        public void setDefinitionId(String definitionId) {
            this.definitionId = definitionId;
        }

        public String getExecutionId() {
            return executionId;
        }

        public void setExecutionId(String executionId) {
            this.executionId = executionId;
        }

        public HashMap getExecutionParametersAsMap() {
            return executionParametersAsMap;
        }

        public void setExecutionParametersAsMap(HashMap executionParametersAsMap) {
            this.executionParametersAsMap = executionParametersAsMap;
        }

        public String getIdentity() {
            return identity;
        }

        public void setIdentity(String identity) {
            this.identity = identity;
        }

    }

    /**
     * Standard way how to write out an exception as an XML HTTP error response
     */
    public void buildHttpErrorResponse(HttpServletRequest request, HttpServletResponse response, Exception e, String message) {
        // Used by buildHttpResponse's catch block. The message argument is passed on as the
        // resource type, which prefixes the text of errors that are not ReportingExceptions.
        PrintWriter out = null;
        try {
            // getWriter fails when getOutputStream was already used on this response. In that case
            // the overload below is called with a null writer and tries getWriter again after the
            // reset.
            // The writer encodes as UTF-8, which the error document declares.
            response.setCharacterEncoding("UTF-8");
            out = response.getWriter();
            buildHttpErrorResponse(request, response, out, e, message);
        } catch (Exception ie) {
            // Any failure of the first attempt, including one inside the overload, logs the
            // original exception and runs the whole error build once more with a null writer. An
            // exception from that second run is not caught here.
            logger.error(new L10nWar("AbstractRestDispatcher.unableToSerialize"), e);
            buildHttpErrorResponse(request, response, null, e, message);
        }            
    }

    /**
     * Builds the error in a fixed order: reset, choose the code, status and message, set the
     * status, obtain a writer if needed, then write the header and body.
     */
    private void buildHttpErrorResponse(HttpServletRequest request, HttpServletResponse response, PrintWriter out, Exception e, String resourceType) {

        logger.debug("", e);

        logger.debug("Building error HTTP response:", e);

        try {
            // Reset clears any partly written body, status and headers so the error replaces them.
            // On a committed response reset throws, which is only logged, and the later status and
            // content type then no longer take effect.
            response.reset();
        } catch (Exception ex) {
            logger.debug("Unable to reset servlet response on the error response dispatch: " + ex.getLocalizedMessage());
        }

        // Defaults for anything that is not a ReportingException: internal-error code, 500 and an
        // empty message.
        QName errorQName = ReportingErrorCodes.INTERNAL_SERVER_ERROR;
        int httpStatusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        String errorMessage = "";

        if (e instanceof ReportingException) {
            ReportingException re = (ReportingException) e;

            // The exception's own code is reported even when the table has no status for it. In
            // that case the status stays at 500.
            errorQName = re.getCode();

            Integer mappedStatus = null;
            if ((mappedStatus = (Integer) qnameToHttpStatusCode.get(re.getCode())) != null) {
                httpStatusCode = mappedStatus.intValue();

                if (httpStatusCode == HttpServletResponse.SC_UNAUTHORIZED) {
                    logger.debug("Dispatching error response: UNAUTHORIZED...");
                    try {
                        // For 401 the client receives a 307 with a Location header on the secure
                        // path and no body. When findRedirectionUri returns null, as for any URI
                        // outside /rest/reports and /rest/libraries, the normal 401 error document
                        // is written instead.
                        String newUri = findRedirectionUri(request.getRequestURI(), request.getContextPath());
                        if (newUri != null) {
                            response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
                            response.setHeader("location", newUri);
                            return;
                        }
                    } catch (Exception ex) {
                        logger.debug("Unable to send redirect!", ex);

                        // When the redirect itself fails, the reported code becomes
                        // HTTP_ERROR_UNAUTHORIZED and the message wraps the original exception's
                        // localized message. The status stays 401.
                        errorQName = RestErrorCodes.HTTP_ERROR_UNAUTHORIZED;
                        re = new ReportingException(new L10nWar("AbstractRestDispatcher.unableToAuthorize").arg(e.getLocalizedMessage()), errorQName);
                    }
                }
            }
            // The locale comes from getLocale, which ignores the request and uses the L10n context
            // locale.
            errorMessage = re.getLocalizedMessage(getLocale(request));
        } else {
            // For other exceptions the message is two localized fragments around the HTTP method,
            // then the resource type and "): ", followed by the exception message. With a null
            // resource type only the exception message is kept, and a null message becomes the
            // text "null".
            StringBuffer errorMessagePrefix = new StringBuffer();
            if (resourceType != null) {

                errorMessagePrefix.append(new L10nWar("AbstractRestDispatcher.msg1").getString(getLocale(request)));
                errorMessagePrefix.append(request.getMethod());
                errorMessagePrefix.append(new L10nWar("AbstractRestDispatcher.msg2").getString(getLocale(request)));
                errorMessagePrefix.append(resourceType);
                errorMessagePrefix.append("): ");

                errorMessage = errorMessagePrefix.toString();
            }

            // RuntimeException subtypes give their localized message; checked exceptions give
            // their plain message.
            if (e instanceof RuntimeException) {
                errorMessage += ((RuntimeException) e).getLocalizedMessage();
            } else {
                errorMessage += e.getMessage();
            }
        }

        // Set after the reset so that the chosen status survives it.
        response.setStatus(httpStatusCode);

        // The public caller's retry arrives here with no writer. An IOException from getWriter is
        // logged and leaves out null, so the status is sent without a body.
        if (out == null) {
            try {
                response.setCharacterEncoding("UTF-8");
                out = response.getWriter();
            } catch (IOException ioException) {
                logger.error(new L10nWar("AbstractRestDispatcher.3"), ioException);
            }
        }
        if (out != null) {

            // header
            response.setContentType("application/xml");
            // The content type is set before anything is written, and the XML declaration is
            // written by hand ahead of the saved document.
            writeHeader(request, out, HEADER_XML);

            // exception
            ExceptionDocument exceptionDocument = ExceptionDocument.Factory.newInstance();
            ExceptionDocument.Exception exception = exceptionDocument.addNewException();
            // The code is written in Java's QName string form, "{namespace}local", together with
            // the message and the full stack trace of the original exception.
            exception.setCode(errorQName.toString());
            exception.setMessage(errorMessage);
            exception.setStackTrace(ExceptionHelper.stackTraceToString(e));

            try {
                XmlOptions options = new XmlOptions();
                options.setUseDefaultNamespace();
                options.setSavePrettyPrintIndent(4);
                options.setSavePrettyPrint();
                // A failed save is logged without the exception. The writer is closed either way,
                // which ends the response body.
                exceptionDocument.save(out);
            } catch (Exception ee) {
                logger.error(new L10nWar("AbstractRestDispatcher.unableResponse").getString(getLocale(request)));
            } finally {
                closeStreamDontThrow(out);
            }
        }
    }

    /**
     * With context "/app", "/app/rest/reports/r1" becomes "/app/restSecure/reports/r1" and
     * "/app/rest/libraries" becomes "/app/restSecure/libraries". The match is a plain prefix test,
     * so "/app/rest/reportsX" is rewritten as well. All other URIs give null after a warning.
     */
    private String findRedirectionUri(String originalUri, String contextPath) {
        if (originalUri.startsWith(contextPath + "/rest/reports")) {
            return contextPath + "/restSecure/reports" + originalUri.substring((contextPath + "/rest/reports").length());
        } else if (originalUri.startsWith(contextPath + "/rest/libraries")) {
            return contextPath + "/restSecure/libraries" + originalUri.substring((contextPath + "/rest/libraries").length());
        } else {
            logger.warn("Unable to find redirection URI! Unknown URI prefix (" + originalUri + ")");
        }
        return null;
    }

    /**
     * Closes request-side streams without throwing; null arguments are skipped.
     */
    public void finalizeDispatch(InputStream inputStream) {
        finalizeDispatch(inputStream, null);
    }

    public void finalizeDispatch(InputStream inputStream, Reader reader) {
        closeStreamDontThrow(inputStream);
        closeStreamDontThrow(reader);
    }

    /**
     * Writes the header of the given header type.
     */
    public void writeHeader(HttpServletRequest request, PrintWriter out, int headerType) {
        switch (headerType) {
            case HEADER_APP_CSS:
                writeAppCssHeader(request, out);

                break;
            case HEADER_DOCTYPE:
                writeDoctypeHeader(out);

                break;
            case HEADER_XML:
                writeXmlHeader(out);

                break;
            case HEADER_ASF_CSS:
                //special case: for IE, we don't write this header, and leave to browser to decide what to do with the xml
                String userAgentHeader = request.getHeader("user-agent");
                // Beyond the MSIE check, a request that sends no user-agent header at all also
                // gets no header written.
                if (userAgentHeader != null && userAgentHeader.indexOf("MSIE") == -1) {
                    writeAsfCssHeader(request, out);
                }
                break;

            case NO_HEADER:

            default:
                // do nothing
        }
    }

    /**
     * Set by setRestServerUri. getRestServerUri throws a ReportingException when it is missing,
     * but the stylesheet writers and getSelfLink read the field directly, so it must be set before
     * they run.
     */
    private RestServerUri restServerUri;
    public void setRestServerUri(RestServerUri restServerUri) {
        this.restServerUri = restServerUri;
    }

    public RestServerUri getRestServerUri() {
        if (restServerUri == null) {
            throw new ReportingException(new L10nWar("AbstractRestDispatcher.restServerUriNotInitialized"));
        }
        return restServerUri;
    }

    public void writeAsfCssHeader(HttpServletRequest request, PrintWriter out) {
        writeXmlHeader(out);
        // The stylesheet URL is the CSS base from RestServerUri plus "/asf.css". It is written
        // after the XML declaration, because that declaration must come first in the document.
        out.println("<?xml-stylesheet href=\"" + restServerUri.getCssUrl(request) + "/asf.css\" type=\"text/css\"?>");
    }

    public void writeAppCssHeader(HttpServletRequest request, PrintWriter out) {
        writeXmlHeader(out);
        out.println("<?xml-stylesheet href=\"" + restServerUri.getCssUrl(request) + "/app.css\" type=\"text/css\"?>");
    }

    public void writeXmlHeader(PrintWriter out) {
        // The declared UTF-8 matches the UTF-8 writers that buildHttpResponse and the error
        // builder create.
        out.println("<?xml version='1.0' encoding='UTF-8'?>");
    }

    public void writeDoctypeHeader(PrintWriter out) {
        // Written alone, so a caller that wants both the declaration and the doctype must call
        // writeXmlHeader first.
        out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
    }

    public RestUri createRestUri(HttpServletRequest request) {
        // Built from the path part of the request, since getRequestURI excludes the query string,
        // together with the context path.
        return new RestUri(request.getRequestURI(), request.getContextPath());
    }

    public Locale getLocale(HttpServletRequest request) {
        // The request argument is not consulted. Every caller gets the locale bound to the current
        // L10n context.
        return L10n.getContextLocale();
    }

    public boolean isJsonMime(String mime) {
        // Uses an exact string match, so "application/json; charset=UTF-8" is recognised only if
        // MIME_JSON_FORMATS lists it in that form. A null mime is never treated as JSON.
        if (mime != null) {
            return jsonMimes.contains(mime);
        } else {
            return false;
        }
    }

    // CONFIGURATION
    protected RestConfiguration configuration;

    /**
     * @param configuration The configuration to set.
     */
    public void setRestConfiguration(RestConfiguration configuration) {
        // Needed by parsePagingAndCategoryFilterParameters for the paging cap and by
        // parseMultipart for the upload limits.
        this.configuration = configuration;
    }

    /**
     * Parse paging and filtering parameters passed by the client. Constructs CategoryFilter, startIndex and
     * maxResults if necessary.
     *
     * <p> Category filters are read from the query parameter and from the category parameters if present.
     * Several category parameters can be used (category).
     *
     * @param request HTTP request to parse parameters from.
     * @return context
     */
    protected PagingAndFilteringCtx parsePagingAndCategoryFilterParameters(HttpServletRequest request) {
        // Start index and page size keep the values the new context holds unless the parameters
        // below change them.
        PagingAndFilteringCtx result = new PagingAndFilteringCtx(configuration);

        //
        // Retrieve category and filter from query=... parameter
        //
        String query = request.getParameter("query");
        if (query != null) {
            logger.debug("Parsing category and filter query: '" + query + "'");
            // A query that fails to parse is reported as a ReportingException that carries the
            // query text, with the parser's exception as its cause.
            CategoryAndParameterFilterParser parser = new CategoryAndParameterFilterParser(query);
            try {
                parser.parse();
                result.categoryFilter = parser.getCategoryFilter(); // query
            } catch (Exception e) {
                throw new ReportingException(new L10nWar("AbstractRestDispatcher.invalidQueryString").arg(query), e);
            }
        }

        //
        // Retrieve category elements from the category parameters.
        //
        String[] categoryParameters = request.getParameterValues("category");
        if (categoryParameters != null && categoryParameters.length > 0) {
            logger.debug("Building category filter...");
            // Category parameters replace, rather than extend, any filter built from query, and
            // their entries are combined in CategoryFilter.MODE_AND.
            result.categoryFilter = new CategoryFilter(CategoryFilter.MODE_AND);

            for (int i = 0; i < categoryParameters.length; i++) {
                // Empty values are skipped. "sales" adds (null, "sales"), "{}sales" adds ("",
                // "sales"), and "{urn:x}sales" is parsed by QName.valueOf into ("urn:x", "sales").
                // A brace value that QName.valueOf rejects, such as "{urn:x", throws
                // IllegalArgumentException out of this method.
                if (categoryParameters[i] != null && categoryParameters[i].length() > 0) {

                    if (categoryParameters[i].indexOf("{") == -1) {
                        logger.debug("  Adding filter: " + categoryParameters[i]);
                        result.categoryFilter.addCategoryEntry(null, categoryParameters[i]);
                    } else {
                        // QName will check
                        logger.debug("  Adding QName (to be parsed): " + categoryParameters[i]);
                        if (categoryParameters[i] != null && categoryParameters[i].startsWith("{}")) {
                            result.categoryFilter.addCategoryEntry("", categoryParameters[i].substring(2));
                        } else {
                            QName name = QName.valueOf(categoryParameters[i]);
                            logger.debug("  Adding filter: {" + name.getNamespaceURI() + "}" + name.getLocalPart());
                            result.categoryFilter.addCategoryEntry(name.getNamespaceURI(), name.getLocalPart());
                        }
                    }
                }
            }
        }  // ~ category check

        String allPagesParam = request.getParameter("all");
        // The mere presence of "all", even with an empty value, selects start 0 and the configured
        // maximum page size. start-index and max-results are then ignored.
        if (allPagesParam != null) {
            // special handling:
            result.startIndex = 0;
            result.maxResults = configuration.getRestPagingMaxSize();
        } else {
            //
            // Start index
            //
            //
            String pagingStartParam = request.getParameter("start-index");
            if (pagingStartParam != null) {
                try {
                    // A value that is not an integer, such as "abc", raises a ReportingException.
                    // A negative value such as "-5" is clamped to 0.
                    result.startIndex = Integer.valueOf(pagingStartParam);
                } catch (Exception e) {
                    throw new ReportingException(new L10nWar("AbstractRestDispatcher.1"), e);
                }
                if (result.startIndex < 0) {
                    result.startIndex = 0; // zero index, smallest possible
                }
            }

            //
            // How many results are returned from a collection listing?
            //
            String pagingMaxParam = request.getParameter("max-results");
            if (pagingMaxParam != null) {
                try {
                    result.maxResults = Integer.valueOf(pagingMaxParam);
                } catch (Exception e) {
                    throw new ReportingException(new L10nWar("AbstractRestDispatcher.2"), e);
                }
                // With a configured maximum of 100, "500" and "-1" both become 100, while "0" is
                // kept as 0.
                if (result.maxResults > configuration.getRestPagingMaxSize() || result.maxResults < 0) {
                    result.maxResults = configuration.getRestPagingMaxSize();
                }
            }
        }

        //
        // Trace
        //
        logger.debug("Paging (start/page-size): " + result.startIndex + "/" + result.maxResults);

        return result;
    }

    /**
     * Copies the parsed paging values onto the bean before setPagingLinks reads them back. A null
     * bean is ignored.
     */
    public void setPagingFields(AtomCollectionBean bean, PagingAndFilteringCtx ctx) {
        if (bean != null) {
            bean.setStartIndex(ctx.startIndex);
            bean.setMaxResults(ctx.maxResults);
        }
    }


    /**
     * Set paging links to the collection bean (first, last, previous, next). In order to to this, setStartIndex,
     * getMaxResults and totalResults must be set on the bean being passed. Existing paging links are stripped off
     * the collection bean first.
     *
     * @param bean     collection bean that will receive links
     * @param selfLink self link used as the base of the paging links
     */
    public void setPagingLinks(HttpServletRequest request, AtomCollectionBean bean, String selfLink) {
        logger.debug("=-> setPagingLinks");

        // Old paging links are removed first, so calling this again leaves no duplicate or stale
        // page links.
        bean.stripLinksByRel(new String[]{
            "first", "previous", "next", "last"
        });

        String mimeType = "application/atom+xml"; // default mime type
        // Links carry the requested alt type, or Atom when no alt parameter is given.
        if (request.getParameter("alt") != null) {
            mimeType = request.getParameter("alt");
        }

        // compute additional queries
        Enumeration parameterNames = request.getParameterNames();
        StringBuffer sb = new StringBuffer("");
        if (parameterNames != null) {
            // paging parameters
            boolean first = true;
            while (parameterNames.hasMoreElements()) {
                String param = (String) parameterNames.nextElement();
                if (!(
                        "all".equals(param) ||
                                "max-results".equals(param) ||
                                "start-index".equals(param)
                )
                ) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append("&");
                    }
                    String[] parameterValues = request.getParameterValues(param);
                    if (parameterValues != null) {
                        for (int i = 0; i < parameterValues.length; i++) {
                            if (i > 0) {
                                sb.append("&");
                            }
                            sb.append(DocumentNameEncoder.encode(param));
                            if (parameterValues[i] != null && parameterValues[i].length() > 0) {
                                sb.append("=");
                                sb.append(DocumentNameEncoder.encode(parameterValues[i]));
                            }
                        }
                    }
                }
            }
        }

        String params = sb.toString();
        // Links already start with "?start-index=..." or "?all", so the carried parameters are
        // joined with a leading ampersand, for example "&lang=en".
        if (sb.length() > 0) {
            params = "&" + params;
        }

        if (request.getParameter("all") != null) {
            // In all mode only a first link is produced, pointing back at "?all" plus the carried
            // parameters.
            String link = selfLink + "?all" + params;
            bean.addLink(new LinkBean("first", mimeType, link));
        } else {
            // first
            String link = selfLink + "?start-index=0&max-results=" + bean.getMaxResults() + params;
            bean.addLink(new LinkBean("first", mimeType, link));

            // next page
            int start = bean.getStartIndex() + bean.getMaxResults();
            if (bean.getTotalResults() > start) {
                link = selfLink + "?start-index=" + start + "&max-results=" + bean.getMaxResults() + params;
                bean.addLink(new LinkBean("next", mimeType, link));
            }

            // previous page
            int previous = bean.getStartIndex() - bean.getMaxResults();
            // Previous appears only when a full page fits before the current start. Start 5 with
            // page size 10 gives -5, so no previous link is added.
            if (previous >= 0) {
                link = selfLink + "?start-index=" + previous + "&max-results=" + bean.getMaxResults() + params;
                bean.addLink(new LinkBean("previous", mimeType, link));
            }

            // last page
            if (bean.getTotalResults() > start && bean.getTotalResults() != 0 && bean.getMaxResults() != 0) {
                // The last page start rounds the total down to a page boundary, so total 45 with
                // size 10 gives 40. When the total is an exact multiple, that boundary lies past
                // the end and one page is stepped back: total 40 gives 40/10 - 1 = 3 pages,
                // converted to start 30.
                int lastStart = (bean.getTotalResults() / bean.getMaxResults()) * bean.getMaxResults();
                if (lastStart >= bean.getTotalResults()) {
                    lastStart = (bean.getTotalResults() / bean.getMaxResults()) - 1;
                    if (lastStart < 0) {
                        lastStart = 0;
                    } else {
                        lastStart = lastStart * bean.getMaxResults(); // convert
                    }
                }
                link = selfLink + "?start-index=" + lastStart + "&max-results=" + bean.getMaxResults() + params;
                bean.addLink(new LinkBean("last", mimeType, link));
            }
        }
        logger.debug("<-= setPagingLinks");
    }

    /**
     * Should resource URLs be relative
     *
     * @param request HTTP servlet request
     * @return true if specified
     */
    protected boolean areRelativeUrlsRequired(HttpServletRequest request) {
        // Presence is enough; "relative-urls" with an empty value also counts.
        if (request.getParameter("relative-urls") != null) {
            return true;
        } else {
            return false;
        }
    }

    protected String getSelfLink(HttpServletRequest request) {
        // Absolute form: the server URL from RestServerUri followed by the request path. The query
        // string is not included, because getRequestURI omits it.
        return restServerUri.getServerUrl(request) + request.getRequestURI();
    }

    protected String getSelfLink(HttpServletRequest request, boolean relativeUrls) {
        if (relativeUrls) {
            // Relative form: the path after the context, as returned by RestUri.stripContextPath,
            // with one leading slash removed. It is null when that call returns null.
            String relative = RestUri.stripContextPath(request.getContextPath(), request.getRequestURI());
            if (relative != null && relative.startsWith("/")) {
                relative = relative.substring(1);
            }
            return relative;
        } else {
            return getSelfLink(request);
        }
    }

    /**
     * Multipart file upload handler factory initialization utility. This just for convenience and reporting purposes
     * as the steps involved here are simple. Use other commons file upload classes directly as needed.
     * <p/>
     * <p/>
     * The following parameters are currently used by POST/PUT <code>Content-Type: multipart/form-data</code>. POST/PUT
     * operation that does not support these could typically include
     * <ul>
     * <li>file (representing uploaded file)</li>
     * <li>id (id newly created resource should have)</li>
     * <li>title (string defining title of the resource)</li>
     * <li>description (string defining description of the resource)</li>
     * </ul>
     *
     * @param request servlet request to be used / processed
     * @return list of fields submitted
     * @throws FileUploadException if the request cannot be parsed
     */
    protected List parseMultipart(HttpServletRequest request) throws FileUploadException {

        // Create a factory for disk-based file items
        DiskFileItemFactory factory = new DiskFileItemFactory();

        // Items up to getFileUploadMaxMemory bytes stay in memory and larger ones are written to
        // tempDirectory, so setServletContext must have run. When the request exceeds the total
        // size cap, parseRequest throws a FileUploadException.
        factory.setSizeThreshold(configuration.getFileUploadMaxMemory());
        factory.setRepository(tempDirectory);

        // Create a new file upload handler
        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setSizeMax(configuration.getFileUploadMaxSize());

        return upload.parseRequest(request);
    }

    /**
     * @param item file item representing data uploaded
     * @return input stream
     */
    protected InputStream multipartProcessUploadedFile(FileItem item) {
        logger.debug("   ...processing form file");

        // Returns the stream of an uploaded file, or null for a plain form field. The caller owns
        // the returned stream and must close it. An IOException is wrapped in a
        // ReportingException.
        if (!item.isFormField()) {
            try {
                return item.getInputStream();
            } catch (IOException e) {
                throw new ReportingException(new L10nWar("AbstractRestDispatcher.multipartStream"), e);
            }
        } else {
            return null;
        }
    }

    protected void multipartProcessFormField(FileItem item, AtomResourceBean bean) {
        logger.debug("   ...processing form field");

        // Only non-empty id, title and description fields are used. description becomes the
        // content, and only when the bean is an AtomDocumentBean. Uploaded files are ignored here;
        // multipartProcessUploadedFile handles them.
        if (item.isFormField()) {
            String name = item.getFieldName();
            String value = item.getString();

            logger.debug("     Field: " + name + "/" + value);

            if (value != null && value.length() > 0) {
                if ("id".equals(name)) {
                    bean.setId(value);
                } else if ("title".equals(name)) {
                    bean.setTitle(new TextBean(value));
                } else if ("description".equals(name)) {
                    if (bean instanceof AtomDocumentBean) {
                        ((AtomDocumentBean) bean).setContent(new TextBean(value));
                    }
                }
                // ignore other fields
            }
        }
    }


    // SECURITY
    public void setSecurity(RestSecurity security) {
        this.security = security;
    }

    /**
     * Tell security that there was PUT operation under collection or object.
     *
     * @param request
     * @param bean
     * @param previousBean a previous state (must be specified)
     */
    protected void securityPut(HttpServletRequest request, AtomResourceBean bean, AtomResourceBean previousBean) {
        // Treats the resource as shared, so the bean's plain class name becomes the ACL key.
        securityPut(request, bean, previousBean, true);
    }

    protected void securityPut(HttpServletRequest request, AtomResourceBean bean, AtomResourceBean previousBean, boolean isShare) {
        // Write permission is checked against the previous state. previousBean must not be null,
        // because its ACL is read below.
        getSecurity().hasPermission(AclPermission.PERM_WRITE, request, previousBean);
        // this is general rule, security is free to implement it different (for example keep owner).
        getSecurity().setOwner(request, bean);

        // The key handed to setAcls is the bean's runtime class name, with ".notshare" appended
        // for resources that are not shared, for example
        // "org.ixretia.reporting.model.atom.AtomDocumentBean.notshare".
        String classname = bean.getClass().getName();

        if(!isShare) {
            classname = classname + ".notshare";
        }

        // The ACL comes from the previous state, while the owner comes from the new bean as set
        // above. The owner must therefore be assigned before this call.
        getSecurity().setAcls(request, bean, previousBean.getAcl(), bean.getOwner(), classname);
    }

    protected void securityPost(HttpServletRequest request, AtomResourceBean bean) {
        securityPost(request, bean, true);
    }

    /**
     * With no previous state, the owner is set first, and the bean's own ACL is then passed
     * together with that owner.
     */
    protected void securityPost(HttpServletRequest request, AtomResourceBean bean, boolean isShare) {
        getSecurity().setOwner(request, bean);

        String classname = bean.getClass().getName();

        if(!isShare) {
            classname = classname + ".notshare";
        }

                getSecurity().setAcls(request, bean, bean.getAcl(), bean.getOwner(), classname);

    }

    /**
     * Returns null until setSecurity has been called.
     */
    public RestSecurity getSecurity() {
        return security;
    }

    public String firefoxSwitchMime(HttpServletRequest request, String mime) {
        // Only user agents containing "Firefox/2." have XHTML swapped for Atom. Every other client
        // and mime type is returned unchanged.
        if ("application/xhtml+xml".equals(mime)
                && request.getHeader("user-agent") != null
                && request.getHeader("user-agent").indexOf("Firefox/2.") != -1) {
            mime = "application/atom+xml";
        }
        return mime;
    }

    public String getSlug(HttpServletRequest request) {
        // Value of the Slug request header, or null when the client sent none.
        return request.getHeader("slug");
    }

    /**
     * Parses servlet parameters and returns a string of parameters to be propagated
     * to newly constructed URLs.
     *
     * @param request HTTP servlet request
     * @return string
     */
    protected String getParametersToBePropagated(HttpServletRequest request) {
        // Only the five names in propagatedParameters are kept. Values are encoded, names are not,
        // and each value gets "name=". For lang=en and two category values the result is
        // "lang=en&category=a&category=b", in the container's parameter order.
        StringBuffer result = new StringBuffer("");
        Enumeration parameterNames = request.getParameterNames();

        logger.debug("Parameters:");

        boolean prependAmpersand = false;
        while (parameterNames.hasMoreElements()) {
            String parameterName = (String) parameterNames.nextElement();
            logger.debug("  " + parameterName);
            if (propagatedParameters.contains(parameterName)) {
                logger.debug("    -> propagating");
                if (prependAmpersand) {
                    result.append("&");
                } else {
                    prependAmpersand = true;
                }
                String[] values = request.getParameterValues(parameterName);
                if (values != null && values.length > 0) {
                    for (int i = 0; i < values.length; i++) {
                        if (i > 0) {
                            result.append("&");
                        }
                        result.append(parameterName);
                        result.append("=");
                        result.append(DocumentNameEncoder.encode(values[i]));
                    }
                }
            }
        }
        logger.debug("System links, parameters to be propagated: '" + result + "'");
        // An empty buffer gives "", so callers can append the result without a null check.
        return result.length() == 0 ? "" : result.toString();
    }

    /**
     * Maps content types to a file extension using internal map.
     *
     * @param mimeType to resolve extension from.
     * @return returns an empty string or file extension (including the dot at the beginning)
     */
    public String mimeTypeToFileExtensionMap(String mimeType) {
        String extension = "";
        // Returns the mapped extension with its leading dot, or "" for a null or unmapped type.
        if (mimeType != null && (extension = (String) mimeTypeToFileExtension.get(mimeType)) != null) {
            return extension;
        }
        return "";
    }

    /**
     * Closes quietly: null is skipped and any exception is only logged as a warning. Clean-up in
     * finally blocks therefore cannot replace an earlier outcome.
     */
    private static void closeStreamDontThrow(Closeable closable) {
        if (closable != null) {
            try {
                closable.close();
            } catch (Exception e) {
                logger.warn(new L10nWar("rs-rest.unableToCloseStream"), e);
            }
        }
    }
}
