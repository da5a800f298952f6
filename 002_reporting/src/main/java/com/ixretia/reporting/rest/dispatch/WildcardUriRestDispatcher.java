package com.ixretia.reporting.rest.dispatch;

/**
 * Abstract interface defines methods needed in all dispatchers that do wildcard 
 * based matching to handle requests. 
 * 
 */
public interface WildcardUriRestDispatcher extends RestDispatcher {

}
