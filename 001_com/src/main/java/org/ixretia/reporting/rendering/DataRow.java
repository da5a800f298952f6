package org.ixretia.reporting.rendering;

/**
 * One row of a report document's result set.
 */
public class DataRow {

    private final String id;

    private final String resultSet;

    private final Cell[] cells;

    public DataRow(String id, String resultSet, Cell[] cells) {
        this.id = id;
        this.resultSet = resultSet;
        this.cells = cells;
    }

    public String getID() {
        return id;
    }

    /**
     * The name of the result set the row belongs to.
     */
    public String getResultSet() {
        return resultSet;
    }

    public Cell[] getCells() {
        return cells;
    }

    /**
     * One column value of a row.
     */
    public static class Cell {

        private final String columnName;

        private final String columnAlias;

        private final String columnLabel;

        private final String value;

        private final boolean link;

        /**
         * @param link whether the value is a hyperlink's target
         */
        public Cell(String columnName, String columnAlias, String columnLabel, String value, boolean link) {
            this.columnName = columnName;
            this.columnAlias = columnAlias;
            this.columnLabel = columnLabel;
            this.value = value;
            this.link = link;
        }

        public String getColumnName() {
            return columnName;
        }

        public String getColumnAlias() {
            return columnAlias;
        }

        public String getColumnLabel() {
            return columnLabel;
        }

        public String getValue() {
            return value;
        }

        public boolean isLink() {
            return link;
        }

        /**
         * Whether the column has the given name, ignoring case.
         */
        public boolean isColumnIgnoreCase(String name) {
            return name.equalsIgnoreCase(columnName);
        }
    }
}
