package com.tibco.ep.dtm.webservices.admin.model;

/**
 * Enumeration for specifying the type of endpoint when calling commands.
 */
public enum AdminEndpointType {
	/**
	 * HTTP REST endpoint
	 */
	REST,
	/**
	 * HTTP REST Server-Sent Event endpoint
	 */
	SSE,
	/**
	 * WebSocket endpoint
	 */
	WEB_SOCKET
}
