/*
 * Holds the settings used to build public REST URLs, plus paging, file-upload and shared-URL
 * values, as plain bean properties. The context, hostname, ports and HTTPS flag are read by
 * RestServerUri.getServerUrl and getBaseUrl. Ports use -1 as "not configured", so the URL builder
 * falls back to the port of the incoming request.
 */
package com.ixretia.reporting.rest;

public class RestConfiguration {

    private String hostname;
    /**
     * -1 means no HTTP port is set; it stays -1 until setHttpPortAsString receives non-empty text.
     */
    private int httpPort = -1;
    private int httpsPort = -1;
    /**
     * When true, RestServerUri starts from the https scheme whatever scheme the request used.
     */
    private boolean useHttps = false;
    /**
     * A non-empty value replaces the servlet context path when RestServerUri builds the base URL.
     */
    private String context;
    private int restPagingPageSize = 30;
    private int restPagingMaxSize = 100;
    private int fileUploadMaxMemory = 512000;
    private int fileUploadMaxSize = 1536000;
    /**
     * The default is "soa"; the setter can replace it with any string, including null.
     */
    private String platformContext = "soa";
    /**
     * Both shared URL bases start as null, so callers must handle an unset value.
     */
    private String sharedHttpUrlBase = null;
    private String sharedHttpsUrlBase = null;
    private boolean sharedUseHttps = false;

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public int getFileUploadMaxMemory() {
        return fileUploadMaxMemory;
    }

    public void setFileUploadMaxMemory(int fileUploadMaxMemory) {
        this.fileUploadMaxMemory = fileUploadMaxMemory;
    }

    public int getFileUploadMaxSize() {
        return fileUploadMaxSize;
    }

    public void setFileUploadMaxSize(int fileUploadMaxSize) {
        this.fileUploadMaxSize = fileUploadMaxSize;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getHttpPort() {
        return httpPort;
    }

    /**
     * Ports arrive as text and are parsed here. A null or empty string maps to the -1 sentinel.
     * Text is not trimmed, so "8080" gives 8080, but " 8080" or "abc" makes Integer.valueOf throw
     * NumberFormatException.
     */
    public void setHttpPortAsString(String httpPort) {
        this.httpPort = (httpPort != null && httpPort.length() != 0) ? Integer.valueOf(httpPort) : -1;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    /**
     * Uses the same parsing as the HTTP port: "8443" gives 8443, and null or "" gives -1.
     */
    public void setHttpsPortAsString(String httpsPort) {
        this.httpsPort = (httpsPort != null && httpsPort.length() != 0) ? Integer.valueOf(httpsPort) : -1;
    }

    public boolean isUseHttps() {
        return useHttps;
    }

    public void setUseHttps(boolean useHttps) {
        this.useHttps = useHttps;
    }

    public int getRestPagingMaxSize() {
        return restPagingMaxSize;
    }

    public void setRestPagingMaxSize(int restPagingMaxSize) {
        this.restPagingMaxSize = restPagingMaxSize;
    }

    public int getRestPagingPageSize() {
        return restPagingPageSize;
    }

    public void setRestPagingPageSize(int restPagingPageSize) {
        this.restPagingPageSize = restPagingPageSize;
    }

    public String getPlatformContext() {
        return platformContext;
    }

    public void setPlatformContext(String platformContext) {
        this.platformContext = platformContext;
    }

    public String getSharedHttpUrlBase() {
        return sharedHttpUrlBase;
    }

    public void setSharedHttpUrlBase(String sharedHttpUrlBase) {
        this.sharedHttpUrlBase = sharedHttpUrlBase;
    }

    public String getSharedHttpsUrlBase() {
        return sharedHttpsUrlBase;
    }

    public void setSharedHttpsUrlBase(String sharedHttpsUrlBase) {
        this.sharedHttpsUrlBase = sharedHttpsUrlBase;
    }

    public boolean isSharedUseHttps() {
        return sharedUseHttps;
    }

    public void setSharedUseHttps(boolean sharedUseHttps) {
        this.sharedUseHttps = sharedUseHttps;
    }

}
