/*
 * Declares a dispatcher with no members of its own, taking all behaviour from
 * AbstractRestDispatcher.
 */
package com.ixretia.reporting.rest.dispatch;

public class RestServletErrorDispatcher extends AbstractRestDispatcher {
}
