package org.ixretia.reporting.model;

import java.io.InputStream;

import org.ixretia.reporting.localization.L10nCommons;
import org.ixretia.reporting.model.atom.AtomDocumentBean;
import org.ixretia.reporting.model.type.TextBean;
import org.w3.x2005.atom.EntryDocument;

/**
 * A report library: its metadata and its content (.rptlibrary) as a stream.
 */
public class ReportLibraryBean extends AtomDocumentBean {

    protected InputStream rptlibrary;

    public ReportLibraryBean() {
    }

    /**
     * Copies every field; the library stream is shared, not read.
     */
    public ReportLibraryBean(ReportLibraryBean source) {
        super(source);
        rptlibrary = source.rptlibrary;
    }

    public ReportLibraryBean(EntryDocument.Entry entry) {
        fromAtom(entry);
    }

    /**
     * A new library with the default title.
     */
    public static ReportLibraryBean getDefaultInstance() {
        ReportLibraryBean bean = new ReportLibraryBean();
        bean.setTitle(new TextBean(new L10nCommons("ReportLibraryBean.defaultTitle").getString()));
        return bean;
    }

    public InputStream getRptlibrary() {
        return rptlibrary;
    }

    public void setRptlibrary(InputStream rptlibrary) {
        this.rptlibrary = rptlibrary;
    }
}
