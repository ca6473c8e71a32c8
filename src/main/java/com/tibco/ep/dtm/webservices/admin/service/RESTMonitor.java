/*
 * Collects the progress callbacks of one running DTM command. Results, status messages and error
 * messages are kept per source in maps, while the complete and cancel callbacks set the owning
 * task's status under that task's lock. The maps themselves are not locked, and the getters hand
 * out the live maps.
 */
package com.tibco.ep.dtm.webservices.admin.service;

import com.tibco.ep.dtm.management.DtmResults;
import com.tibco.ep.dtm.management.IDtmProgress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The REST monitor
 */
public class RESTMonitor implements IDtmProgress {

	private static final Logger LOGGER = LoggerFactory.getLogger(RESTMonitor.class);

	private final String name;

	private final Optional<AdminTaskService> service;

	private final Map<String, DtmResults> results = new HashMap<>();

	/**
	 * Status messages per source in arrival order; AdminTaskService reads the first message for
	 * the destination's name to find the file path of a completed snapshot.
	 */
	private final Map<String, List<String>> messages = new HashMap<>();

	private final Map<String, List<String>> errorMessages = new HashMap<>();

	/**
	 * With no task attached, cancel and complete only log.
	 */
	RESTMonitor(final String name) {
		this.name = name;
		this.service = Optional.empty();
	}

	RESTMonitor(final String name, final AdminTaskService service) {
		this.name = name;
		this.service = Optional.of(service);
	}

	@Override
	public void start() {
		LOGGER.debug(String.format("Admin command %s started", this.name));

	}

	@Override
	public void results(DtmResults results) {
		LOGGER.debug(
				String.format("Admin command %s source=%s results=%s", this.name, results.source(), results.prettyPrint()));

			// keep the results, merging rows for a source already seen
		if(this.results.containsKey(results.source())) {
			// The stored object's row list is changed in place, so the first DtmResults seen for a
			// source gathers the rows of every later batch.
			this.results.get(results.source()).getResultSet().getRows().addAll(results.getResultSet().getRows());
		} else {
			this.results.put(results.source(), results);
		}

	}

	@Override
	public void status(String source, String message) {
		LOGGER.debug(String.format("Admin command %s source=%s status=%s", this.name, source, message));
		addMessage(source, message);
	}

	@Override
	public void cancel() {
		LOGGER.debug(String.format("Admin command %s cancel", this.name));
		if (this.service.isPresent()) {
			// Takes the same lock that AdminTaskService holds while it builds a response, so a
			// status change never lands halfway through a query.
			final Lock lock = this.service.get().getLock();
			lock.lock();
			try {
				this.service.get().updateStatus(AdminTaskService.Status.CANCELED);
			} finally {
				lock.unlock();
			}
		}
	}

	@Override
	public void complete() {
		LOGGER.debug(String.format("Admin command %s complete", this.name));
		if (this.service.isPresent()) {
			final Lock lock = this.service.get().getLock();
			lock.lock();
			try {
				this.service.get().updateStatus(AdminTaskService.Status.COMPLETED);
			} finally {
				lock.unlock();
			}
		}
	}

	@Override
	public void error(String source, String message) {
		LOGGER.debug(String.format("Admin command %s source=%s error=%s", this.name, source, message));
		addErrorMessage(source, message);
	}

	public Map<String, DtmResults> getResults() {
		return this.results;
	}

	public Map<String, List<String>>  getMessages() {
		return this.messages;
	}

	public Map<String, List<String>> getErrorMessages() {
		return this.errorMessages;
	}

	private void addMessage(final String source, final String message) {
		if(this.messages.containsKey(source)) {
			this.messages.get(source).add(message);
		} else {
			// Copied into an ArrayList because singletonList is immutable and later messages for
			// this source are added to it.
			this.messages.put(source, new ArrayList<>(Collections.singletonList(message)));
		}

	}

	private void addErrorMessage(final String source, final String message) {
		if(this.errorMessages.containsKey(source)) {
			this.errorMessages.get(source).add(message);
		} else {
			this.errorMessages.put(source, new ArrayList<>(Collections.singletonList(message)));
		}
	}
}
