package org.ixretia.reporting.model;

import java.io.PrintWriter;

import org.ixretia.reporting.model.atom.AtomCollectionBean;
import org.ixretia.reporting.model.atom.AtomDocumentBean;
import org.w3.x2005.atom.EntryDocument;

/**
 * The data rows of a report document, a feed of one entry per row.
 */
public class ReportDataRowsCollectionBean extends AtomCollectionBean {

    private ReportDataRowBean[] entries;

    public ReportDataRowsCollectionBean() {
    }

    public void setReportDataRows(ReportDataRowBean[] entries) {
        this.entries = entries;
    }

    protected AtomDocumentBean[] getEntries() {
        return entries;
    }

    protected void setEntries(EntryDocument.Entry[] atom) {
        entries = new ReportDataRowBean[atom.length];
        for (int i = 0; i < atom.length; i++) {
            entries[i] = new ReportDataRowBean(atom[i]);
        }
    }

    /**
     * Writes the rows as CSV (RFC 4180): a header of column names before the first row and before
     * each row of another result set, then one line per row. The writer is not flushed, so the
     * caller may still set response headers.
     */
    public void toCsv(PrintWriter out) {
        if (entries == null) {
            return;
        }
        String resultSet = null;
        for (int i = 0; i < entries.length; i++) {
            ReportDataCellBean[] cells = entries[i].getDataCells();
            if (cells == null) {
                continue;
            }
            if (i == 0 || !same(resultSet, entries[i].getResultSet())) {
                resultSet = entries[i].getResultSet();
                for (int j = 0; j < cells.length; j++) {
                    String name = cells[j].getColumnLabel() != null ? cells[j].getColumnLabel()
                            : cells[j].getColumnAlias() != null ? cells[j].getColumnAlias() : cells[j].getColumnName();
                    out.print((j > 0 ? "," : "") + csvField(name));
                }
                out.print("\r\n");
            }
            for (int j = 0; j < cells.length; j++) {
                out.print((j > 0 ? "," : "") + csvField(cells[j].getValue()));
            }
            out.print("\r\n");
        }
    }

    /**
     * A null value is an empty field; a value with a comma, quote or line break is quoted, its
     * quotes doubled.
     */
    private static String csvField(String value) {
        if (value == null) {
            return "";
        }
        if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            return value;
        }
        return '"' + value.replaceAll("\"", "\"\"") + '"';
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
