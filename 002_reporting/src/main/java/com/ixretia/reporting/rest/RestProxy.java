package com.ixretia.reporting.rest;

import com.ixretia.reporting.RestErrorCodes;
import com.ixretia.reporting.localization.L10nWar;
import com.ixretia.reporting.rest.dispatch.RestDispatcherRegistry;
import com.ixretia.reporting.rest.dispatch.RestServletErrorDispatcher;
import com.ixretia.reporting.tools.Dog;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.ixretia.http.local.LocalProxy;
import org.ixretia.reporting.ReportingException;

/**
 * Receives HTTP requests through the LocalProxy methods and sends each one to the dispatcher
 * registry. GET, DELETE, POST and PUT all follow the same path. First the request is logged at
 * debug level. Next, a false result from dispatch becomes a DOCUMENT_NOT_FOUND ReportingException.
 * Finally, any exception goes to the error dispatcher, which writes the error response. POST can
 * tunnel PUT or DELETE through the x-method-override header. Both dispatchers must be injected
 * through the setters before requests arrive, and init publishes the instance to getProxy.
 */
public class RestProxy implements LocalProxy {

    private static final Log logger = LogFactory.getLog(RestProxy.class);

    RestDispatcherRegistry dispatchers;

    RestServletErrorDispatcher errorDispatcher;

    String contextPath;

    /**
     * Static handle set only by init. getProxy returns null until init has run, and a later init
     * replaces the instance.
     */
    private static RestProxy instance;

    public void init() {
        instance = this;
    }

    public static RestProxy getProxy() {
        return instance;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        debugHttpRequest(request);
        try {
            Dog dog = new Dog();
            // dispatch returns false when no dispatcher handled the request. The exception thrown
            // for that case is caught by the catch below, so the error response is produced in the
            // same way as for dispatcher failures.
            if (!dispatchers.dispatch(request, response)) {
                throw new ReportingException(new L10nWar("RestServlet.nodispatch").arg(request.getRequestURL())
                        , RestErrorCodes.DOCUMENT_NOT_FOUND);
            }
            dog.debark("do GET");
        } catch (Exception e) {
            // The fallback message is localized with the locale that the error dispatcher takes
            // from the request.
            errorDispatcher.buildHttpErrorResponse(request, response, e,
                    new L10nWar("RestServlet.unknown").getString(errorDispatcher.getLocale(request)));
        }
    }

    public void doDelete(HttpServletRequest request, HttpServletResponse response) {
        debugHttpRequest(request);
        try {
            Dog dog = new Dog();
            // DELETE uses exactly the same dispatch and error path as GET; only the label passed
            // to debark differs.
            if (!dispatchers.dispatch(request, response)) {
                throw new ReportingException(new L10nWar("RestServlet.nodispatch").arg(request.getRequestURL())
                        , RestErrorCodes.DOCUMENT_NOT_FOUND);
            }
            dog.debark("do DELETE");
        } catch (Exception e) {
            errorDispatcher.buildHttpErrorResponse(request, response, e,
                    new L10nWar("RestServlet.unknown").getString(errorDispatcher.getLocale(request)));
        }
    }

    public void doPost(HttpServletRequest httpServletRequest, HttpServletResponse response) {
        HttpServletRequest request = httpServletRequest;
        debugHttpRequest(request);
        try {
            Dog dog = new Dog();

            // A POST carrying this header is treated as the named method. Without the header, the
            // request is dispatched as a plain POST.
            String overrideMethod = request.getHeader("x-method-override");

            if (overrideMethod != null) {
                // The method name is matched case-insensitively, so "put" and "Delete" are
                // accepted. The request is wrapped so that dispatchers see the overridden method.
                // Any other value, such as "PATCH", throws without an error code and ends in the
                // error response.
                if ("PUT".equalsIgnoreCase(overrideMethod) || "DELETE".equalsIgnoreCase(overrideMethod)) {
                    logger.debug("Tunneling method: " + overrideMethod);
                    RestHttpServletRequest overrideRequest = new RestHttpServletRequest(request);
                    overrideRequest.setMethod(overrideMethod);
                    request = overrideRequest;
                } else {
                    throw new ReportingException(new L10nWar("RestServlet.wrongTunelMethod").arg(overrideMethod));
                }
            }

            if (!dispatchers.dispatch(request, response)) {
                throw new ReportingException(new L10nWar("RestServlet.nodispatch").arg(request.getRequestURL())
                        , RestErrorCodes.DOCUMENT_NOT_FOUND);
            }
            dog.debark("do POST");
        } catch (Exception e) {
            // request may be the override wrapper at this point, so the error response and locale
            // come from the wrapped request.
            errorDispatcher.buildHttpErrorResponse(request, response, e,
                    new L10nWar("RestServlet.unknown").getString(errorDispatcher.getLocale(request)));
        }
    }

    public void doPut(HttpServletRequest request, HttpServletResponse response) {
        debugHttpRequest(request);
        try {
            Dog dog = new Dog();
            // PUT follows the same dispatch and not-found handling as GET.
            if (!dispatchers.dispatch(request, response)) {
                throw new ReportingException(new L10nWar("RestServlet.nodispatch").arg(request.getRequestURL())
                        , RestErrorCodes.DOCUMENT_NOT_FOUND);
            }
            dog.debark("do PUT");
        } catch (Exception e) {
            errorDispatcher.buildHttpErrorResponse(request, response, e,
                    new L10nWar("RestServlet.unknown").getString(errorDispatcher
                        .getLocale(request)));
        }
    }

    /**
     * Writes server-side URL parts, every header and client identity details to the debug log. The
     * values of the authorization and cookie headers are masked.
     */
    private void debugHttpRequest(HttpServletRequest request) {
        logger.debug("do" + request.getMethod() + ":");
        logger.debug("server:");
        logger.debug("  " + request.getRequestURL());
        logger.debug("  " + request.getRequestURI());
        logger.debug("  " + request.getContextPath());
        logger.debug("  " + request.getPathInfo());
        logger.debug("  " + request.getPathTranslated());
        logger.debug("  " + request.getProtocol());
        logger.debug("  " + request.getQueryString());
        logger.debug("  " + request.getContentType());
        logger.debug("  " + request.getCharacterEncoding());
        logger.debug("headers:");
        // getHeaderNames returns a raw Enumeration, so each element is cast to String.
        Enumeration headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String element = (String) headerNames.nextElement();
            // credentials and session cookies are not written to the log
            if ("authorization".equalsIgnoreCase(element) || "cookie".equalsIgnoreCase(element)) {
                logger.debug("  " + element + ": ***");
            } else {
                logger.debug("  " + element + ": " + request.getHeader(element));
            }
        }
        logger.debug("client:");
        logger.debug("  " + request.getRemoteAddr());
        logger.debug("  " + request.getRemoteHost());
        logger.debug("  " + request.getRemoteUser());
        logger.debug("  " + request.getAuthType());
        logger.debug("  " + request.getUserPrincipal());
    }

    public void setDispatchers(RestDispatcherRegistry dispatchers) {
        this.dispatchers = dispatchers;
    }

    public void setErrorDispatcher(RestServletErrorDispatcher errorDispatcher) {
        this.errorDispatcher = errorDispatcher;
    }

    /**
     * For example, applicationContext "app" gives the context path "/app/reporting".
     */
    public void setApplicationContext(String applicationContext) {
        this.contextPath = "/" + applicationContext + "/reporting";
}
}
