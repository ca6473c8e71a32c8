package com.tibco.ep.dtm.webservices.admin.model;

/**
 * Class to group error message if target/command can not be found.
 */
public final class AdminHelpErrorResult implements IAdminHelpResult {

	private final String errorMessage;

	/**
	 * Create the error message object.
	 * @param errorMessage error message.
	 */
	public AdminHelpErrorResult(final String errorMessage) {
		// This carries only the message. It stands in as the help result when a target or command
		// lookup fails.
		this.errorMessage = errorMessage;
	}

	/**
	 * Get the error message.
	 *
	 * @return error message
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
}
