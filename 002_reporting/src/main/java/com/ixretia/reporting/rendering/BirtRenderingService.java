/*
 * Serves rendering and data extraction for stored report documents. render and extractData follow
 * one path: openDocument checks that the execution has finished, copies the stored bytes into a
 * fresh temporary file and opens it in the engine, and close releases the task, the document and
 * the file in a finally block. getFormat and getSupportedRenderers translate between MIME types
 * and the engine's output formats. While rendering, ResourceImageHandler turns each image into a
 * stored resource and returns the URL that the output embeds.
 */
package com.ixretia.reporting.rendering;

import com.ixretia.reporting.RestErrorCodes;
import com.ixretia.reporting.localization.L10nWar;
import com.ixretia.reporting.persistency.rdbms.ResourceRdbmsStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.HTMLImageHandler;
import org.eclipse.birt.report.engine.api.IDataExtractionTask;
import org.eclipse.birt.report.engine.api.IDataIterator;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IExtractionResults;
import org.eclipse.birt.report.engine.api.IImage;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IResultMetaData;
import org.eclipse.birt.report.engine.api.IResultSetItem;
import org.eclipse.birt.report.engine.api.RenderOption;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.ReportDocumentBean;
import org.ixretia.reporting.persistency.ReportDocumentStore;
import org.ixretia.reporting.rendering.DataRow;
import org.ixretia.reporting.rendering.DataRow.Cell;
import org.ixretia.reporting.rendering.RendererInfo;
import org.ixretia.reporting.rendering.RenderingService;
import org.ixretia.reporting.rendering.ReportOutput;

/**
 * Renders the report documents kept in the document rows through the BIRT engine. A document is
 * copied into a temporary file for the engine to open. The images of rendered output are kept as
 * resources of the document, named after their content, and linked under the document's URL.
 */
public class BirtRenderingService implements RenderingService {

    private static final Log logger = LogFactory.getLog(BirtRenderingService.class);

    /**
     * Provides the formats, MIME types and tasks; it must be set before any method is called.
     */
    private IReportEngine reportEngine;

    private ReportDocumentStore documentStore;

    /**
     * Holds the stored images; its session manager is also used to look them up.
     */
    private ResourceRdbmsStore resourceStore;

    public IReportEngine getReportEngine() {
        return reportEngine;
    }

    public void setReportEngine(IReportEngine reportEngine) {
        this.reportEngine = reportEngine;
    }

    public ReportDocumentStore getDocumentStore() {
        return documentStore;
    }

    public void setDocumentStore(ReportDocumentStore documentStore) {
        this.documentStore = documentStore;
    }

    public ResourceRdbmsStore getResourceStore() {
        return resourceStore;
    }

    public void setResourceStore(ResourceRdbmsStore resourceStore) {
        this.resourceStore = resourceStore;
    }

    /**
     * The rendering parameters become options of the render task; the format, stream and image
     * handler set here take precedence.
     */
    public void render(String definitionName, String documentName, String mimeType, Map renderingParameters,
            ReportOutput output, String baseUri, Locale locale) throws BirtException, IOException {
        // The format is resolved before the temporary file is created, so an unsupported MIME type
        // fails without leaving a file behind.
        String format = getFormat(mimeType);
        // The file is created outside the try, but close in finally still removes it if opening or
        // rendering fails.
        File file = File.createTempFile("document", ".rptdocument");
        IReportDocument document = null;
        IRenderTask task = null;
        try {
            document = openDocument(definitionName, documentName, file);
            task = reportEngine.createRenderTask(document);
            RenderOption options = new RenderOption();
            if (renderingParameters != null) {
                options.getOptions().putAll(renderingParameters);
            }
            options.setOutputFormat(format);
            options.setImageHandler(new ResourceImageHandler(definitionName, documentName,
                    baseUri + "/rest/reports/" + definitionName + "/documents/" + documentName + '/'));
            // The stream comes from the output for this MIME type and is handed back to the output
            // once rendering has finished.
            OutputStream stream = output.getReportStream(mimeType);
            options.setOutputStream(stream);
            task.setRenderOption(options);
            task.setLocale(locale);
            task.render();
            output.closeReportStream(stream);
        } finally {
            close(task, document, file);
        }
    }

    /**
     * Row IDs are URNs of the definition, document, result set and row number.
     */
    public DataRow[] extractData(String definitionName, String documentName, String dataset, Locale locale) {
        File file = null;
        IReportDocument document = null;
        IDataExtractionTask task = null;
        try {
            // Here the file is created inside the try, so close receives null for it if creation
            // fails.
            file = File.createTempFile("document", ".rptdocument");
            document = openDocument(definitionName, documentName, file);
            task = reportEngine.createDataExtractionTask(document);
            task.setLocale(locale);
            List rows = new ArrayList();
            for (Iterator i = task.getResultSetList().iterator(); i.hasNext();) {
                String resultSet = ((IResultSetItem) i.next()).getResultSetName();
                // A null or empty dataset selects every result set; otherwise only the result set
                // with exactly that name is read.
                if (dataset != null && dataset.length() > 0 && !dataset.equals(resultSet)) {
                    continue;
                }
                task.selectResultSet(resultSet);
                IExtractionResults results = task.extract();
                IResultMetaData metaData = results.getResultMetaData();
                IDataIterator iterator = results.nextResultIterator();
                // The row counter restarts at 0 for each result set, so the second customers row
                // of document d1 of sales gets the ID
                // urn:com:ixretia:reporting:datarow:sales:d1:customers:1.
                for (int row = 0; iterator != null && iterator.next(); row++) {
                    // Columns are read by zero-based index c against the result metadata.
                    Cell[] cells = new Cell[metaData.getColumnCount()];
                    for (int c = 0; c < cells.length; c++) {
                        String name = metaData.getColumnName(c);
                        Object value = iterator.getValue(c);
                        // Values are formatted as text in the request locale; a null value stays
                        // null and does not become a string.
                        cells[c] = new Cell(name, metaData.getColumnAlias(c), metaData.getColumnLabel(c),
                                value == null ? null : DataTypeUtil.toString(value, locale),
                                name.toLowerCase(Locale.ENGLISH).startsWith("link_"));
                    }
                    rows.add(new DataRow("urn:com:ixretia:reporting:datarow:" + definitionName + ':'
                            + documentName + ':' + resultSet + ':' + row, resultSet, cells));
                }
                if (iterator != null) {
                    iterator.close();
                }
                results.close();
            }
            return (DataRow[]) rows.toArray(new DataRow[rows.size()]);
        } catch (BirtException e) {
            throw new ReportingException(e);
        } catch (IOException e) {
            throw new ReportingException(e);
        } finally {
            close(task, document, file);
        }
    }

