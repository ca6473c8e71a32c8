package com.tibco.ep.dtm.webservices.admin.model;

/**
 * Class to enclose row column representation.
 */
public final class IdentifierColumn {

	/**
	 * column name
	 */
	private final String columnName;
	/**
	 * column index
	 */
	private final int columnIndex;
	/**
	 * column type
	 */
	private final String columnType;
	/**
	 * columns parameter name
	 */
	private final String commandParameterName;

	/**
	 * Create am admin row column representation object.
	 *
	 * @param columnName column name
	 * @param columnIndex column index
	 * @param columnType column type
	 * @param parameterName parameter name
	 */
	IdentifierColumn(final String columnName, final int columnIndex, final String columnType, final String parameterName ) {

        // The type arrives as an enum constant name, and parameterName is stored as
        // commandParameterName. The constructor is package-private, so only this package creates
        // these objects.
        this.columnName = columnName;
        this.columnIndex = columnIndex;
        this.columnType = columnType;
        this.commandParameterName = parameterName;
    }

	/**
	 * Get column name.
	 *
	 * @return column name
	 */
	public String getColumnName() {
        return columnName;
    }

	/**
	 * Get column index.
	 *
	 * @return column index
	 */
	public int getColumnIndex() {
        return columnIndex;
    }

	/**
	 * Get column type.
	 *
	 * @return column type
	 */
	public String getColumnType() {
        return columnType;
    }

	/**
	 * Get parameter column name.
	 *
	 * @return parameter column name
	 */
	public String getCommandParameterName() { return commandParameterName; }
}
