/*
 * Runs a report design with the report engine into a temporary document archive, then hands that
 * archive to the store as a self-deleting stream with an expiration date, and separately asks a
 * cleaner to prune older documents. execute loads the design through the loader, adds runtime
 * parameters, converts string parameters to their declared types and runs the task. It then calls
 * storeReportDocument through the current Spring proxy rather than directly. Any failure records
 * failed state 4 in the store before the exception leaves, and the temporary archive file is
 * removed either by the stream or by execute's finally block, whichever comes first.
 */
package com.ixretia.reporting.execution;

import com.ixretia.reporting.localization.L10nExecution;
import com.ixretia.reporting.tools.Profiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.core.archive.FileArchiveWriter;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefn;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;
import org.eclipse.birt.report.engine.api.ReportParameterConverter;
import org.eclipse.birt.report.model.api.ErrorDetail;
import org.springframework.aop.framework.AopContext;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.execution.ExecutionService;
import org.ixretia.reporting.execution.ExecutionServiceStore;
import org.ixretia.reporting.execution.ReportDefinitionLoader;
import org.ixretia.reporting.execution.ReportDocumentCleaner;

public class ExecutionServiceImpl implements ExecutionService {

    private static final Log logger = LogFactory.getLog(ExecutionServiceImpl.class);

    private IReportEngine reportEngine;

    private ReportDefinitionLoader loader;

    private File tempDirectory;

    private ExecutionServiceStore store;

    private ReportDocumentCleaner cleaner;

    /**
     * Default for clean; a true "cleaning" execution parameter can switch cleaning on for one
     * call, but a false one cannot switch it off.
     */
    private boolean cleaning;

    /**
     * Seconds: execute multiplies it by 1000 before adding it to the current time, unless the
     * "document-ttl" execution parameter overrides it.
     */
    private long reportDocumentDefaultTTL;

    /**
     * Shared by every call to createTempFileName to randomize temporary archive names.
     */
    private final Random random = new Random();

    private Profiler profiler;

    public IReportEngine getReportEngine() {
        return reportEngine;
    }

    public void setReportEngine(IReportEngine reportEngine) {
        this.reportEngine = reportEngine;
    }

    public Profiler getProfiler() {
        return profiler;
    }

    public void setProfiler(Profiler profiler) {
        this.profiler = profiler;
    }

    public ReportDefinitionLoader getLoader() {
        return loader;
    }

    public void setLoader(ReportDefinitionLoader loader) {
        this.loader = loader;
    }

    public File getTempDirectory() {
        return tempDirectory;
    }

    public void setTempDirectory(File tempDirectory) {
        this.tempDirectory = tempDirectory;
    }

    public ExecutionServiceStore getStore() {
        return store;
    }

    public void setStore(ExecutionServiceStore store) {
        this.store = store;
    }

    public ReportDocumentCleaner getCleaner() {
        return cleaner;
    }

    public void setCleaner(ReportDocumentCleaner cleaner) {
        this.cleaner = cleaner;
    }

    public boolean isCleaning() {
        return cleaning;
    }

    public void setCleaning(boolean cleaning) {
        this.cleaning = cleaning;
    }

    public long getReportDocumentDefaultTTL() {
        return reportDocumentDefaultTTL;
    }

    public void setReportDocumentDefaultTTL(long reportDocumentDefaultTTL) {
        this.reportDocumentDefaultTTL = reportDocumentDefaultTTL;
    }

