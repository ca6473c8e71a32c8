/*
 * Marker type with no members, implemented by the help and error responses so they can be handled
 * as one type.
 */
package com.tibco.ep.dtm.webservices.admin.model.response;

public interface AdminResponse {
}
