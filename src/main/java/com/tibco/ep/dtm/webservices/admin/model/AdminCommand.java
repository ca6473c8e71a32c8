package com.tibco.ep.dtm.webservices.admin.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to enclose admin command definition.
 */
public final class AdminCommand implements IAdminHelpResult {

	/**
	 * command parameters
	 */
	private final List<AdminParameter> parameters  = new ArrayList<>();
	/**
	 * command name
	 */
	private final String name;
	/**
	 * command display name
	 */
	private final String displayName;
	/**
	 * command description
	 */
	private final String description;
	/**
	 * whether command has data as sse output.
	 */
	private final boolean sseOutput;
	/**
	 * whether command has data as webSocket Input.
	 */
	private final boolean webSocketInput;

	/**
	 * Create an admin command definition object.
	 *
	 * @param name command name
	 * @param displayName command display name
	 * @param description comamnd discription
	 * @param sseOutput chunked output true or false
	 * @param webSocketInput webSocketInput true or false
	 * @param parameters admin parameter list
	 */
	AdminCommand(final String name, final String displayName,
			final String description, final boolean sseOutput,
			final boolean webSocketInput, final List<AdminParameter> parameters  ) {
		// The assert runs only with -ea. A command may stream results over SSE or take WebSocket
		// input, never both. toAdminCommand rejects that pair before it gets here.
		assert !sseOutput || !webSocketInput : "can not support sse and webSocket connection at the same time";
		this.name = name;
		this.displayName = displayName;
		this.description = description;
		this.sseOutput = sseOutput;
		this.webSocketInput = webSocketInput;
		// The parameters are copied into this object's own list, so later changes to the caller's
		// list are not seen. getParameters hands out that internal list itself.
		this.parameters.addAll(parameters);
	}

	/**
	 * Get the name of the command.
	 * @return command name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the display name of the command.
	 * @return command display name
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Get The description of the command.
	 * @return command description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Get whether the command has chunked output or not.
	 *
	 * @return true if command has chunked output.
	 */
	public boolean getSseOutput() {
		return sseOutput;
	}

	/**
	 * Get whether the command allows a WebSocket data stream to be used for parameters marked as DtmInput.
	 *
	 * @return true if the command has a parameter that should use a WebSocket data stream.
	 */
	public boolean getWebSocketInput() {
		return webSocketInput;
	}

	/**
	 * Get command parameter list.
	 *
	 * @return admin parameter list
	 */
	public List<AdminParameter> getParameters() {
		return parameters;
	}
}
