package com.tibco.ep.dtm.webservices.admin.model;

/**
 * Marker interface that groups
 * possible results of help command.
 */
public interface IAdminHelpResult {}
