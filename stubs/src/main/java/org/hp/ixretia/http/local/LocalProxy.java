package org.hp.ixretia.http.local;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the platform's local proxy: the application behind the platform's HTTP front,
 * which hands it every request below its context path, by HTTP method.
 */
public interface LocalProxy {

    void doGet(HttpServletRequest request, HttpServletResponse response);

    void doPost(HttpServletRequest request, HttpServletResponse response);

    void doPut(HttpServletRequest request, HttpServletResponse response);

    void doDelete(HttpServletRequest request, HttpServletResponse response);
}
