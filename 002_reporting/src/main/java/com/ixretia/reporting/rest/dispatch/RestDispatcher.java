package com.ixretia.reporting.rest.dispatch;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xmlbeans.XmlException;
import org.ixretia.reporting.rest.RestUri;

/**
 * Top level interface common to all generic dispatchers.
 * 
 */
public interface RestDispatcher {

    /**
     * Dispatches given URI and renders output to given response.
     * @param uri
     * @param request
     * @param response
     * @return true if given request has been handled, false otherwise
     * @throws XmlException 
     * @throws IOException 
     */
    public boolean dispatch(RestUri uri, HttpServletRequest request, HttpServletResponse response) throws IOException, XmlException;  
}
