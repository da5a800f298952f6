package com.ixretia.reporting.rest.dispatch;

import com.ixretia.reporting.localization.L10nWar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.rest.RestUri;

/** 
 * Registry of dispatchers based on exact and wildcard parts of URI. 
 *
 */
public class RestDispatcherRegistry {
    private static final Log logger = LogFactory.getLog(RestDispatcherRegistry.class);

    /**
     * Maps an exact request path, with the context path stripped, to its dispatcher. One
     * dispatcher may own several paths.
     */
    private Hashtable exactDispatchers;
    /**
     * Tried in registration order. The first one returning true ends dispatching.
     */
    private ArrayList wildDispatchers;

    
    public RestDispatcherRegistry() {
        exactDispatchers = new Hashtable();
        wildDispatchers = new ArrayList();
    }

    /**
     * Registers the given exact dispatchers.
     * @param exactDispatchers
     */
    public void setExactDispatchers(ExactUriRestDispatcher[] exactDispatchers){
        // A null or empty array registers nothing.
        if(exactDispatchers != null && exactDispatchers.length > 0){
            for (int i = 0; i < exactDispatchers.length; i++) {
                register(exactDispatchers[i]);
            }
        }
    }
    

    /**
     * Registers the given wild dispatchers.
     * @param wildDispatchers
     */
    public void setWildDispatchers(WildcardUriRestDispatcher[] wildDispatchers){
        if(wildDispatchers != null && wildDispatchers.length > 0){
            for (int i = 0; i < wildDispatchers.length; i++) {
                register(wildDispatchers[i]);
            }
        }        
    }

    /**
     * Register given dispatcher. The calls to this method should occur during init stage of
     * the servlet. Calls are not thread safe.
     * @param dispatcher
     */
    public void register(ExactUriRestDispatcher dispatcher) {
        String uris[] = dispatcher.getDispatchedUris();        
        // A dispatcher returning null or no URIs is silently skipped.
        if (uris != null && uris.length > 0) {
            for (int i = 0; i < uris.length; i++) {
                logger.debug("Registering dispatcher for URI: " + uris[i]);
                // A URI already registered, by another dispatcher or earlier in the same array,
                // aborts with ReportingException. URIs put before it stay registered.
                if (exactDispatchers.get(uris[i]) != null) {
                    throw new ReportingException(new L10nWar("RestDispatcherRegistry.1").arg(uris[i]));
                }
                // Hashtable rejects null keys, so a null entry in the URI array throws
                // NullPointerException.
                exactDispatchers.put(uris[i], dispatcher);
            }
        }
    }


    /**
     * Register given dispatcher. The calls to this method should occur during init stage of
     * the servlet. Calls are not thread safe.
     * @param dispatcher
     */
    public void register(WildcardUriRestDispatcher dispatcher) {
        wildDispatchers.add(dispatcher);
    }

    /**
     * Dispatches given HTTP request. There should be no error messages sent to the output
     * as they would get into generated stream. 
     * @param request
     * @param response
     * @return false in case no dispatcher dispatched given request
     */
    public boolean dispatch(HttpServletRequest request, HttpServletResponse response) throws IOException, XmlException {
        // Exact lookup uses the path without the context path, so registered URIs must not include
        // it.
        String requestPath = RestUri.stripContextPath(request.getContextPath(), request.getRequestURI());
        logger.debug("Dispatching path: " + requestPath);
        // getSession() creates a session when none exists. The argument is evaluated even when
        // debug logging is off.
        logger.debug("Security: " + request.getSession().getAttribute("_SECCONTEXT"));
        RestUri uri = new RestUri(request.getRequestURL().toString(), request.getContextPath());
        
        RestDispatcher dispatcher;

        // Optimization - check exact dispatchers first
        if((dispatcher = (RestDispatcher)exactDispatchers.get(requestPath)) != null) {
            // An exact match returns that dispatcher's result as is. Wildcard dispatchers are not
            // tried, even on false.
            return dispatcher.dispatch(uri, request, response);            
        }
        
        // Check other dispatchers
        for (int i = 0; i < wildDispatchers.size(); i++) {
            if (((RestDispatcher)wildDispatchers.get(i)).dispatch(uri, request, response)) {
                return true;
            }
        }
        
        // Reached only when no exact URI matched and every wildcard dispatcher declined.
        return false;        
    }
    
}
