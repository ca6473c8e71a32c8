/*
 * Helpers shared by the admin web service endpoints. Each of the four getters opens a Transaction,
 * looks up this node's WebServer under a read lock, copies out one setting through an
 * AtomicReference and returns it after execute(). The remaining methods convert JSON to and from
 * maps and strings, wrap error messages in JSON HTTP responses, classify a target and command
 * pair, and build or parse snapshot download paths. They also decide whether a requested service
 * name refers to this node.
 */
package com.tibco.ep.dtm.webservices.admin.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kabira.platform.LockMode;
import com.kabira.platform.Transaction;
import com.tibco.ep.dtm.webserver.delegate.WebServer;
import com.tibco.ep.dtm.webserver.delegate.WebServerDelegate;
import com.tibco.ep.dtm.webservices.admin.model.response.AdminErrorResponse;
import com.tibco.ep.dtm.webservices.admin.model.response.IAdminResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common utility methods.
 */
public class AdminWebServiceUtils
{
    /**
     * Used only by toJsonString, to log a failed serialization.
     */
    private static final Logger LOGGER                              = LoggerFactory.getLogger(AdminWebServiceUtils.class);

    /**
     * Variables captured by the anonymous Transaction must be effectively final, so the value is
     * carried out through an AtomicReference. It is read only after execute() has run run(), and
     * it is unboxed to int on return.
     */
    public static int getWebMaximumFileSizeMegabytes()
    {
        final AtomicReference<Integer> webMaximumFileSizeMegaBytes = new AtomicReference<>();
        new Transaction("get webMaximumFileSizeBytes from the web server ")
        {

            @Override
            public void run()
            {
                // Get the webserver configured for this node.
                WebServer webServer = WebServer.getWebServer(AdminWebServiceConstants.NODE_SERVICE_NAME, LockMode.READLOCK);
                webMaximumFileSizeMegaBytes.set(webServer.getWebMaximumFileSizeMegabytes());
            }
        }.execute();
        return webMaximumFileSizeMegaBytes.get();
    }

    /**
     * Same transaction-and-holder pattern as getWebMaximumFileSizeMegabytes, returning the cache
     * time handling setting.
     */
    public static WebServer.WebFileCacheTimeHandling getWebFileCacheTimeHandling()
    {
        final AtomicReference<WebServer.WebFileCacheTimeHandling> webFileCacheTimeHandling = new AtomicReference<>();
        new Transaction("get WebFileCacheTime type from the web server ")
        {

            @Override
            public void run()
            {
                // Get the webserver configured for this node.
                WebServer webServer = WebServer.getWebServer(AdminWebServiceConstants.NODE_SERVICE_NAME, LockMode.READLOCK);
                webFileCacheTimeHandling.set(webServer.getWebFileCacheTimeHandling());
            }
        }.execute();
        return webFileCacheTimeHandling.get();
    }

    /**
     * Same pattern again, returning the file size handling setting.
     */
    public static WebServer.WebFileSizeHandling getWebFileSizeHandling()
    {
        final AtomicReference<WebServer.WebFileSizeHandling> webFileSizeHandling = new AtomicReference<>();
        new Transaction("get WebFileSizeHandling type from the web server")
        {
            @Override
            public void run()
            {
                // Get the webserver configured for this node.
                WebServer webServer = WebServer.getWebServer(AdminWebServiceConstants.NODE_SERVICE_NAME, LockMode.READLOCK);
                webFileSizeHandling.set(webServer.getWebFileSizeHandling());
            }
        }.execute();
        return webFileSizeHandling.get();
    }

    /**
     * includeScheme is passed unchanged to WebServer.getUrl, so that call decides whether a scheme
     * appears in the address.
     */
    public static String getWebServerAddress(final Boolean includeScheme)
    {
        final AtomicReference<String> address = new AtomicReference<>();
        new Transaction("Getting Web Server URL")
        {
            @Override
            public void run()
            {
                WebServerDelegate webServerDelegate = WebServerDelegate.getWebServerDelegate();
                // The delegate is fetched only for this assert, which is evaluated only when
                // assertions are enabled; the address itself comes from the WebServer lookup
                // below.
                assert (webServerDelegate != null);

                // Get the webserver configured for this node.
                address.set(WebServer.getWebServer(AdminWebServiceConstants.NODE_SERVICE_NAME, LockMode.READLOCK).getUrl(includeScheme));
            }

        }.execute();
        return address.get();
    }

