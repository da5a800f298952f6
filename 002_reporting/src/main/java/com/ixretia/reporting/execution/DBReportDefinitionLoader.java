/*
 * Loads BIRT report designs, their libraries and their localized message bundles from database
 * stores instead of files. Three stores are injected through setters and must all be set before
 * any load call: one for report definitions, one for libraries and one for bundle content. The
 * definition store is read by name and supplies the design stream, its title, owner and id
 * metadata, and the "bundle" links whose languages choose which bundles to fetch. Each bundle is
 * read into a Properties object and paired with a Locale built from the link's language.
 */
package com.ixretia.reporting.execution;

import com.ixretia.reporting.localization.L10nWar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.script.ScriptException;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.LinkBean;
import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.model.ReportLibraryBean;
import org.ixretia.reporting.persistency.ReportBundleStore;
import org.ixretia.reporting.persistency.ReportDefinitionStore;
import org.ixretia.reporting.persistency.ReportLibraryStore;

/**
 * DB report definition loader.
 */
public class DBReportDefinitionLoader extends ReportDefinitionLoaderImpl {

    private ReportDefinitionStore reportDefinitionStore;

    private ReportLibraryStore reportLibraryStore;

    private ReportBundleStore reportBundleStore; 

    public ReportDefinitionStore getReportDefinitionStore() {
        return reportDefinitionStore;
    }

    public void setReportDefinitionStore(ReportDefinitionStore reportDefinitionStore) {
        this.reportDefinitionStore = reportDefinitionStore;
    }

    public ReportLibraryStore getReportLibraryStore() {
        return reportLibraryStore;
    }

    public void setReportLibraryStore(ReportLibraryStore reportLibraryStore) {
        this.reportLibraryStore = reportLibraryStore;
    }

    public ReportBundleStore getReportBundleStore() {
        return reportBundleStore;
    }

    public void setReportBundleStore(ReportBundleStore reportBundleStore) {
        this.reportBundleStore = reportBundleStore;
    }

    /**
     * Reads the definition record, parses its design through the inherited stream-based load, then
     * copies title, owner and id into user properties of the design instance so later steps can
     * read them.
     */
    public IReportRunnable load(String reportDefinitionName) {
        ReportDefinitionBean rdb = reportDefinitionStore.get(reportDefinitionName);
        InputStream stream = rdb.getRptdesign();
        // A record without design content is rejected with a localized error before any parsing
        // starts.
        if (stream == null) {
            throw new ReportingException(new L10nWar("DBReportDefinitionLoader.1"));
        }
        IReportRunnable reportRunnable = load(stream, reportDefinitionName);
        try {
            reportRunnable.getDesignInstance().setUserProperty(META_TITLE_PROPERTY_KEY,
                    rdb.getTitle().getText());
            reportRunnable.getDesignInstance().setUserProperty(META_OWNER_PROPERTY_KEY,
                    rdb.getOwner());
            reportRunnable.getDesignInstance().setUserProperty(META_ID_PROPERTY_KEY,
                    rdb.getId());
        } catch (ScriptException e) {
            throw new ReportingException(e);
        }
        return reportRunnable;
    }

    /**
     * Resolves the library by libraryName alone; reportDefinitionName does not affect which
     * library is returned.
     */
    protected InputStream getLibraryStream(String reportDefinitionName, String libraryName) {
        return reportLibraryStore.get(libraryName).getRptlibrary();
    }

    /**
     * Closes a stream obtained from getLibraryStream, turning an IOException into a
     * ReportingException.
     */
    protected void closeLibraryStream(InputStream libraryStream) {
        try {
            libraryStream.close();
        } catch (IOException e) {
            throw new ReportingException(e);
        }
    }

    /**
     * Builds one bundle per "bundle" link of the definition, in link order. For example, links
     * with languages "de" and "fr" give an array of two, with Locale("de") and Locale("fr") and
     * the properties stored for each. Returns null, not an empty array, when there are no such
     * links.
     */
    protected ReportDefinitionBundle[] getReportBundles(String reportDefinitionName) throws ReportingException {
        ReportDefinitionBean rdb = reportDefinitionStore.get(reportDefinitionName);
        LinkBean[] linkBeans = rdb.getLinkByRel("bundle");
        if (linkBeans == null || linkBeans.length <= 0) {
            return null;
        }
        try {
            ReportDefinitionBundle[] bundles = new ReportDefinitionBundle[linkBeans.length];
            for (int i = 0; i < linkBeans.length; i++) {
                LinkBean linkBean = linkBeans[i];
                String locale = linkBean.getLang();

                Properties bundle = new Properties();
                InputStream bundleStream = (InputStream) reportBundleStore.getDefinitionBundle(reportDefinitionName,
                        locale);
                // The finally block closes the bundle stream even when Properties.load fails; that
                // failure then reaches the outer catch.
                try {
                    bundle.load(bundleStream);
                } finally {
                    bundleStream.close();
                }
                bundles[i] = new ReportDefinitionBundle(new Locale(locale), bundle);
            }
            return bundles;
        } catch (IOException e) {
            throw new ReportingException(e);
        }
    }

    /**
     * Same steps as getReportBundles, but links come from the library record and content from the
     * store's library bundles.
     */
    protected ReportDefinitionBundle[] getLibraryBundles(String reportLibraryName) throws ReportingException {
        ReportLibraryBean libraryBean = reportLibraryStore.get(reportLibraryName);
        LinkBean[] linkBeans = libraryBean.getLinkByRel("bundle");
        if (linkBeans == null || linkBeans.length <= 0) {
            return null;
        }
        try {
            ReportDefinitionBundle[] bundles = new ReportDefinitionBundle[linkBeans.length];
            for (int i = 0; i < linkBeans.length; i++) {
                LinkBean linkBean = linkBeans[i];
                String locale = linkBean.getLang();
    
                Properties bundle = new Properties();
                InputStream bundleStream = (InputStream) reportBundleStore.getLibraryBundle(reportLibraryName,
                        locale);
                try {
                    bundle.load(bundleStream);
                } finally {
                    bundleStream.close();
                }
                bundles[i] = new ReportDefinitionBundle(new Locale(locale), bundle);
            }
            return bundles;
        } catch (IOException e) {
            throw new ReportingException(e);
        }
    }
}
