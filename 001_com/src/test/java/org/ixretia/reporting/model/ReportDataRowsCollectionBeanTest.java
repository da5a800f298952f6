/*
 * Checks the CSV that ReportDataRowsCollectionBean writes for rows that come from two result sets.
 */
package org.ixretia.reporting.model;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

/**
 * Data rows go to CSV.
 */
public class ReportDataRowsCollectionBeanTest {

    /**
     * columns must be at least as long as values; each cell gets a name and a value but no label.
     */
    private static ReportDataRowBean row(String resultSet, String[] columns, String[] values) {
        ReportDataCellBean[] cells = new ReportDataCellBean[values.length];
        for (int i = 0; i < values.length; i++) {
            cells[i] = new ReportDataCellBean();
            cells[i].setColumnName(columns[i]);
            cells[i].setValue(values[i]);
        }
        ReportDataRowBean row = new ReportDataRowBean();
        row.setResultSet(resultSet);
        row.setDataCells(cells);
        return row;
    }

    @Test
    public void rowsToCsv() {
        ReportDataRowsCollectionBean bean = new ReportDataRowsCollectionBean();
        String[] columns = {"NAME", "CITY"};
        ReportDataRowBean first = row("customers", columns, new String[] {"Acme, Inc.", "Oslo"});
        first.getDataCells()[1].setColumnLabel("City");
        bean.setReportDataRows(new ReportDataRowBean[] {
            first,
            row("customers", columns, new String[] {"Say \"hi\"", null}),
            row("orders", new String[] {"ID"}, new String[] {"17"})});

        StringWriter out = new StringWriter();
        bean.toCsv(new PrintWriter(out));

        // The expected text has a header before each result set, the City label in place of its
        // column name, quotes around a value with a comma, doubled inner quotes, an empty field
        // for null and CRLF line ends.
        assertEquals("NAME,City\r\n\"Acme, Inc.\",Oslo\r\n\"Say \"\"hi\"\"\",\r\nID\r\n17\r\n", out.toString());
    }
}
