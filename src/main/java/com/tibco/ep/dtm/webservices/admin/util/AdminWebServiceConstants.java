/*
 * Central string constants for the admin web service: the node's service name, WebSocket schemes,
 * the command and target words that make up an admin request, REST path segments, query and form
 * parameter names, a cookie name and the help redirect. Several path constants are built from
 * others, so changing one segment such as CONTEXT_FILES or CONTEXT_VERSION_NUMBER_V1 also changes
 * every path derived from it. AdminWebServiceUtils combines these values with a target and command
 * to classify requests, and to build file download URLs.
 */
package com.tibco.ep.dtm.webservices.admin.util;

/**
 * Defines constants used in the admin web service.
 */
public final class AdminWebServiceConstants
{
    /**
     * Read once, when the class is initialized, from the system property; it is null if that
     * property is not set at that point. AdminWebServiceUtils uses it to look up this node's web
     * server and to match requested service names against this node.
     */
    public static final String                 NODE_SERVICE_NAME                   = System.getProperty("com.kabira.platform.node.name");     //$NON-NLS-1$
    public static final String                 WEB_SERVICE_ADMIN                   = "admin";                                                //$NON-NLS-1$

    // Web Socket schemes.
    public static final String                 SCHEME_WS                           = "ws";                                                   //$NON-NLS-1$
    public static final String                 SCHEME_WSS                          = "wss";                                                  //$NON-NLS-1$                         

    // Admin command operations.
    public static final String                 COMMAND_HELP                        = "help";                                                 //$NON-NLS-1$
    public static final String                 COMMAND_ENQUEUE                     = "enqueue";                                              //$NON-NLS-1$
    public static final String                 COMMAND_CREATE                      = "create";                                               //$NON-NLS-1$
    public static final String                 COMMAND_BROWSE                      = "browse";                                               //$NON-NLS-1$
    public static final String                 COMMAND_VERIFY                      = "verify";                                               //$NON-NLS-1$
    public static final String                 COMMAND_DISPLAY                     = "display";                                              //$NON-NLS-1$
    public static final String                 COMMAND_INSTALL                     = "install";                                              //$NON-NLS-1$
    public static final String                 COMMAND_REMOVE                      = "remove";                                               //$NON-NLS-1$

    // Admin targets.
    public static final String                 TARGET_STREAM                       = "stream";                                               //$NON-NLS-1$
    public static final String                 TARGET_WHITE_BOX_STREAM             = "whiteboxstream";                                       //$NON-NLS-1$
    public static final String                 TARGET_NODE                         = "node";                                                 //$NON-NLS-1$
    public static final String                 TARGET_SNAPSHOT                     = "snapshot";                                             //$NON-NLS-1$
    public static final String                 TARGET_SERVICES                     = "services";                                             //$NON-NLS-1$
    public static final String                 TARGET_GLOBALS                      = "globals";                                              //$NON-NLS-1$
    public static final String                 TARGET_TARGETS                      = "targets";                                              //$NON-NLS-1$

    // Admin parameters.
    public static final String                 PARAMETER_DESTINATION                    = "destination";                          //$NON-NLS-1$
    public static final String                 PARAMETER_NODE_DIRECTORY                 = "nodedirectory";                        //$NON-NLS-1$

    public static final String                 DTM_TYPE_INPUT                      = "Input";                                                //$NON-NLS-1$

    // Node name properties
    public static final String                 NODE_NAME_CLUSTER_SUFFIX            = ".cluster";                                             //$NON-NLS-1$

    // Resource contexts
    public static final String                 CONTEXT_ADMIN_UI                    = "/admin-ui";                                              //$NON-NLS-1$
    public static final String                 CONTEXT_FILES                       = "/files";                                               //$NON-NLS-1$
    /**
     * Composes to "/files/{filename}"; the braces name a path variable whose name matches
     * PARAMETER_FILENAME.
     */
    public static final String                 CONTEXT_FILE_NAME                   = CONTEXT_FILES + "/{filename}";                          //$NON-NLS-1$
    public static final String                 CONTEXT_TARGETS                     = "/targets";                                             //$NON-NLS-1$
    public static final String                 CONTEXT_MANAGED_ENTITIES            = "/managedentities";                                     //$NON-NLS-1$
    public static final String                 CONTEXT_WHOAMI                      = "/whoami";                                              //$NON-NLS-1$
    public static final String                 CONTEXT_LOGIN                       = "/login";                                               //$NON-NLS-1$
    public static final String                 CONTEXT_LOGOUT                      = "/logout";                                              //$NON-NLS-1$
    public static final String                 CONTEXT_NODE_SERVICE_NAME           = "/nodeservicename";                                    //$NON-NLS-1$
    public static final String                 CONTEXT_SSE                         = "/sse";                                                 //$NON-NLS-1$
    public static final String 				   CONTEXT_WS                          = "/ws";
    /**
     * Composes to "/targets/{target}", with a variable named like PARAMETER_TARGET.
     */
    public static final String                 CONTEXT_TARGET                      = CONTEXT_TARGETS + "/{target}";                          //$NON-NLS-1$
    public static final String                 CONTEXT_VERSION_NUMBER_V1           = "/v1";                                                  //$NON-NLS-1$
    public static final String                 CONTEXT_TASKS                       = "/tasks";                                               //$NON-NLS-1$
    /**
     * Composes to "/tasks/{taskId}", with a variable named like PARAMETER_TASK_ID.
     */
    public static final String                 CONTEXT_TASK                        = CONTEXT_TASKS + "/{taskId}";                            //$NON-NLS-1$

    // Web socket context
    public static final String                 CONTEXT_WEB_SOCKET_PREFIX           = "/" + WEB_SERVICE_ADMIN + CONTEXT_VERSION_NUMBER_V1 + CONTEXT_WS + CONTEXT_TARGETS + "/"; //$NON-NLS-1$   
    public static final String                 CONTEXT_WEB_SOCKET                  = CONTEXT_VERSION_NUMBER_V1 + CONTEXT_WS + CONTEXT_TARGETS + "/*";

    // Method parameters
    public static final String                 PARAMETER_SERVICE_NAME              = "servicename";                                          //$NON-NLS-1$
    public static final String                 PARAMETER_TARGET                    = "target";                                               //$NON-NLS-1$
    public static final String                 PARAMETER_FILENAME                  = "filename";                                             //$NON-NLS-1$
    public static final String                 PARAMETER_COMMAND                   = "command";                                              //$NON-NLS-1$
    public static final String                 PARAMETER_ASYNC                     = "async";                                                //$NON-NLS-1$
    public static final String                 PARAMETER_PARAMETERS                = "parameters";                                           //$NON-NLS-1$
    public static final String                 PARAMETER_FILES                     = "files";                                                //$NON-NLS-1$
    public static final String                 PARAMETER_TASK_ID                   = "taskId";                                               //$NON-NLS-1$
    public static final String                 PARAMETER_NODE_NAME                 = "nodename";                                             //$NON-NLS-1$

    // Cookie names
    public static final String                 COOKIE_NAME_JSESSIONID              = "JSESSIONID";                                           //$NON-NLS-1$

    // Redirect URL for help file
    public static final String                 REDIRECTION_URL                     = String.format("%s?name=%s", "/helpui", WEB_SERVICE_ADMIN); //$NON-NLS-1$ //$NON-NLS-2$
}
