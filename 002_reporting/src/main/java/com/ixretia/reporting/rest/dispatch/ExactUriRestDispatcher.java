package com.ixretia.reporting.rest.dispatch;

/**
 * Abstract interface defines methods needed in all dispatchers working
 * with exact URIs.
 *
 */
public interface ExactUriRestDispatcher extends RestDispatcher {

    /**
     * Returns set of exact URIs that is handled by this dispatcher.
     *
     * An exception is thrown if two Exact dispatchers handle same URI.
     * @return array where each entry is URI that is dispatched by this implementation.
     */
    public String[] getDispatchedUris();
     
}
