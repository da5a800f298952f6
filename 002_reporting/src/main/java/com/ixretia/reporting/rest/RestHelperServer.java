package com.ixretia.reporting.rest;

import com.ixretia.reporting.RestErrorCodes;
import com.ixretia.reporting.localization.L10nWar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.ixretia.reporting.ReportingException;

/**
 * Helpers of the REST dispatchers.
 */
public final class RestHelperServer {

    /**
     * The types an Atom resource is answered in, looked for in the Accept header in this order.
     */
    private static final String[] ACCEPTED_MIMES = new String[] {
            "application/atom+xml", "application/json", "text/javascript", "application/javascript",
            "application/xhtml+xml", "text/xml"
    };

    private RestHelperServer() {
    }

    /**
     * The content type of an Atom resource's response: the "alt" parameter when given, else the
     * first of the known types the Accept header names, else Atom.
     */
    public static String atomHttpAcceptToContentType(HttpServletRequest request) {
        String alt = request.getParameter("alt");
        if (alt != null && alt.length() > 0) {
            return alt;
        }
        String accept = request.getHeader("accept");
        if (accept != null) {
            for (int i = 0; i < ACCEPTED_MIMES.length; i++) {
                if (accept.indexOf(ACCEPTED_MIMES[i]) != -1) {
                    return ACCEPTED_MIMES[i];
                }
            }
        }
        return "application/atom+xml";
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] inputStreamToByteArray(InputStream in) throws IOException {
        try {
            return IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
    }

    /**
     * Reads a request body, which must not be empty.
     */
    public static byte[] validatingInputStreamToByteArray(InputStream in) throws IOException {
        byte[] bytes = inputStreamToByteArray(in);
        if (bytes.length == 0) {
            throw new ReportingException(new L10nWar("RestHelperServer.emptyContent"), RestErrorCodes.EMPTY_CONTENT);
        }
        return bytes;
    }

    /**
     * Reads a request body, which must be an XML document whose root element is in the given
     * namespace.
     */
    public static byte[] validatingInputStreamToByteArray(InputStream in, String namespace) throws IOException {
        byte[] bytes = validatingInputStreamToByteArray(in);
        String rootNamespace;
        try {
            XmlCursor cursor = XmlObject.Factory.parse(new ByteArrayInputStream(bytes)).newCursor();
            cursor.toFirstChild();
            rootNamespace = cursor.getName().getNamespaceURI();
            cursor.dispose();
        } catch (XmlException e) {
            throw new ReportingException(new L10nWar("RestHelperServer.malformedXml").arg(e.getMessage()),
                    RestErrorCodes.MALFORMED_XML_ERROR);
        }
        if (!namespace.equals(rootNamespace)) {
            throw new ReportingException(new L10nWar("RestHelperServer.wrongNamespace").arg(rootNamespace).arg(namespace),
                    RestErrorCodes.MALFORMED_XML_ERROR);
        }
        return bytes;
    }

    /**
     * Escapes the characters that are markup in HTML text and attributes; null gives "".
     */
    public static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
