package com.ixretia.reporting.rest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps a POST that tunnels another method, and reports that method instead.
 */
public class RestHttpServletRequest extends HttpServletRequestWrapper {

    private String method;

    public RestHttpServletRequest(HttpServletRequest request) {
        super(request);
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * The method set, or the wrapped request's method when none is.
     */
    public String getMethod() {
        return method != null ? method : super.getMethod();
    }
}