    /**
     * Parses a JSON object into a String-to-String map, for example "{\"a\":\"b\"}" gives {a=b}.
     * Any IOException, which includes Jackson parse errors, becomes a 400 Bad Request whose body
     * is the bundle message formatted with "command".
     */
    public static Map<String, String> jsonToMap(String jsonString) throws WebApplicationException
    {
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(jsonString, new TypeReference<Map<String, String>>()
            {});
        }
        catch (IOException e)
        {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                    .entity(MessageFormat.format(AdminWebServiceMessageBundle.PARAMETERS_NOT_IN_JSON_FORMAT_ERROR, AdminWebServiceConstants.PARAMETER_COMMAND)).build());
        }
    }

    /**
     * Serialization failures are logged as warnings and yield the empty string instead of an
     * exception, so callers always get a non-null String.
     */
    public static String toJsonString(Object object)
    {
        ObjectMapper mapper = new ObjectMapper();
        String result = ""; //$NON-NLS-1$
        try
        {
            result = mapper.writeValueAsString(object);
        }
        catch (JsonProcessingException e)
        {
            LOGGER.warn(e.getMessage());
        }

        return result;
    }

    /**
     * The HTTP status is used twice: inside the AdminErrorResponse body and as the status of the
     * Response itself, so both always agree.
     */
    public static Response createErrorResponse(Response.Status status, String message)
    {
        IAdminResponse response = new AdminErrorResponse(status, message);
        return Response.status(status).entity(toJsonString(response)).build();
    }

    /**
     * True only for target "snapshot" with command "create". The call target.equals means target
     * must be non-null, and command must be non-null whenever the target matches; the three
     * predicates below follow the same rule.
     */
    public static boolean isCreateSnapshotCommand(String target, String command)
    {
        return target.equals(AdminWebServiceConstants.TARGET_SNAPSHOT) && command.equals(AdminWebServiceConstants.COMMAND_CREATE);
    }

    public static boolean isInstallNodeCommand(String target, String command)
    {
        return target.equals(AdminWebServiceConstants.TARGET_NODE) && command.equals(AdminWebServiceConstants.COMMAND_INSTALL);
    }

    public static boolean isRemoveNodeCommand(String target, String command)
    {
        return target.equals(AdminWebServiceConstants.TARGET_NODE) && command.equals(AdminWebServiceConstants.COMMAND_REMOVE);
    }

    public static boolean isDisplayServicesCommand(String target, String command)
    {
        return target.equals(AdminWebServiceConstants.TARGET_SERVICES) && command.equals(AdminWebServiceConstants.COMMAND_DISPLAY);
    }

    /**
     * Create the download URL for get the output file from "epadmin create snapshot", it concatenates the following parameters
     * together: "/admin" + "/v1" + "/files" + "/" + "outputFilePath" to return
     * 
     * @param outputFilePath
     * @return the download URL of the output file.
     */
    public static URI createOutputFileDownloadURL(String outputFilePath)
    {
        try
        {
            // Given "snap.zip", this builds "/admin/v1/files/snap.zip". A path containing
            // characters that URI rejects, such as a space, raises URISyntaxException, which is
            // rethrown unchecked.
            return new URI(String.format("/%s%s%s/%s", AdminWebServiceConstants.WEB_SERVICE_ADMIN, AdminWebServiceConstants.CONTEXT_VERSION_NUMBER_V1, AdminWebServiceConstants.CONTEXT_FILES,
                    outputFilePath));
        }
        catch (URISyntaxException e)
        {
            throw new IllegalStateException("should not happen", e); //$NON-NLS-1$
        }
    }

    public static String getFileDownloadPathForCreateSnapshotCommand(String message)
    {
        // filePath might be provided in the form of "Link: localhost\<filePath>" for creating snapshot command.
        String pattern = Pattern.quote(System.getProperty("file.separator"));
        // With "/" as separator, "Link: localhost/tmp/snap.zip" splits into "Link: localhost",
        // "tmp" and "snap.zip", and the method returns "snap.zip". A message with no separator
        // comes back whole, and split drops trailing empty tokens.
        String[] token = message.split(pattern);
        // the last item is the file path we needed.
        return token[token.length - 1];
    }

    /**
     * Check if the service name is meant for the current node
     * @param serviceName Could be one of service name, node name or node name without prefix like .cluster
     * @return true if the service name matches the current node
     */
    public static boolean ifServiceNameContainsCurrentNode(String serviceName)
    {
        return ifServiceNameContainsCurrentNode(serviceName, AdminWebServiceConstants.NODE_SERVICE_NAME);
    }

    /**
     * With nodeName "A.cluster", these service names match: "A.cluster" (exact), ".cluster"
     * (dotted suffix) and "cluster", which is tested as ".cluster". "uster" becomes ".uster" and
     * does not match, so only whole dot-separated segments count.
     */
    static boolean ifServiceNameContainsCurrentNode(String serviceName, String nodeName)
    {
        if (nodeName.equals(serviceName))
        {
            return true;
        }
        if (serviceName.startsWith(".")) //$NON-NLS-1$
        {
            return nodeName.endsWith(serviceName);
        }
        else
        {
            String serviceNameWithDotPrefix = "." + serviceName; //$NON-NLS-1$
            return nodeName.endsWith(serviceNameWithDotPrefix);
        }
    }
}
