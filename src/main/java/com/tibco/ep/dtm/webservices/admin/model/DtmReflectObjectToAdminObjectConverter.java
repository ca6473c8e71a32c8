/*
 * Converts the DTM reflect descriptions of a target, its commands and their parameters into the
 * admin model classes used for help results. toAdminTarget walks a target's commands; snapshot
 * create takes a special path, and every other command goes through toAdminCommand, which decides
 * the SSE and WebSocket flags and may reject the definition with IllegalArgumentException. Each
 * parameter is then mapped by toAdminParameter, which can drop file parameters that a streaming or
 * WebSocket connection replaces. All methods are static and share no state but the logger.
 */
package com.tibco.ep.dtm.webservices.admin.model;

import com.tibco.ep.dtm.management.reflect.DtmCommand;
import com.tibco.ep.dtm.management.reflect.DtmEnum;
import com.tibco.ep.dtm.management.reflect.DtmInput;
import com.tibco.ep.dtm.management.reflect.DtmOutput;
import com.tibco.ep.dtm.management.reflect.DtmParameter;
import com.tibco.ep.dtm.management.reflect.DtmTarget;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceMessageBundle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts dtm reflect objects( target, command, param, etc) to admin objects for parsing.
 */

public final class DtmReflectObjectToAdminObjectConverter {

	/**
	 * Used only to warn about commands that toAdminTarget leaves out.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DtmReflectObjectToAdminObjectConverter.class);

	/**
	 * converts a DtmTarget to AdminTarget.
	 *
	 * @param dtmTarget
	 * @return AdminTarget
	 */
	public static AdminTarget toAdminTarget(final DtmTarget dtmTarget) {

		// Commands keep the iteration order of the target's command map values.
		List<AdminCommand> adminCommandList = new ArrayList<>();
		for (DtmCommand dtmCommand : dtmTarget.getCommands().values()) {
			// Snapshot create bypasses toAdminCommand, so the output count and SSE/WebSocket
			// checks never run for it and it is never dropped.
			if (dtmCommand.getName().equals("create") && dtmTarget.getName().equals("snapshot")) {
				adminCommandList.add(toCreateSnapshotAdminCommand(dtmCommand));
			} else {
				// A rejected command is logged and skipped while the target keeps its other
				// commands; e.g. a command with two DtmOutput parameters gives one warning and is
				// missing from the result.
				try {
					adminCommandList.add(toAdminCommand(dtmCommand, dtmTarget.getName()));
				} catch (IllegalArgumentException e) {
					LOGGER.warn(e.getMessage());
				}
			}
		}
		return new AdminTarget(dtmTarget.getName(), dtmTarget.getDisplayName(), dtmTarget.getDescription(),
				adminCommandList);
	}

	/**
	 * gets AdminCommand.
	 *
	 * @param dtmCommand
	 * @return AdminCommand
	 * @throws IllegalArgumentException if the command is not supported by Admin shell.
	 */
	public static AdminCommand toAdminCommand(final DtmCommand dtmCommand, final String targetName) {
		List<AdminParameter> adminParameterList = new ArrayList<>();

		// Services verify is always published with an empty parameter list and no WebSocket input,
		// whatever parameters DTM reports.
		if (dtmCommand.getName().equals("verify") && targetName.equals("services")) {
			return new AdminCommand(dtmCommand.getName(), dtmCommand.getDisplayName(), dtmCommand.getDescription(),
					dtmCommand.hasStreamingResults(), false, adminParameterList);
		} else {

			// True only for enqueue on the stream or whiteboxstream target.
			boolean webSocketInput = dtmCommand.getName().equals("enqueue")
					&& (targetName.equals("stream") || targetName.equals("whiteboxstream"));

			// Counts the parameters typed DtmOutput; for example two such parameters give 2.
			long outputParameterCount = dtmCommand.getParameters().values().stream()
					.filter(dtmParameter -> dtmParameter.getType() instanceof DtmOutput).count();

			// At most one DtmOutput parameter passes. Two or more reject the command, and
			// toAdminTarget then skips it.
			if (outputParameterCount > 1) {
				throw new IllegalArgumentException(MessageFormat.format(
						AdminWebServiceMessageBundle.EPADMIN_COMMAND_DEFINITION_ERROR, dtmCommand.getName(),
						targetName, "multiple output files per command not supported."));
			}

			// Rejects a command that would be both SSE and WebSocket; the matching assert in the
			// AdminCommand constructor only runs with assertions enabled.
			if (dtmCommand.hasStreamingResults() && webSocketInput) {
				throw new IllegalArgumentException(MessageFormat.format(
						AdminWebServiceMessageBundle.EPADMIN_COMMAND_DEFINITION_ERROR, dtmCommand.getName(),
						targetName, "can not support sse and webSocket connection at the same time"));
			}

			// Parameters mapped to an empty Optional are skipped, so enqueue on stream loses its
			// DtmInput parameters here.
			dtmCommand.getParameters().values()
					.forEach(dtmParameter -> toAdminParameter(dtmParameter, dtmCommand.hasStreamingResults(),
							webSocketInput).ifPresent(adminParameterList::add));
			return new AdminCommand(dtmCommand.getName(), dtmCommand.getDisplayName(), dtmCommand.getDescription(),
					dtmCommand.hasStreamingResults(), webSocketInput, adminParameterList);

		}
	}

