package com.tibco.ep.dtm.webservices.admin.model.response;

/**
 * <p>This interface defines the base interface for all admin responses.</p>
 *
 */
public interface IAdminResponse {}
