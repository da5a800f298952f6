/*
 * Adapts a servlet response as a ReportOutput so rendered reports stream straight to the HTTP
 * client. render sets a content-disposition header from the document name and the mime type's
 * extension, then hands this object to the dispatcher's txRender and to its rendering service. The
 * renderer writes through getReportStream, which sets the content type and returns the response's
 * own stream. closeReportStream does nothing, so the stream is not closed here.
 */
package com.ixretia.reporting.rest.dispatch;

import com.ixretia.reporting.rest.resources.ReportDocumentDispatcher;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.core.exception.BirtException;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.rendering.RenderingService;
import org.ixretia.reporting.rendering.ReportOutput;

public class RestServletResponseReportOutput implements ReportOutput {
    private static final Log logger = LogFactory.getLog(RestServletResponseReportOutput.class);
    
    private String baseUri;
    private HttpServletResponse response;
    private HttpServletRequest request;
    private String mimeType;
    private String definitionName;
    private String documentName;
    private HashMap renderingParameters;
    private Locale locale;
    /**
     * Supplies the mime-type-to-extension lookup, txRender and the rendering service used by
     * render.
     */
    private ReportDocumentDispatcher tx;
    
    /**
     * Starts false and this class never changes it; doRedirect reports it.
     */
    public boolean doRedirect = false;

    public RestServletResponseReportOutput(RenderingService renderingService,
            HttpServletRequest request, HttpServletResponse response, String mimeType, String definitionName, 
            String documentName, HashMap renderingParameters, String baseUri, Locale locale,        
            ReportDocumentDispatcher tx) {
        this.response = response;
        this.mimeType = mimeType;
        this.definitionName = definitionName;
        this.documentName = documentName;
        this.request = request;
        this.renderingParameters = renderingParameters;
        this.baseUri = baseUri;
        this.locale = locale;
        this.tx = tx;
        
        logger.debug("Rendering output created for definition: " + definitionName);
    }
    
    public HttpServletResponse getResponse() {
        return response;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }
    
    public void closeReportStream(OutputStream reportStream) {
        // Do nothing
    }

    /**
     * Get OutputStream to render into.
     * 
     */
    public OutputStream getReportStream(String format) {
        try {
            // The content type is set before the stream is taken, since headers must precede any
            // output written to the response.
            response.setContentType(format); 
            return response.getOutputStream();
        } catch (IOException e) {
            // The IOException is wrapped in the unchecked ReportingException because this method
            // declares no checked exceptions.
            throw new ReportingException(e);
        }
    }

    public void render() throws BirtException, IOException {
        // Set de facto standard response header to suggest filename.
        String filename = this.documentName + tx.mimeTypeToFileExtensionMap(this.mimeType); 
        // The disposition is inline when the mime type maps to an extension and attachment
        // otherwise, followed by the document name joined with that extension.
        response.setHeader("content-disposition", 
                ((tx.mimeTypeToFileExtensionMap(this.mimeType) != null)?"inline":"attachment") +
                "; filename=" + filename);


        logger.debug("Content disposition header set to: " + filename + "(" + this.mimeType + " -> " + tx.mimeTypeToFileExtensionMap(this.mimeType) + ")");

        // This object is passed both as the output to render into and in place of the response
        // argument; afterwards the rendering service renders the report into the stream from
        // getReportStream.
        tx.txRender(definitionName, documentName, mimeType, renderingParameters, this, baseUri, locale, request, this);
        // Render report for transfer
        tx.getRenderingService().render(definitionName, documentName, mimeType, renderingParameters, this, baseUri, locale);
    }


    public boolean doRedirect() {
        return doRedirect;
    }
}