    public void execute(String reportDefinitionName,
            String executionID, Map reportParameters, Map executionParameters,
            Locale locale) {
        logger.debug("Executing report definition '" + reportDefinitionName + "' (execution ID: " + executionID + ')');
        // Null maps and a null locale are replaced with empty maps and the JVM default locale, so
        // later puts and lookups never see null.
        if (reportParameters == null) {
            reportParameters = new HashMap();
        }
        if (executionParameters == null) {
            executionParameters = new HashMap();
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        FileArchiveWriter archive = null;
        IRunTask runTask = null;
        try {
            IReportRunnable reportDefinition = loader.load(reportDefinitionName);
            // These three entries go into the caller's own map when one was passed. They are added
            // before conversion, so they reach the run task as given unless the design declares
            // scalar parameters with the same names.
            reportParameters.put("runtime-report-definition-id",
                    reportDefinition.getProperty(ReportDefinitionLoader.META_ID_PROPERTY_KEY));
            reportParameters.put("runtime-report-definition-name",
                    reportDefinition.getProperty(ReportDefinitionLoader.META_TITLE_PROPERTY_KEY));
            reportParameters.put("runtime-report-execution-id",
                    executionID);
            // Design errors are only logged; execution still goes ahead with the loaded design.
            ErrorDetail[] errors = loader.getErrors(reportDefinition);
            if (errors != null && errors.length > 0) {
                for (int i = 0; i < errors.length; i++) {
                    ErrorDetail error = errors[i];
                    logger.warn(new L10nExecution("ExecutionServiceImpl.loader-error").arg(error.getErrorCode()).arg(reportDefinitionName).arg(error.toString()));
                }
            }
            runTask = reportEngine.createRunTask(reportDefinition);
            if (reportParameters != null && reportParameters.size() > 0) {
                // Rewrites string values in place to the design's declared types, parsing them
                // with the given locale.
                convertParameters(reportDefinition, reportParameters, locale);
            }
            logger.debug("Report parameters: " + reportParameters);
            runTask.setParameterValues(reportParameters);
            runTask.setLocale(locale);
            // The archive path is made unique within tempDirectory by createTempFileName.
            archive = new FileArchiveWriter(createTempFileName(executionID));
            try {
                // enter and leave are paired in try/finally so the profiler section is closed even
                // when run throws.
                Profiler.enter(profiler, reportDefinitionName, "BIRT execution");
                runTask.run(archive);
            } finally {
                Profiler.leave(profiler, reportDefinitionName, "BIRT execution");
            }
            // Errors the engine collected during the run do not make run throw. Throwing here
            // sends them through the catch blocks below, so the store records the failure.
            List executionErrors = runTask.getErrors();
            if (executionErrors != null && !executionErrors.isEmpty()) {
                throw new ReportingException(new L10nExecution("ExecutionServiceImpl.execution-error").arg(reportDefinitionName).arg(getErrorMessages(executionErrors)));
            }
            long ttl = reportDocumentDefaultTTL;
            Object ttlParam = executionParameters.get("document-ttl");
            if (ttlParam != null) {
                // For example, a "document-ttl" of 3600 gives an expiration date one hour after
                // this call.
                ttl = DataTypeUtil.toIntegerValue(ttlParam).longValue();
            }
            Date expirationDate = new Date();
            expirationDate.setTime(expirationDate.getTime() + (ttl * 1000));
            // Calling through the proxy lets any advice configured on storeReportDocument apply,
            // which a plain call on this would bypass. AopContext.currentProxy throws
            // IllegalStateException unless the proxy is exposed, and the cast needs a class-based
            // proxy.
            ExecutionServiceImpl txProxy = (ExecutionServiceImpl) AopContext.currentProxy();
            logger.debug("Execution parameters: " + executionParameters);
            txProxy.storeReportDocument(reportDefinitionName, executionID,
                    expirationDate, archive, executionParameters);
        } catch (RuntimeException e) {
            try {
                store.setFailedExecutionState(reportDefinitionName, executionID, 4, e);
            } catch (Exception ef) { // Do not alter the original exception
                logger.error(new L10nExecution("ExecutionServiceImpl.changing-state-failed"), ef);
            }
            throw e;
        } catch (Exception e) {
            try {
                store.setFailedExecutionState(reportDefinitionName, executionID, 4, e);
            } catch (Exception ef) { // Do not alter the original exception
                logger.error(new L10nExecution("ExecutionServiceImpl.changing-state-failed"), ef);
            }
            throw new ReportingException(e);
        } finally {
            // Runs on success and on failure. Deleting the archive file here covers the case where
            // storeReportDocument never opened or closed its stream, and File.delete just returns
            // false if the stream already removed the file.
            if (runTask != null) {
                runTask.close();
            }
            if (archive != null) {
                new File(archive.getName()).delete();
            }
            logger.debug("Execution is finished");
        }
    }

    /**
     * Reads per-call cleaning settings from executionParameters, which must not be null, and
     * passes them to the cleaner. A limit of -1 means the parameter was absent, and a
     * BirtException from the conversions is wrapped in ReportingException.
     */
    public void clean(String reportDefinitionName, String executionID,
            Map executionParameters, String user) {
        try {
            boolean execCleaning = cleaning;
            Object cleaningParam = executionParameters.get("cleaning");
            if (cleaningParam != null && DataTypeUtil.toBoolean(cleaningParam)) {
                execCleaning = true;
            }
            if (execCleaning) {
                int maxUserDocs = -1;
                Object param = executionParameters.get("maximum-user-documents");
                if (param != null) {
                    maxUserDocs = DataTypeUtil.toInteger(param);
                }
                String category = (String) executionParameters.get("cleaning-category");
                int maxCategoryUserDocs = -1;
                param = executionParameters.get("maximum-user-category-documents");
                if (param != null) {
                    maxCategoryUserDocs = DataTypeUtil.toInteger(param);
                }
                cleaner.clean(reportDefinitionName, user, maxUserDocs, category, maxCategoryUserDocs);
            }
        } catch (BirtException e) {
            throw new ReportingException(e);
        }
    }

    public void asyncExecuteAndClean(String reportDefinitionName,
            String executionID, Map reportParameters, Map executionParameters,
            Locale locale, String user) {
        // Always throws UnsupportedOperationException, so callers must use execute and clean.
        throw new UnsupportedOperationException();
    }

    /**
     * Loads the design afresh on each call and returns its parameter definitions through the
     * loader.
     */
    public IParameterDefn[] getParameterDefinitions(String reportDefinitionName) {
        IReportRunnable reportDefinition = loader.load(reportDefinitionName);
        return loader.getParameterDefinitions(reportDefinition);
    }

    /**
     * Converts only entries whose name matches a scalar parameter of the design; others keep their
     * values. Each converted value must be a String, since it is cast before parse. The parsed
     * object replaces it through Map.Entry.setValue, which changes the map during iteration
     * without a structural modification.
     */
    private void convertParameters(IReportRunnable reportDefinition,
            Map reportParameters, Locale locale) {
        IGetParameterDefinitionTask getParameterTask = null;
        try {
            getParameterTask = reportEngine.createGetParameterDefinitionTask(reportDefinition);
            Iterator iterator = reportParameters.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry parameter = (Map.Entry) iterator.next();
                IParameterDefnBase parameterDefn = getParameterTask.getParameterDefn((String) parameter.getKey());
                if (parameterDefn != null && parameterDefn.getParameterType() == IParameterDefnBase.SCALAR_PARAMETER) {
                    IScalarParameterDefn scalarParameterDefn = (IScalarParameterDefn) parameterDefn;
                    ReportParameterConverter reportParameterConverter = new ReportParameterConverter(
                            null, locale);
                    parameter.setValue(reportParameterConverter.parse((String) parameter.getValue(), scalarParameterDefn.getDataType()));
                }
            }
        } finally {
            // The definition task is closed even if parsing throws.
            if (getParameterTask != null) {
                getParameterTask.close();
            }
        }
    }

