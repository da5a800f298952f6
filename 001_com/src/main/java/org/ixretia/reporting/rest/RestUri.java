package org.ixretia.reporting.rest;

/**
 * A REST request URL (or its path) taken apart against the context path. The recognised forms
 * are, below <code>/rest</code> or <code>/restSecure</code>:
 * <code>/reports/{definition}[/bundle | /documents[/{document}[/{resource}]] |
 * /executions[/{execution}]]</code> and <code>/libraries/{library}[/bundle]</code>. Trailing
 * slashes are ignored.
 */
public class RestUri {

    private String uri;

    private String baseUri;

    /**
     * The path segments below the context path, e.g. rest, reports, r1, documents, d1.
     */
    private String[] segments = new String[0];

    public RestUri() {
    }

    /**
     * @param url     a full request URL or a request URI, both starting with the context path
     * @param context the context path, e.g. "/soa/reporting"
     */
    public RestUri(String url, String context) {
        uri = normalizeUri(url);
        String path = uri;
        int scheme = path.indexOf("://");
        if (scheme != -1) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash != -1 ? path.substring(slash) : "";
        }
        path = stripContextPath(context, path);
        String prefix = uri.substring(0, uri.length() - path.length());
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.length() > 0) {
            segments = path.split("/");
            baseUri = prefix + "/" + segments[0];
        } else {
            baseUri = prefix;
        }
    }

    private String segment(int index) {
        return index < segments.length ? segments[index] : null;
    }

    private boolean isRest(String collection, int length) {
        return ("rest".equals(segment(0)) || "restSecure".equals(segment(0)))
                && collection.equals(segment(1)) && segments.length == length;
    }

    public boolean isDefinitionUri() {
        return isRest("reports", 3);
    }

    public boolean isDefinitionBundleUri() {
        return isRest("reports", 4) && "bundle".equals(segment(3));
    }

    public boolean isDocumentsCollectionUri() {
        return isRest("reports", 4) && "documents".equals(segment(3));
    }

    public boolean isDocumentUri() {
        return isRest("reports", 5) && "documents".equals(segment(3));
    }

    public boolean isResourceUri() {
        return isRest("reports", 6) && "documents".equals(segment(3));
    }

    public boolean isExecutionsCollectionUri() {
        return isRest("reports", 4) && "executions".equals(segment(3));
    }

    public boolean isExecutionUri() {
        return isRest("reports", 5) && "executions".equals(segment(3));
    }

    public boolean isLibraryUri() {
        return isRest("libraries", 3);
    }

    public boolean isLibraryBundleUri() {
        return isRest("libraries", 4) && "bundle".equals(segment(3));
    }

    public String getDefinitionName() {
        return "reports".equals(segment(1)) ? segment(2) : null;
    }

    public String getDocumentName() {
        return "documents".equals(segment(3)) ? segment(4) : null;
    }

    public String getExecutionName() {
        return "executions".equals(segment(3)) ? segment(4) : null;
    }

    public String getResourceName() {
        return "documents".equals(segment(3)) ? segment(5) : null;
    }

    public String getLibraryName() {
        return "libraries".equals(segment(1)) ? segment(2) : null;
    }

    /**
     * The URL up to and including the REST root, e.g. "http://host/soa/reporting/rest".
     */
    public String getBaseUri() {
        return baseUri;
    }

    /**
     * The URL without trailing slashes.
     */
    public String toString() {
        return uri;
    }

    /**
     * The request URI without the leading context path.
     */
    public static String stripContextPath(String contextPath, String requestUri) {
        if (contextPath != null && requestUri.startsWith(contextPath)) {
            return requestUri.substring(contextPath.length());
        }
        return requestUri;
    }

    /**
     * Whether the request URI ends with one of the given paths.
     */
    public static boolean matchUri(String requestUri, String[] uris) {
        for (int i = 0; i < uris.length; i++) {
            if (requestUri.endsWith(uris[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the last name, e.g. ".../documents/d1/" gives ".../documents".
     */
    public static String stripName(String uri) {
        String normalized = normalizeUri(uri);
        int slash = normalized.lastIndexOf('/');
        return slash != -1 ? normalized.substring(0, slash) : normalized;
    }

    /**
     * Drops trailing slashes.
     */
    public static String normalizeUri(String uri) {
        int end = uri.length();
        while (end > 0 && uri.charAt(end - 1) == '/') {
            end--;
        }
        return uri.substring(0, end);
    }
}