    /**
     * One renderer per MIME type; formats of two emitters may share one.
     */
    public RendererInfo[] getSupportedRenderers() {
        String[] formats = reportEngine.getSupportedFormats();
        // Keeps the order in which the engine lists its formats while collapsing repeated MIME
        // types.
        Set mimeTypes = new LinkedHashSet();
        for (int i = 0; i < formats.length; i++) {
            mimeTypes.add(reportEngine.getMIMEType(formats[i]));
        }
        RendererInfo[] renderers = new RendererInfo[mimeTypes.size()];
        Iterator i = mimeTypes.iterator();
        // The iterator is walked exactly size() times, so each MIME type gets one RendererInfo.
        for (int r = 0; r < renderers.length; r++) {
            renderers[r] = new RendererInfo((String) i.next());
        }
        return renderers;
    }

    public RendererInfo getDefaultRenderer() {
        return new RendererInfo(reportEngine.getMIMEType("html"));
    }

    /**
     * The engine's format of a MIME type.
     */
    private String getFormat(String mimeType) {
        String[] formats = reportEngine.getSupportedFormats();
        for (int i = 0; i < formats.length; i++) {
            // Matching is exact and case-sensitive, and the first format with that MIME type wins.
            if (reportEngine.getMIMEType(formats[i]).equals(mimeType)) {
                return formats[i];
            }
        }
        throw new ReportingException(new L10nWar("BirtRenderingService.unsupportedFormat").arg(mimeType),
                RestErrorCodes.REST_INVALID_CONTENT_TYPE);
    }

    /**
     * Copies the document of a finished execution into the file and opens it.
     */
    private IReportDocument openDocument(String definitionName, String documentName, File file)
            throws IOException, BirtException {
        ReportDocumentBean bean = (ReportDocumentBean) documentStore.get(definitionName, documentName, null);
        // The state is checked before any bytes are read, so an unfinished document is never
        // copied.
        if (!bean.isExecutionFinished()) {
            throw new ReportingException(new L10nWar("BirtRenderingService.executionNotFinished")
                    .arg(definitionName + '/' + documentName), RestErrorCodes.EXEC_NOT_FINISHED);
        }
        InputStream data = bean.getDataStream();
        try {
            // createTempFile has already made an empty file, so without REPLACE_EXISTING the copy
            // would fail because the target exists.
            Files.copy(data, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // The stored stream is closed even when copying fails.
            data.close();
        }
        // The engine opens the copy by its path, so the file has to stay until close has closed
        // the document.
        return reportEngine.openReportDocument(file.getPath());
    }

    private static void close(IEngineTask task, IReportDocument document, File file) {
        // The task is closed first because it works on the document, and the file is deleted last,
        // after the engine has let go of it; each step skips null, so close also works when setup
        // failed partway.
        if (task != null) {
            task.close();
        }
        if (document != null) {
            document.close();
        }
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Keeps each image as a resource of the document, once, and links it by its URL.
     */
    private class ResourceImageHandler extends HTMLImageHandler {

        private final String definitionName;

        private final String documentName;

        /**
         * Prefix built in render, ending with a slash, to which an image name is appended.
         */
        private final String documentUrl;

        ResourceImageHandler(String definitionName, String documentName, String documentUrl) {
            this.definitionName = definitionName;
            this.documentName = documentName;
            this.documentUrl = documentUrl;
        }

        public String onDesignImage(IImage image, Object context) {
            return store(image);
        }

        public String onDocImage(IImage image, Object context) {
            return store(image);
        }

        public String onFileImage(IImage image, Object context) {
            return store(image);
        }

        public String onCustomImage(IImage image, Object context) {
            return store(image);
        }

        public String onURLImage(IImage image, Object context) {
            // External images are neither stored nor renamed; their ID is returned as the link.
            return image.getID();
        }

        private String store(IImage image) {
            byte[] data = image.getImageData();
            String name;
            try {
                // The name is the MD5 digest of the bytes in hex plus the image extension, so
                // identical images map to one name; BigInteger drops leading zeros, but it does so
                // the same way for equal bytes, so lookups still match.
                name = "image-" + new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)).toString(16)
                        + (image.getExtension() != null ? image.getExtension() : "");
            } catch (NoSuchAlgorithmException e) {
                throw new ReportingException(e);
            }
            // The name is looked up under this definition and document first, so an image rendered
            // again is not stored twice.
            if (ResourceRdbmsStore.getResourceBean(resourceStore.getSessionManager(), definitionName,
                    documentName, name) == null) {
                logger.debug("Storing image " + name + " of " + definitionName + '/' + documentName);
                resourceStore.create(definitionName, documentName, data, name, image.getMimeType());
            }
            // The rendered output embeds this URL for the image.
            return documentUrl + name;
        }
    }
}