    /**
     * Joins the messages of the collected Throwables with the line separator and adds none at the
     * end. For two errors "A" and "B", the result is "A", a line break, then "B".
     */
    private static String getErrorMessages(List executionErrors) {
        StringWriter errorMessage = new StringWriter();
        PrintWriter printWriter = new PrintWriter(errorMessage);
        Iterator i = executionErrors.iterator();
        while (i.hasNext()) {
            Throwable error = (Throwable) i.next();
            if (i.hasNext()) {
                printWriter.println(error.getMessage());
            } else {
                printWriter.print(error.getMessage());
            }
        }
        printWriter.flush();
        printWriter.close();
        return errorMessage.toString();
    }

    /**
     * Protected and called through the proxy from execute. The state code is set before the
     * document is stored. The stream handed to the store owns the temporary file.
     */
    protected void storeReportDocument(String reportDefinitionName, String executionID,
            Date expirationDate, IDocArchiveWriter reportDocumentArchive, Map executionParameters)
            throws IOException {
        logger.debug("Storing report document (execution ID: " + executionID + ')');
        logger.debug("Temp file: " + reportDocumentArchive.getName());
        // Deletes the temporary archive file once the stream is exhausted or closed
        InputStream reportInput = new FilterInputStream(new FileInputStream(reportDocumentArchive.getName())) {

            // Guards close so the underlying close and the file deletion happen once. End of
            // stream, the store and the finally block below can each call close.
            private boolean closed;

            @Override
            public int read() throws IOException {
                int i = super.read();
                if (i == -1) {
                    close();
                }
                return i;
            }

            @Override
            public int read(byte[] b) throws IOException {
                // FilterInputStream.read(byte[]) calls the three-argument read on this object, so
                // reaching the end here may call close twice; the closed flag absorbs that.
                int i = super.read(b);
                if (i == -1) {
                    close();
                }
                return i;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int i = super.read(b, off, len);
                if (i == -1) {
                    close();
                }
                return i;
            }

            @Override
            public void close() throws IOException {
                if (!closed) {
                    super.close();
                    // Deletes by path after the file handle has been released by super.close.
                    new File(reportDocumentArchive.getName()).delete();
                    closed = true;
                }
            }

        };
        try {
            store.setExecutionState(reportDefinitionName, executionID, 3);
            store.storeReportDocument(reportDefinitionName, executionID, expirationDate,
                    reportInput);
        } finally {
            // The store may stop before the end of the stream, or fail before reading it.
            reportInput.close();
        }
    }

    /**
     * Builds "executionID-threadHash-random", for example "run7-48213-512". If that file exists,
     * random digits are appended until a free name is found, for example "run7-48213-5124093".
     */
    private String createTempFileName(String initialName) {
        StringBuffer buffer = new StringBuffer(initialName.length() + 25);
        buffer.append(initialName).append('-').append(Thread.currentThread().hashCode())
                .append('-').append(random.nextInt(10000));
        File tempFile = new File(tempDirectory, buffer.toString());
        synchronized (this) {
            while (tempFile.exists()) {
                buffer.append(random.nextInt(10000));
                tempFile = new File(tempDirectory, buffer.toString());
            }
        }
        return tempFile.getAbsolutePath();
    }

}
