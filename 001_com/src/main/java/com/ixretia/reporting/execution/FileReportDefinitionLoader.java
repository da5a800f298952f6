/*
 * Supplies report designs, libraries and translation bundles to the base loader from plain files
 * in one directory. Designs and libraries are looked up by name, and each resolved path must stay
 * inside the directory after canonicalization. Bundles are files named
 * "<name>_<locale>.properties" that sit next to the design or library.
 */
package com.ixretia.reporting.execution;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.ixretia.reporting.ReportingException;

public class FileReportDefinitionLoader extends ReportDefinitionLoaderImpl {

    private static final String BUNDLE_SUFFIX = ".properties"; //$NON-NLS-1$
    
    private File directory;
    
    public File getDirectory() {
        return directory;
    }
    
    public void setDirectory(File directory) {
        this.directory = directory;
    }
    
    public IReportRunnable load(String reportDefinitionName) {
        try {
            // The stream is closed after the base loader has parsed the design, whether or not
            // parsing succeeded.
            FileInputStream fileInput = new FileInputStream(resolveFile(reportDefinitionName));
            try {
                return load(fileInput, reportDefinitionName);
            } finally {
                fileInput.close();
            }
        } catch (IOException e) {
            throw new ReportingException(e);
        }
    }

    @Override
    protected InputStream getLibraryStream(String reportDefinitionName, String libraryName) {
        try {
            // The returned stream is left open for the base class, which closes it through
            // closeLibraryStream.
            return new FileInputStream(resolveFile(libraryName));
        } catch (IOException e) {
            throw new ReportingException(e);
        }
    }

    private File resolveFile(String name) throws IOException {
        File file = new File(directory, name);
        // A null directory means names are resolved against the working directory.
        File base = (directory != null ? directory : new File("")).getAbsoluteFile().getCanonicalFile();
        String basePath = base.getPath();
        // The trailing separator stops a sibling such as "/reports2/x" from passing as inside
        // "/reports".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // The canonical form removes ".." segments and follows links, so "../other" resolves
        // outside the base and is rejected as not found.
        if (!file.getAbsoluteFile().getCanonicalPath().startsWith(basePath)) {
            throw new FileNotFoundException(name);
        }
        return file;
    }

    @Override
    protected void closeLibraryStream(InputStream libraryStream) {
        try {
            libraryStream.close();
        } catch (IOException e) {
            throw new ReportingException(e);
        }
    }

    @Override
    protected ReportDefinitionBundle[] getReportBundles(String reportDefinitionName)
            throws ReportingException {
        final String prefix = reportDefinitionName + '_';
        File[] bundleFiles = directory.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix) && name.endsWith(BUNDLE_SUFFIX);
            }
        });
        try {
            ReportDefinitionBundle[] bundles = new ReportDefinitionBundle[bundleFiles.length];
            for (int i = 0; i < bundleFiles.length; i++) {
                File bundleFile = bundleFiles[i];
                // For report "sales" and the file "sales_en.properties", this yields "en", which
                // becomes the whole language argument of the Locale.
                String locale = bundleFile.getName().substring(prefix.length(),
                        bundleFile.getName().length() - BUNDLE_SUFFIX.length());
                Properties bundleProperties = new Properties();
                InputStream bundleInputStream = new FileInputStream(bundleFile);
                try {
                    bundleProperties.load(bundleInputStream);
                } finally {
                    bundleInputStream.close();
                }
                bundles[i] = new ReportDefinitionBundle(new Locale(locale), bundleProperties);
            }
            return bundles;
        } catch (IOException e) {
            throw new ReportingException(e);
        }
    }
    
    @Override
    protected ReportDefinitionBundle[] getLibraryBundles(String reportLibraryName)
            throws ReportingException {
        // Libraries use the same file naming as reports, keyed by library name.
        return getReportBundles(reportLibraryName);
    }
}
