package com.tibco.ep.dtm.webservices.admin.util;

import javax.ws.rs.core.Response;

/**
 * A failure of the admin web service, with the HTTP status that reports it.
 */
public class AdminWebServiceException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final Response.Status status;

    public AdminWebServiceException(Response.Status status, String message)
    {
        super(message);
        this.status = status;
    }

    public Response.Status getStatus()
    {
        return status;
    }
}
