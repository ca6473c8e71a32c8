package com.tibco.ep.dtm.webservices.admin.model;

/**
 * Class to enclose a result column header.
 */
public final class ColumnHeader {

	/**
	 * column name
	 */
	private final String name;
	/**
	 * column type
	 */
	private final String type;

	/**
	 * Create a column header object.
	 *
	 * @param name column name
	 * @param type column type name
	 */
	ColumnHeader(final String name, final String type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * Get column name.
	 *
	 * @return column name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get column type.
	 *
	 * @return column type
	 */
	public String getType() {
		return type;
	}
}