	/**
	 * gets AdminParameter.
	 *
	 * @param dtmParameter
	 * @param sseOutput    (chunked response supported in the command)
	 * @return AdminParameter
	 */
	static Optional<AdminParameter> toAdminParameter(final DtmParameter dtmParameter, final boolean sseOutput,
			boolean webSocketInput) {
		// Stays null when a DtmInput or DtmOutput parameter is suppressed, which yields an empty
		// Optional.
		AdminParameter parameter = null;
		// Enum parameters carry their allowed names and keep the enum type's own name.
		if (dtmParameter.getType() instanceof DtmEnum) {
			parameter = new AdminParameter(dtmParameter.getName(), dtmParameter.getDisplayName(),
					dtmParameter.getDescription(), dtmParameter.getType().getName(),
					((DtmEnum) dtmParameter.getType()).getNames(), dtmParameter.isRequired(),
					dtmParameter.getDefault().orElse(null), AdminParameter.Direction.INPUT.getName(),
					dtmParameter.isSensitiveData());
		} else if (dtmParameter.getType() instanceof DtmInput) {
			// A WebSocket command takes DtmInput data over the socket, so no File parameter is
			// listed for it.
			if (!webSocketInput) {
				parameter = new AdminParameter(dtmParameter.getName(), dtmParameter.getDisplayName(),
						dtmParameter.getDescription(), "File", null, dtmParameter.isRequired(),
						dtmParameter.getDefault().orElse(null), AdminParameter.Direction.INPUT.getName(),
						dtmParameter.isSensitiveData());
			}
		} else if (dtmParameter.getType() instanceof DtmOutput) {
			// A streaming command sends its output as SSE, so the DtmOutput File parameter is
			// omitted.
			if (!sseOutput) {
				parameter = new AdminParameter(dtmParameter.getName(), dtmParameter.getDisplayName(),
						dtmParameter.getDescription(), "File", null, dtmParameter.isRequired(),
						dtmParameter.getDefault().orElse(null), AdminParameter.Direction.OUTPUT.getName(),
						dtmParameter.isSensitiveData());
			}
		} else {
			// Any other type becomes an input parameter with the type's name and no allowed
			// values.
			parameter = new AdminParameter(dtmParameter.getName(), dtmParameter.getDisplayName(),
					dtmParameter.getDescription(), dtmParameter.getType().getName(), null, dtmParameter.isRequired(),
					dtmParameter.getDefault().orElse(null), AdminParameter.Direction.INPUT.getName(), dtmParameter.isSensitiveData());
		}
		return Optional.ofNullable(parameter);
	}

	/**
	 * only command parameter accessed via snapshot create.
	 * Its destination parameter is always mapped to an output file parameter.
	 *
	 * @param dtmCommand
	 * @return a AdminCommand reflecting the snapshot command
	 */
	static AdminCommand toCreateSnapshotAdminCommand(final DtmCommand dtmCommand) {
		// Checked only when assertions are enabled.
		assert dtmCommand.getName().equals("create");

		List<AdminParameter> adminParameterList = new ArrayList<>();
		for (DtmParameter dtmParameter : dtmCommand.getParameters().values()) {
			if (dtmParameter.getName().equals("destination")) {
				adminParameterList.add(toCreateSnapshotDestinationAdminParameter(dtmParameter));
			} else {
				// Passing false for both flags keeps every DtmInput and DtmOutput parameter as a
				// File parameter.
				toAdminParameter(dtmParameter, false, false).ifPresent(adminParameterList::add);
			}
		}
		// WebSocket input is always false, while SSE still follows the command's streaming flag.
		return new AdminCommand(dtmCommand.getName(), dtmCommand.getDisplayName(), dtmCommand.getDescription(),
				dtmCommand.hasStreamingResults(), false, adminParameterList);
	}

	/**
	 * creating a special destination setting as an output file without a default value.
	 * 
	 * @param dtmParameter
	 * @return edited DTmParameter used to build help
	 */
	private static AdminParameter toCreateSnapshotDestinationAdminParameter(final DtmParameter dtmParameter) {
		assert dtmParameter.getName().equals("destination");
		// Always a File OUTPUT parameter with a null default, whatever default DTM reports.
		return new AdminParameter(dtmParameter.getName(), dtmParameter.getDisplayName(),
				dtmParameter.getDescription(), "File", null,
				dtmParameter.isRequired(), null,
				AdminParameter.Direction.OUTPUT.getName(), dtmParameter.isSensitiveData());
	}

}
