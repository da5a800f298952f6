package org.ixretia.reporting.rendering;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;

/**
 * Renders stored report documents and reads their data rows.
 */
public interface RenderingService {

    /**
     * Renders a document into the output's stream.
     *
     * @param mimeType            the requested format, one of the supported renderers' MIME types
     * @param renderingParameters rendering options, without their "rendering." prefix
     * @param baseUri             the base URL that links in the rendered output start from
     */
    void render(String definitionName, String documentName, String mimeType, Map renderingParameters,
                ReportOutput output, String baseUri, Locale locale) throws BirtException, IOException;

    /**
     * The rows of a document's data sets.
     *
     * @param dataset the result set to read, or null for all of them
     */
    DataRow[] extractData(String definitionName, String documentName, String dataset, Locale locale);

    RendererInfo[] getSupportedRenderers();

    /**
     * The renderer used when a request names no format.
     */
    RendererInfo getDefaultRenderer();
}
