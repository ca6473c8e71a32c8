package com.tibco.ep.dtm.webservices.admin.service;

import com.tibco.ep.dtm.management.DtmContext;
import com.tibco.ep.dtm.management.DtmDestination;
import com.tibco.ep.dtm.management.reflect.DtmReflectionException;
import com.tibco.ep.dtm.management.reflect.DtmTarget;
import com.tibco.ep.dtm.webservices.admin.api.AdminSSEApi;
import com.tibco.ep.dtm.webservices.admin.api.AdminWebSocketApi;
import com.tibco.ep.dtm.webservices.admin.model.AdminEndpointType;
import com.tibco.ep.dtm.webservices.admin.model.response.AdminErrorResponse;
import com.tibco.ep.dtm.webservices.admin.model.response.AdminResponse;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceConstants;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceMessageBundle;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceUtils;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.uri.internal.JerseyUriBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Service {

    private static final Logger LOGGER = LoggerFactory.getLogger(Service.class);

    /**
     * Parsed when any subclass is built. A missing or non-numeric property makes construction
     * throw NumberFormatException.
     */
    private final int DISCOVERY_PORT = Integer.parseInt(System.getProperty("com.tibco.discoveryport"));

    /** DTM Home. */
    private final Path dtmHome = Paths.get(System.getProperty("com.tibco.ep.dtm.product.home"));

    /** DTM Context. */
    private final DtmContext context = new DtmContext(dtmHome);

    /**
     * Created on first use and reused for the life of this instance.
     */
    private DtmDestination dtmDestination;

    /**
     * Loaded once from dtmDestination and then reused.
     */
    private Map<String, DtmTarget> dtmTargets;


    /**
     * The first call fixes the destination. Later calls return it unchanged, whatever serviceName
     * they pass. With no name given, the node service is used.
     */
    public DtmDestination getDtmDestination(Optional<String> serviceName){
        if(dtmDestination == null){
            if(serviceName.isPresent()){
                dtmDestination = new DtmDestination(serviceName.get(), context);
            } else {
                dtmDestination = new DtmDestination(AdminWebServiceConstants.NODE_SERVICE_NAME, context);
            }

        }
        return dtmDestination;
    }


    /**
     * Find all installed targets.
     * This method is called only after the {@code #getDtmDestination} because the dtmTargets are obtained by the dtmDestination.
     * @return The installed targets.
     */

    protected Map<String, DtmTarget> getDtmTargets() {
        // Assertions run only with -ea, so callers must call getDtmDestination first.
        assert dtmDestination != null;

        if (dtmTargets == null) {
            try {
                // If this throws, dtmTargets stays null and the next call tries again.
                dtmTargets = DtmTarget.getTargets(dtmDestination);
            } catch (DtmReflectionException e) {
                AdminErrorResponse response = new AdminErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
                        e.getMessage());

                // A reflection failure reaches the client as a 500 with a JSON error body.
                throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(AdminWebServiceUtils.toJsonString(response)).build());
            }
        }
        return dtmTargets;
    }

    protected DtmContext getContext(){
        return context;
    }

    /**
     * Builds a response whose status and JSON error body both use the given status.
     */
    Response createResponse(Response.Status status, String message) {
        AdminResponse response = new AdminErrorResponse(status, message);
        return Response.status(status).entity(AdminWebServiceUtils.toJsonString(response)).build();
    }

    /**
     * Redirect requests to different api:
     * 1. rest command: get http://127.0.0.1:8090/admin/1.0/targets/default.service.host?command=query
     * 2. web socket command: publish ws://127.0.0.1:8090/admin/1.0/ws/targets/default.exchange.host?input=-
     * Redirect status code: 303 See Other
     * @param type {@link AdminEndpointType}
     * @param serviceName service Name
     * @param target target, such as default.service.host
     * @param command command, such as query, close, publish and etc.
     * @param parameters parameters for the command
     * @param authenticationInfo permission verification information
     * @throws WebApplicationException exception conditions
     */
    public void ifNeedRedirect(AdminEndpointType type, Optional<String> serviceName, String target, String command, Optional<Map<String, String>> parameters, String authenticationInfo) throws WebApplicationException {
        // Browse, stream-history and dequeue commands are served only over SSE. Any other endpoint
        // gets a 303 to /sse that carries the parameters and the session cookie.
        if(AdminSSEApi.isBrowseServices(target, command) && !type.equals(AdminEndpointType.SSE)){
            // The JSESSIONID cookie carries authenticationInfo, so the redirected request keeps
            // the caller's session.
            throw new WebApplicationException(Response.seeOther(
                    buildRedirectURI("http", "/sse", target, command, serviceName, parameters))
                    .cookie(new NewCookie("JSESSIONID", authenticationInfo))
                    .build());
        }
        if(AdminSSEApi.isStreamHistory(target, command) && !type.equals(AdminEndpointType.SSE)) {
            throw new WebApplicationException(Response.seeOther(
                    buildRedirectURI("http", "/sse", target, command, serviceName, parameters))
                    .cookie(new NewCookie("JSESSIONID", authenticationInfo))
                    .build());
        }

        if(AdminSSEApi.isDequeueStream(target, command) && !type.equals(AdminEndpointType.SSE)) {
            throw new WebApplicationException(Response.seeOther(
                    buildRedirectURI("http", "/sse", target, command, serviceName, parameters))
                    .cookie(new NewCookie("JSESSIONID", authenticationInfo))
                    .build());
        }

        /*
         * 1. if target command is browse or stream history, redirect request to /sse
         * 2. if target command is publish, redirect request to /ws. But publish with input not equals -, published by REST
         */

        if(AdminWebSocketApi.isEnqueueStream(target, command)){
            // This reads as (input given and not "-") or already on WEB_SOCKET. For example,
            // input=- over REST is redirected to /ws, while input=data over REST stays on REST.
            if(!(parameters.isPresent() && parameters.get().containsKey("input") && !parameters.get().get("input").equals("-") || type.equals(AdminEndpointType.WEB_SOCKET))){
                throw new WebApplicationException(Response.seeOther(
                        buildRedirectURI("ws", "/ws", target, command, serviceName, parameters))
                        .cookie(new NewCookie("JSESSIONID", authenticationInfo))
                        .build());
            }
        } else if(!type.equals(AdminEndpointType.REST) && !(AdminSSEApi.isBrowseServices(target, command)
                || AdminSSEApi.isStreamHistory(target, command) || AdminSSEApi.isDequeueStream(target, command))){
            // Any other command on a non-REST endpoint is sent back to the REST path; the SSE
            // commands above reach here only on SSE, where they are served. It is
            // redirected only when it has no parameters, because that redirect drops them and
            // sends no cookie. With parameters, it gets a 415 instead.
            if(!parameters.isPresent() || parameters.get().size() <= 0){
                throw new WebApplicationException(Response.seeOther(
                        buildRedirectURI("http", "", target, command, serviceName, parameters)).build());
            } else {
                AdminErrorResponse response = new AdminErrorResponse(Response.Status.UNSUPPORTED_MEDIA_TYPE,
                        MessageFormat.format(AdminWebServiceMessageBundle.REDIRECTION_ERROR, target, command, serviceName.isPresent() ? serviceName.get() : ""));

                throw new WebApplicationException(Response.status(Response.Status.UNSUPPORTED_MEDIA_TYPE)
                        .entity(AdminWebServiceUtils.toJsonString(response)).build());
            }
        }
    }

    /**
     * build redirect uri,
     * rest command: get http://127.0.0.1:8090/admin/1.0/targets/default.service.host?command=query&servicename=xxx
     * web socket command: publish ws://127.0.0.1:8090/admin/1.0/ws/targets/default.exchange.host?input=-&servicename=xxx
     * @param scheme URI scheme, such as http and ws
     * @param context context, such as /ws or /sse
     * @param target target, such as default.service.host
     * @param command command, such as query, close
     * @param serviceName service name
     * @param parameters command's parameter
     * @return uri
     */
    private URI buildRedirectURI(String scheme, String context, String target, String command, Optional<String> serviceName, Optional<Map<String, String>> parameters){
        JerseyUriBuilder jerseyUriBuilder = new JerseyUriBuilder();
        // The result has the form scheme + server address +
        // /admin/<version><context>/targets/<target>?command=<command>. The context is empty for
        // REST.
        jerseyUriBuilder.scheme(scheme)
                        .path(AdminWebServiceUtils.getWebServerAddress())
                        .path("/admin")
                        .path(AdminWebServiceUtils.getWebServiceVersion())
                        .path(context)
                        .path("/targets")
                        .path(target)
                        .queryParam("command", command);
        if(serviceName.isPresent())
            jerseyUriBuilder.queryParam("servicename", serviceName.get());

        // An empty context means a REST redirect, and for those the extra parameters are left out
        // of the query.
        if(!context.isEmpty()){
            if(parameters.isPresent()){
                for(Map.Entry<String, String> entry : parameters.get().entrySet()){
                    jerseyUriBuilder.queryParam(entry.getKey(), entry.getValue());
                }
            }
        }
        return jerseyUriBuilder.build();
    }

}
