package com.tibco.ep.dtm.webservices.admin.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean for a set of parsed results from a data management service.
 */
public final class Result {


	/**
	 * service name
	 */
	private final String serviceName;
	/**
	 * return code
	 */
	private final int returnCode;
	/**
	 * status message
	 */
	private List<String> statusMessage = new ArrayList<>();

	/**
	 * column header
	 */
	private List<ColumnHeader> columnHeaders;
	/**
	 * identifier column
	 */
	private List<IdentifierColumn> identifierColumns;
	/**
	 * rows data
	 */
	private List<List<String>> rows;


	/**
	 * Every list is kept by reference and any of them may be null. A null statusMessage keeps
	 * the default empty list.
	 */
	public Result(final String serviceName, final int returnCode, final List<String> statusMessage, final List<ColumnHeader> columnHeaders, final List<IdentifierColumn> identifierColumns, final List<List<String>> rows) {
		this.serviceName = serviceName;
		this.returnCode = returnCode;
		if (statusMessage != null) {
			this.statusMessage = statusMessage;
		}
		this.columnHeaders = columnHeaders;
		this.identifierColumns = identifierColumns;
		this.rows = rows;
	}

	/**
	 * This form starts with an empty status list and null tables, which the setters fill in later.
	 */
	public Result(final String serviceName, final int returnCode) {
		this.serviceName = serviceName;
		this.returnCode = returnCode;
	}


	/**
	 * Get name of service.
	 *
	 * @return service name
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Get return code.
	 *
	 * @return return code
	 */
	public int getReturnCode() {
		return returnCode;
	}

	/**
	 * Get status message.
	 *
	 * @return status message list
	 */
	public List<String> getStatusMessage() {
		return statusMessage;
	}

	/**
	 * Get column headers.
	 *
	 * @return column headers list
	 */
	public List<ColumnHeader> getColumnHeaders() {
		return columnHeaders;
	}

	/**
	 * Get identifier columns.
	 *
	 * @return identifier columns list
	 */
	public List<IdentifierColumn> getIdentifierColumns() {
		return identifierColumns;
	}

	/**
	 * Get row data.
	 *
	 * @return the rows of data retrieved as part of a Result object
	 */
	public List<List<String>> getRows() {
		return rows;
	}

	/**
	 * Append the given status messages.
	 * @param statusMessage
	 */
	public void setStatusMessage(List<String> statusMessage) {
		// This appends and does not replace, so repeated calls accumulate messages.
		this.statusMessage.addAll(statusMessage);
	}

	/**
	 * Set column headers.
	 * @param columnHeaders
	 */
	public void setColumnHeaders(List<ColumnHeader> columnHeaders) {
		this.columnHeaders = columnHeaders;
	}

	/**
	 * Set identifier columns.
	 * @param identifierColumns
	 */
	public void setIdentifierColumns(List<IdentifierColumn> identifierColumns) {
		this.identifierColumns = identifierColumns;
	}

	/**
	 * Set row data.
	 * @param rows
	 */
	public void setRows(List<List<String>> rows) {
		this.rows = rows;
	}

	@Override
	public String toString() {
		// The output covers only the name, the code and the messages joined by commas; table data
		// is left out.
		return "Results{ serviceName="+serviceName+", returnCode="+returnCode+", statusMessage="+String.join(",", statusMessage)+"}";
	}
}
