/*
 * A data row as an Atom entry. The base class handles the common entry content, and this class
 * adds the row's result-set name and its cells to both the Atom form and the JSON form. writeAtom
 * and readAtom call super first, so the common fields are in place before the row's own are added.
 * Each cell carries a column name, alias and label, and its value as text.
 */
package org.ixretia.reporting.model;

import org.ixretia.reporting.model.atom.AtomDocumentBean;
import org.ixretia.reporting.model.atom.AtomOptions;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3.x2005.atom.CommonType;
import org.w3.x2005.atom.EntryDocument;

import com.ixretia.x2007.x01.reporting.DataCellDocument;

/**
 * One data row of a report document, an entry with the row's cells and the name of its result
 * set.
 */
public class ReportDataRowBean extends AtomDocumentBean {

    private String resultSet;
    private ReportDataCellBean[] dataCells;

    public ReportDataRowBean() {
    }

    public ReportDataRowBean(EntryDocument.Entry entry) {
        // The bean is filled from the entry through the base class's fromAtom.
        fromAtom(entry);
    }

    public String getResultSet() {
        return resultSet;
    }

    public void setResultSet(String resultSet) {
        this.resultSet = resultSet;
    }

    public ReportDataCellBean[] getDataCells() {
        return dataCells;
    }

    public void setDataCells(ReportDataCellBean[] dataCells) {
        this.dataCells = dataCells;
    }

    protected void writeAtom(CommonType atom, AtomOptions options) {
        super.writeAtom(atom, options);
        // The result set is written only when set, so a null name leaves no element.
        if (resultSet != null) {
            atom.addResultSet(resultSet);
        }
        if (dataCells != null) {
            for (int i = 0; i < dataCells.length; i++) {
                // Every cell becomes one element, even one whose fields are all null; only its
                // null fields are left unset.
                DataCellDocument.DataCell cell = atom.addNewDataCell();
                if (dataCells[i].getColumnName() != null) {
                    cell.setColumnName(dataCells[i].getColumnName());
                }
                if (dataCells[i].getColumnAlias() != null) {
                    cell.setColumnAlias(dataCells[i].getColumnAlias());
                }
                if (dataCells[i].getColumnLabel() != null) {
                    cell.setColumnLabel(dataCells[i].getColumnLabel());
                }
                if (dataCells[i].getValue() != null) {
                    cell.setStringValue(dataCells[i].getValue());
                }
            }
        }
    }

    protected void readAtom(CommonType atom) {
        super.readAtom(atom);
        // Only the first result-set element is read; any others are ignored.
        resultSet = atom.sizeOfResultSetArray() > 0 ? atom.getResultSetArray(0) : null;
        DataCellDocument.DataCell[] cells = atom.getDataCellArray();
        // An entry without cells reads back as a null array, not an empty one; with zero cells the
        // loop below never runs, so the null is never indexed.
        dataCells = cells.length == 0 ? null : new ReportDataCellBean[cells.length];
        for (int i = 0; i < cells.length; i++) {
            dataCells[i] = new ReportDataCellBean();
            dataCells[i].setColumnName(cells[i].getColumnName());
            dataCells[i].setColumnAlias(cells[i].getColumnAlias());
            dataCells[i].setColumnLabel(cells[i].getColumnLabel());
            dataCells[i].setValue(cells[i].getStringValue());
        }
    }

    public JSONObject toJson() {
        JSONObject json = super.toJson();
        // org.json's put with a null value removes the key, so a row without a result set has no
        // resultSet key.
        json.put("resultSet", resultSet);
        if (dataCells != null) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < dataCells.length; i++) {
                // The bean constructor of JSONObject reads the public getters, giving the keys
                // columnName, columnAlias, columnLabel and value, and skips any that return null.
                array.put(new JSONObject(dataCells[i]));
            }
            json.put("dataCells", array);
        }
        return json;
    }
}
