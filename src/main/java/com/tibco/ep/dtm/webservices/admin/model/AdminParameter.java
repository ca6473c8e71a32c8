package com.tibco.ep.dtm.webservices.admin.model;

import java.util.List;

/**
 * Class to enclose admin command parameter definition.
 */
public final class AdminParameter {

	/**
	 * Direction of a parameter: data passed to the command, or a file the command writes.
	 */
	public enum Direction {
		INPUT("Input"), OUTPUT("Output");

		private final String name;

		Direction(final String name) {
			this.name = name;
		}

		/**
		 * Get the name of the direction.
		 * @return direction name
		 */
		public String getName() {
			return name;
		}
	}

	/**
	 * parameter name
	 */
	private final String name;
	/**
	 * parameter display name
	 */
	private final String displayName;
	/**
	 * parameter description
	 */
	private final String description;
	/**
	 * parameter type name
	 */
	private final String type;
	/**
	 * allowed values of an enumerated type, null otherwise
	 */
	private final List<String> enumValues;
	/**
	 * whether the parameter is required
	 */
	private final boolean required;
	/**
	 * parameter default value, null if none
	 */
	private final String defaultValue;
	/**
	 * parameter direction name
	 */
	private final String direction;
	/**
	 * whether the parameter value is sensitive
	 */
	private final boolean sensitiveData;

	/**
	 * Create an admin parameter definition object.
	 *
	 * @param name parameter name
	 * @param displayName parameter display name
	 * @param description parameter description
	 * @param type parameter type name
	 * @param enumValues allowed values of an enumerated type
	 * @param required true if the parameter is required
	 * @param defaultValue default value
	 * @param direction direction name
	 * @param sensitiveData true if the value is sensitive
	 */
	AdminParameter(final String name, final String displayName, final String description,
			final String type, final List<String> enumValues, final boolean required,
			final String defaultValue, final String direction, final boolean sensitiveData) {
		this.name = name;
		this.displayName = displayName;
		this.description = description;
		this.type = type;
		this.enumValues = enumValues;
		this.required = required;
		this.defaultValue = defaultValue;
		this.direction = direction;
		this.sensitiveData = sensitiveData;
	}

	/**
	 * Get the name of the parameter.
	 * @return parameter name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the display name of the parameter.
	 * @return parameter display name
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Get the description of the parameter.
	 * @return parameter description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Get the type name of the parameter.
	 * @return parameter type name
	 */
	public String getType() {
		return type;
	}

	/**
	 * Get the allowed values of an enumerated parameter.
	 * @return allowed values, null if the type is not enumerated
	 */
	public List<String> getEnumValues() {
		return enumValues;
	}

	/**
	 * Get whether the parameter is required.
	 * @return true if required
	 */
	public boolean getRequired() {
		return required;
	}

	/**
	 * Get the default value of the parameter.
	 * @return default value, null if none
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Get the direction of the parameter.
	 * @return direction name
	 */
	public String getDirection() {
		return direction;
	}

	/**
	 * Get whether the parameter value is sensitive.
	 * @return true if sensitive
	 */
	public boolean getSensitiveData() {
		return sensitiveData;
	}
}
