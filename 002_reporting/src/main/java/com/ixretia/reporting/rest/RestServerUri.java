/*
 * Builds absolute URLs for REST links from the current request combined with RestConfiguration.
 * getServerUrl chooses the scheme, host and port. getBaseUrl adds the context, getRestUrl appends
 * "rest", and the link getters add the css, reports or libraries segment. setRestConfiguration
 * must be called before any URL method, because each of them reads the configuration.
 */
package com.ixretia.reporting.rest;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.ixretia.reporting.rest.RestUri;

/**
* Builder of URLs used for link generation and URL parsing.
*/

public class RestServerUri extends RestUri implements RestConstants {

  private RestConfiguration configuration;
  

  public RestServerUri() {
    super();
  }

  
  public RestServerUri(String url, String context) {
    super(url, context);
  }

  public void setRestConfiguration(RestConfiguration configuration){
    this.configuration=configuration;
    
  }

  public String getCssUrl(HttpServletRequest request) {
      String restUrl = getRestUrl(request);
      if (restUrl.endsWith("rest")) {
          return restUrl + "/css";
      } else {
          return getBaseUrl(request) + "/rest/css";
      }
  }

  public String getReportDefinitionsUrl(HttpServletRequest request) {
      String restUrl = getRestUrl(request);
      if (restUrl.endsWith("rest")) {
          return restUrl + "/reports";
      } else {
          return restUrl + "/rest/reports";
      }
  }
  
  public String getRestUrl(HttpServletRequest request) {
    StringBuffer sb = new StringBuffer();
    sb.append(getBaseUrl(request));

    if (sb.lastIndexOf("/") != sb.length() - 1) {
        sb.append("/");
    }
    sb.append("rest");
    return sb.toString();
  }

  
  public String getBaseUrl(HttpServletRequest request) {
    // A configured context takes precedence. With context "reports", the result is the server URL
    // plus "/reports". Otherwise the servlet's own context path is used.
    if (configuration.getContext() != null && configuration.getContext().length() > 0) {
      return getServerUrl(request) + '/' + configuration.getContext();
    } else {
      return getServerUrl(request) + request.getContextPath();
    }
  }

  
  public String getServerUrl(HttpServletRequest request) {
    URI requestURL = URI.create(request.getRequestURL().toString());
    String scheme = requestURL.getScheme();
    // The useHttps flag forces the https scheme before any port is chosen.
    if (configuration.isUseHttps()) {
      scheme = "https";
    }
    String hostname = configuration.getHostname();
    if (hostname == null || hostname.length() == 0) {
      hostname = requestURL.getHost();
    }
    int port = -1;
    if ("https".equals(scheme)) {
      if (configuration.getHttpsPort() != -1) {
        port = configuration.getHttpsPort();
      } else if (configuration.getHttpPort() != -1) {
        port = configuration.getHttpPort();
        scheme = "http";
      }
    } else if ("http".equals(scheme)) {
      if (configuration.getHttpPort() != -1) {
        port = configuration.getHttpPort();
      } else if (configuration.getHttpsPort() != -1) {
        port = configuration.getHttpsPort();
        scheme = "https";
      }
    }
    // With neither port configured, both port and scheme come from the request URL, even if
    // useHttps was set. URI.getPort returns -1 when the URL has no explicit port, so the port is
    // then omitted.
    if (port == -1) {
      port = requestURL.getPort();
      scheme = requestURL.getScheme();
    }
    if (port != -1) {
      return scheme + "://" + hostname + ':' + port;
    } else {
      return scheme + "://" + hostname;
    }
  }
  
  public String getReportLibrariesUrl(HttpServletRequest request) {
      String restUrl = getRestUrl(request);
      // Produces the libraries link in the same way as the css and reports links, for example
      // ".../app/rest/libraries".
      if (restUrl.endsWith("rest")) {
          return restUrl + "/libraries";
      } else {
          return getRestUrl(request) + "/rest/libraries";
      }
  }

}
