/*
 * Opens a report design through the report engine and then fills in what the design refers to:
 * translations from properties bundles, and libraries that the model could not load on its own.
 * Subclasses decide where library streams and bundles come from through the four abstract methods.
 * Libraries are walked recursively, and each invalid one is reopened from its stream in the same
 * session and swapped in at its old position. The semantic check runs again only if some library
 * was replaced. The class also exposes the design's parameter definitions and model errors.
 */
package com.ixretia.reporting.execution;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefn;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.model.api.ErrorDetail;
import org.eclipse.birt.report.model.api.ModelException;
import org.eclipse.birt.report.model.core.Module;
import org.eclipse.birt.report.model.elements.Library;
import org.eclipse.birt.report.model.elements.Translation;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.execution.ReportDefinitionLoader;

public abstract class ReportDefinitionLoaderImpl implements ReportDefinitionLoader {
    
    private static final Log logger = LogFactory.getLog(ReportDefinitionLoaderImpl.class);
    
    private IReportEngine reportEngine;
    
    public IReportEngine getReportEngine() {
        return reportEngine;
    }
    
    public void setReportEngine(IReportEngine reportEngine) {
        this.reportEngine = reportEngine;
    }
    
    public IReportRunnable load(InputStream input, String reportDefinitionName) {
        logger.debug("Loading report design: " + reportDefinitionName);
        try {
            // Report bundles are added before libraries are resolved; library bundles are added
            // during that walk.
            IReportRunnable reportDesign = reportEngine.openReportDesign(reportDefinitionName,
                    input);
            Module reportModule = reportDesign.getDesignHandle().getModule();
            resolveBundles(reportDefinitionName, reportModule, false);
            // Re-running the semantic check refreshes the module's error list, so getErrors
            // reflects the replaced libraries rather than the failed loads.
            if (resolveLibraries(reportDefinitionName, reportModule)) {
                reportModule.semanticCheck(reportModule);
            }
            return reportDesign;
        } catch (EngineException e) {
            throw new ReportingException(e);
        } catch (ModelException e) {
            throw new ReportingException(e);
        } catch (IOException e) {
            throw new ReportingException(e);
        }
    }
    
    public IParameterDefn[] getParameterDefinitions(IReportRunnable reportDesign) {
        IGetParameterDefinitionTask getParameterTask = null;
        try {
            getParameterTask = reportEngine.createGetParameterDefinitionTask(reportDesign);
            Collection defns = getParameterTask.getParameterDefns(false);
            return (IParameterDefn[]) defns.toArray(new IParameterDefn[defns.size()]);
        } finally {
            getParameterTask.close();
        }
    }

    public ErrorDetail[] getErrors(IReportRunnable reportDesign) {
        List errorList = reportDesign.getDesignHandle().getModule().getErrorList();
        // Gives an empty array when the model recorded no errors.
        return (ErrorDetail[]) errorList.toArray(new ErrorDetail[errorList.size()]);
    }

    /**
     * Returns true when this module or any nested library had a library replaced.
     */
    private boolean resolveLibraries(String reportDefinitionName, Module module)
            throws ModelException, IOException {
        boolean changedSomething = false;
        List libraries = module.getLibraries();
        for (int i = 0; i < libraries.size(); i++) {
            Library library = (Library) libraries.get(i);
            String libName = getLibraryName(library);
            // Only libraries marked invalid are reopened; valid ones are kept but still get their
            // bundles and nested libraries resolved.
            if (!library.isValid()) {
                logger.debug("Resolving report library: " + libName);
                InputStream libraryInput = getLibraryStream(reportDefinitionName, libName);
                Library newLibrary;
                try {
                    newLibrary = module.getSession().openLibrary(libName, libraryInput);
                } finally {
                    // openLibrary may already have closed the stream, so it is closed here only
                    // while still open.
                    if (!isStreamClosed(libraryInput)) {
                        closeLibraryStream(libraryInput);
                    }
                }
                // The new library takes over the namespace and host of the one it replaces.
                // Inserting it at index i keeps the library order, so the loop continues with the
                // next entry.
                newLibrary.setNamespace(library.getNamespace());
                newLibrary.setHost(library.getHost());
                module.dropLibrary(library);
                library = newLibrary;
                module.insertLibrary(library, i);
                changedSomething = true;
            }
            resolveBundles(libName, library, true);
            // The recursive call comes first in the || so nested libraries are resolved even when
            // changedSomething is already true.
            changedSomething = resolveLibraries(reportDefinitionName, library) || changedSomething;
        }
        return changedSomething;
    }

    /**
     * available() on a closed stream throws, as FileInputStream does; any exception is treated as
     * closed.
     */
    private boolean isStreamClosed(InputStream inputStream) {
        try {
            inputStream.available();
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    /**
     * Strips the directory part, looking for a backslash first and for a forward slash only if
     * none is found. For example, "libs/common.rptlibrary" becomes "common.rptlibrary".
     */
    private static String getLibraryName(Library library) {
        String name = library.getFileName();
        int nameStart = name.lastIndexOf('\\');
        if (nameStart == -1) {
            nameStart = name.lastIndexOf('/');
        }
        if (nameStart != -1) {
            name = name.substring(nameStart + 1);
        }
        return name;
    }

    private void resolveBundles(String reportDefinitionOrLibraryName, Module module,
            boolean isLibrary) {
        ReportDefinitionBundle[] bundles;
        if (isLibrary) {
            bundles = getLibraryBundles(reportDefinitionOrLibraryName);
        } else {
            bundles = getReportBundles(reportDefinitionOrLibraryName);
        }
        // A subclass may return null, in which case no translations are added.
        if (bundles != null) {
            for (int i = 0; i < bundles.length; i++) {
                Locale locale = bundles[i].getLocale();
                logger.debug("Adding resource bundle '" + locale + "' for "
                        + reportDefinitionOrLibraryName);
                Properties bundle = bundles[i].getBundle();
                Iterator bi = bundle.entrySet().iterator();
                while (bi.hasNext()) {
                    Map.Entry bundleitem = (Map.Entry)bi.next();
                    module.addTranslation(new Translation((String) bundleitem.getKey(), locale.toString(), (String) bundleitem.getValue()));
                    // Each entry of the "en" bundle is also added with a null locale, besides its
                    // "en" translation.
                    if ("en".equals(locale.toString())) {
                        module.addTranslation(new Translation((String) bundleitem.getKey(), null, (String) bundleitem.getValue()));
                    }
                }
            }
        }
    }

    /**
     * Must return an open stream for the library; the caller closes it through closeLibraryStream
     * unless it is already closed.
     */
    protected abstract InputStream getLibraryStream(String reportDefinitionName,
            String libraryName) throws ReportingException;

    protected abstract void closeLibraryStream(InputStream libraryStream)
            throws ReportingException;

    protected abstract ReportDefinitionBundle[] getReportBundles(String reportDefinitionName)
            throws ReportingException;
    
    protected abstract ReportDefinitionBundle[] getLibraryBundles(String reportLibraryName)
            throws ReportingException;

}
