package com.tibco.ep.dtm.webservices.admin.model.response;

import javax.ws.rs.core.Response;

/**
 * <p>This class represents the admin error response object.</p>
 *
 */
public class AdminErrorResponse implements IAdminResponse {

    private final String message;
    private final String responseStatus;
    private final int responseCode;

    /**
     * <p>Creates a admin error response.</p>
     *
     * @param status the HTTP response status
     * @param message the error message associated with the status
     */
    public AdminErrorResponse(Response.Status status, String message) {
        super();
        // Both values come from the same status, so code and phrase always agree; NOT_FOUND gives
        // 404 and "Not Found". A null status throws NullPointerException here.
        this.responseCode = status.getStatusCode();
        this.responseStatus = status.getReasonPhrase();
        this.message = message;
    }

    /**
     * <p>Returns the HTTP response status.</p>
     *
     * @return the HTTP response status
     */
    public String getResponseStatus() {
        return responseStatus;
    }

    /**
     * <p>Returns the HTTP response code.</p>
     *
     * @return the HTTP response code
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * <p>Returns the error message associated with the status.</p>
     *
     * @return the error message associated with the status
     */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Fields are not escaped, and a null message prints as null.
        return String.format(
            "AdminErrorResponse{message='%s', responseStatus='%s', responseCode=%d}", message, responseStatus, responseCode
        );
    }
}
