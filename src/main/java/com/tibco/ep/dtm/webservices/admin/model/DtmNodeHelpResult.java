package com.tibco.ep.dtm.webservices.admin.model;

import com.tibco.ep.dtm.management.reflect.DtmTarget;

import java.util.Map;
import java.util.Optional;

/**
 * Wrapper class around the the help results provided by DTM for a node.
 *
 * This allows the help results to be passed into and back from webservice threads.
 */
public final class DtmNodeHelpResult {

	@SuppressWarnings("squid:S4738")
	private final Optional<String> errorMessage;
	@SuppressWarnings("squid:S4738")
	private final Optional<Map<String, DtmTarget>> targetMap;

	/**
	 * Construct a help result holding an error message.
	 * @param errorMessage An error message
	 */
	public DtmNodeHelpResult(final String errorMessage) {
		// Exactly one of errorMessage and targetMap is present, because each constructor fills one
		// and empties the other. Optional.of throws NullPointerException on null, so neither
		// constructor accepts null.
		this.errorMessage = Optional.of(errorMessage);
		this.targetMap = Optional.empty();
	}

	/**
	 * Construct a help result from a retrieved target map.
	 * @param targetMap A map of target names to targets supported by a node.
	 */
	public DtmNodeHelpResult(final Map<String, DtmTarget> targetMap) {
		this.errorMessage = Optional.empty();
		this.targetMap = Optional.of(targetMap);
	}

	/**
	 * Get the error message.
	 * @return The error message, if one occurred when obtaining help from the node.
	 */
	public Optional<String> getErrorMessage() {
		return this.errorMessage;
	}

	/**
	 * Get the target map.
	 * @return The target map, if present, for the node represented by this help result.
	 */
	public Optional<Map<String, DtmTarget>> getTargetMap() {
		return this.targetMap;
	}
}
