/*
 * Message holder for the admin web service: one public static String per error or status message,
 * which callers such as AdminWebServiceUtils pass to MessageFormat.format with their arguments.
 * The fields are non-final and have no initializers.
 */
package com.tibco.ep.dtm.webservices.admin.util;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Bundle for DTM Admin web service message constants.
 */

public final class AdminWebServiceMessageBundle extends MessageBundle
{
    public static String PARAMETERS_NOT_IN_JSON_FORMAT_ERROR;
    public static String EPADMIN_TARGET_ERROR;
    public static String EPADMIN_COMMAND_ERROR;
    public static String TARGET_NOT_CONSISTENT_ACROSS_NODES_ERROR;
    public static String EPADMIN_COMMAND_DEFINITION_ERROR;
    public static String EPADMIN_PARAMETER_ERROR;
    public static String UPLOAD_FILE_NOT_FOUND_ERROR;
    public static String OUTPUT_PARAMETER_NOT_SUPPORTED_ERROR;
    public static String UPLOAD_FILE_NOT_ALLOWED_ERROR;
    public static String UPLOAD_FILE_EXCEED_LIMIT_SIZE_ERROR;
    public static String DOWNLOAD_FILE_NOT_FOUND_ERROR;
    public static String UPLOAD_FILE_NOT_USED_ERROR;
    public static String QUERY_PARAM_MANDATORY_ERROR;
    public static String REDIRECTION_ERROR;
    public static String COMMAND_NOT_PERMITTED_ERROR;
    public static String NODE_NAME_NOT_FOUND_ERROR;
    public static String REMOVE_NODE_COMMAND_ERROR;
    public static String USER_NOT_LOGIN;
    public static String TASK_NOT_FOUND_ERROR;
    public static String TASK_UNAUTHORIZED_ERROR;
    public static String REDIRECTION_MESSAGE;
    public static String NODE_STATUE_MESSAGE;
    public static String TASK_CANCELED_MESSAGE;
    public static String TASK_GONE_MESSAGE;

    public AdminWebServiceMessageBundle()
    {
        // empty
    }

    /**
     * Reading any field from another class first triggers class initialization, which runs this
     * initializeMessages call on this class before the read completes.
     */
    static
    {
        MessageBundle.initializeMessages(AdminWebServiceMessageBundle.class);
    }
}
