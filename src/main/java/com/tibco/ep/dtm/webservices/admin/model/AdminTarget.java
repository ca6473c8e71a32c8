package com.tibco.ep.dtm.webservices.admin.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to enclose target definition.
 */
public final class AdminTarget implements IAdminHelpResult {

	/**
	 * target name
	 */
	private final String name;
	/**
	 * target display name
	 */
	private final String displayName;
	/**
	 * target description
	 */
	private final String description;
	/**
	 * target command list
	 */
	private final List<AdminCommand> commands  = new ArrayList<>();

	/**
	 * Create an admin target definition object.
	 *
	 * @param name target name
	 * @param displayName target display name
	 * @param description target discription
	 * @param commands admin commands list
	 */
	public AdminTarget(final String name, final String displayName,
			final String description, final List<AdminCommand> commands  ) {
		this.name = name;
		this.displayName = displayName;
		this.description = description;
		// The commands are copied into this object's own list, so the caller's list can change
		// afterwards. getCommands returns the internal list, not a copy.
		this.commands.addAll(commands);
	}

	/**
	 * Get the name of the target.
	 *
	 * @return target name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the display name of the target.
	 *
	 * @return target display name
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Get The description of the target.
	 *
	 * @return target description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Get commands list.
	 *
	 * @return admin command list
	 */
	public List<AdminCommand> getCommands() {
		return commands;
	}
}
