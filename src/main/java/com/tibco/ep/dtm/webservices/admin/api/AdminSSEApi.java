/*
 * Streams the progress of one admin command to an HTTP client as server-sent events. The GET
 * handler checks that the command is present, authorizes and validates the request through
 * AdminServiceBase, then builds and starts either a browse-services command or a DtmCommand with
 * an SSEMonitor. The monitor turns each result, status and error into a JSON event on the shared
 * EventOutput. A Heartbeat timer task writes empty events. A failed write, or for the services
 * target any status or error, goes through closeEventOutput, which cancels and unregisters the
 * command and closes the stream.
 */
package com.tibco.ep.dtm.webservices.admin.api;

import com.tibco.ep.dtm.management.DtmBrowseServicesCommand;
import com.tibco.ep.dtm.management.DtmCommand;
import com.tibco.ep.dtm.management.DtmResults;
import com.tibco.ep.dtm.management.IDtmProgress;
import com.tibco.ep.dtm.management.reflect.DtmTarget;
import com.tibco.ep.dtm.webservices.admin.AdminContextListener;
import com.tibco.ep.dtm.webservices.admin.model.AdminEndpointType;
import com.tibco.ep.dtm.webservices.admin.model.DtmResultsToAdminResultsConverter;
import com.tibco.ep.dtm.webservices.admin.model.Result;
import com.tibco.ep.dtm.webservices.admin.service.AdminServiceBase;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceException;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceMessageBundle;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.media.sse.EventOutput;
import org.glassfish.jersey.media.sse.OutboundEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fields hold the state of one stream and are read by the request thread, the timer thread and
 * the monitor callbacks.
 */
@Path("/v1/sse")
public class AdminSSEApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdminSSEApi.class);

    private EventOutput eventOutput;
    private DtmCommand dtmCommand;
    private SSEMonitor monitor;
    /**
     * Terminated in the finally block once setup ends, and again in cancelDtmCommand when the
     * stream is torn down.
     */
    private AdminServiceBase adminServiceBase;
    /**
     * Stays null when no heartbeat was scheduled, which is why closeEventOutput checks it before
     * cancelling.
     */
    private Timer timer;
    /**
     * True while the stream is open, so that only the first closeEventOutput call tears the stream
     * down. Later calls from the heartbeat, a failed write or a services result do nothing.
     */
    private final AtomicBoolean isOpen = new AtomicBoolean(true);

    @GET
    @Path("/targets/{target}")
    @Produces({"text/event-stream", "application/json"})
    public EventOutput getServerSentEvents(@CookieParam("JSESSIONID") String cookie,
                                           @PathParam("target") String target,
                                           @QueryParam("command") String command,
                                           @QueryParam("servicename") String serviceName,
                                           @Context UriInfo uriInfo) {
        // The command is checked before any service work starts, so a request without it gets a
        // 400 whose message names the "command" parameter.
        if (command == null) {
            throw new WebApplicationException(AdminWebServiceUtils.createErrorResponse(Response.Status.BAD_REQUEST,
                    MessageFormat.format(AdminWebServiceMessageBundle.QUERY_PARAM_MANDATORY_ERROR, "command")));
        }

        Map<String, String> parameters;
        try {
            // servicename is optional at this point, so Optional.ofNullable passes an empty
            // Optional when it is missing.
            adminServiceBase = new AdminServiceBase(Optional.ofNullable(serviceName));
            // Authorization
            adminServiceBase.checkAuthorization(target, command);

            MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
            // getParameters drops command and servicename, so only the command's own arguments are
            // checked and passed on.
            parameters = getParameters(queryParams);
            DtmTarget dtmTarget = adminServiceBase.isTargetLegal(target);
            com.tibco.ep.dtm.management.reflect.DtmCommand dtmCommandReflect = adminServiceBase.isCommandLegal(dtmTarget, command);
            adminServiceBase.areParametersLegal(Optional.ofNullable(serviceName), dtmTarget.getName(), dtmCommandReflect, parameters);
            adminServiceBase.ifNeedRedirect(AdminEndpointType.SSE, target, dtmCommandReflect, parameters);
            // Browsing services needs no servicename and builds its command from the service
            // context rather than a destination. Its monitor target is "services", so the stream
            // closes after the first status or error.
            if (isBrowseServices(target, command)) {
                eventOutput = new EventOutput();
                dtmCommand = new DtmBrowseServicesCommand(adminServiceBase.getContext());
                monitor = new SSEMonitor("services", "browse");
            } else {
                // Every other command must name a service, and a missing one gives a 400 that
                // names "servicename".
                if (serviceName == null) {
                    throw new WebApplicationException(AdminWebServiceUtils.createErrorResponse(Response.Status.BAD_REQUEST,
                            MessageFormat.format(AdminWebServiceMessageBundle.QUERY_PARAM_MANDATORY_ERROR, "servicename")));
                }
                eventOutput = new EventOutput();
                dtmCommand = new DtmCommand(command, target, adminServiceBase.getDtmDestination());
                monitor = new SSEMonitor(target, command);
            }
            // Both eventOutput and monitor are set just above, so they exist before the command
            // can report anything.
            executeCommand(parameters);
            AdminContextListener.add(dtmCommand);

        } catch (AdminWebServiceException e) {
            // A redirect arrives here with status SEE_OTHER and the new location as its message,
            // and becomes a 303 with that Location header. Any other status becomes an error
            // response with the same status and message.
            if (e.getStatus().equals(Response.Status.SEE_OTHER)) {
                throw new WebApplicationException(Response.status(Response.Status.SEE_OTHER).header("Location", e.getMessage()).build());
            }
            throw new WebApplicationException(AdminWebServiceUtils.createErrorResponse(e.getStatus(), e.getMessage()));
        } finally {
            adminServiceBase.terminate();
        }
        // A daemon timer, so the heartbeat never keeps the JVM alive. The first beat is sent at
        // once, then one every half idle-timeout period, so that a beat always comes before the
        // timeout: 5 minutes gives 150000 ms. A setting of 0 sends no heartbeat, because Timer
        // requires a positive period. The timer is made under the lock of closeEventOutput and
        // only while the stream is open, as the command may already have ended it.
        int heartbeatIntervalInMinutes = AdminContextListener.getWsMaximumIdleTimeMinutes();
        synchronized (this) {
            if (isOpen.get() && heartbeatIntervalInMinutes > 0) {
                timer = new Timer(true);
                timer.schedule(new Heartbeat(), 0, TimeUnit.MINUTES.toMillis(heartbeatIntervalInMinutes) / 2);
            }
        }

        return eventOutput;
    }

    /**
     * Both strings must match exactly and case-sensitively, e.g. target "services" with command
     * "browse".
     */
    public static boolean isBrowseServices(String target, String command) {
        return target.equals("services") && command.equals("browse");
    }

    private void executeCommand(Map<String, String> parameters) {
        dtmCommand.execute(parameters, monitor);
    }

    /**
     * Can be reached from the timer thread and from command callbacks at the same time. The lock
     * and the flag make the teardown happen once: cancel the command, stop the heartbeat if it
     * has started, then close the stream.
     */
    private synchronized void closeEventOutput() {
        if (isOpen.get()) {
            cancelDtmCommand();
            if (timer != null) {
                timer.cancel();
            }
            isOpen.set(false);
            try {
                eventOutput.close();
            } catch (IOException e) {
                LOGGER.info(e.getMessage());
            }
        }
    }

    /**
     * Runs only from closeEventOutput, under its lock. The order is to release the service base,
     * unregister the command from AdminContextListener, then cancel it.
     */
    private void cancelDtmCommand() {
        adminServiceBase.terminate();
        AdminContextListener.remove(dtmCommand);
        dtmCommand.cancel();
    }

    /**
     * The log name is command then target, e.g. "browse services". The target is kept to decide
     * whether a status or error ends the stream.
     */
    private class SSEMonitor implements IDtmProgress {

        private final String name;
        private final String target;

        private SSEMonitor(String target, String command) {
            this.name = command + " " + target;
            this.target = target;
        }

        @Override
        public void start() {
            LOGGER.debug(String.format("Admin command %s started", name));
        }

        @Override
        public void results(DtmResults results) {
            LOGGER.debug(String.format("Admin command %s source=%s results=%s", name, results.source(), results.prettyPrint()));
            // Each result becomes one event whose data is the Result as a JSON string.
            Result result = DtmResultsToAdminResultsConverter.convertToResult(results);
            try {
                eventOutput.write(new OutboundEvent.Builder().data(String.class, AdminWebServiceUtils.toJsonString(result)).build());
            } catch (IOException e) {
                // A failed write tears down the whole stream, including the command and the
                // heartbeat.
                closeEventOutput();
            }
        }

        @Override
        public void status(String source, String message) {
            LOGGER.debug(String.format("Admin command %s source=%s status=%s", name, source, message));
            sendStatusOrErrorMessage(source, message);
        }

        @Override
        public void error(String source, String message) {
            LOGGER.debug(String.format("Admin command %s source=%s error=%s", name, source, message));
            sendStatusOrErrorMessage(source, message);
        }

        /**
         * cancel and complete only log. In the shown code the stream closes only on a failed write
         * or, for the services target, after a status or error.
         */
        @Override
        public void cancel() {
            LOGGER.debug(String.format("Admin command %s cancel", name));
        }

        @Override
        public void complete() {
            LOGGER.debug(String.format("Admin command %s complete", name));
        }

        /**
         * Status and error share this path, so the client gets both in the same Result form. The
         * source and message are converted without a results object.
         */
        private void sendStatusOrErrorMessage(String source, String message) {
            Result result = DtmResultsToAdminResultsConverter.convertToResult(source, message);
            try {
                eventOutput.write(new OutboundEvent.Builder().data(String.class, AdminWebServiceUtils.toJsonString(result)).build());
            } catch (IOException e) {
                closeEventOutput();
            }
            // For the services target one message ends the stream. When the write already failed,
            // this second closeEventOutput call does nothing because isOpen is already false.
            if (target.equals("services")) {
                closeEventOutput();
            }
        }
    }

    /**
     * Only the first value of a repeated key is kept. For example,
     * ?command=x&servicename=s&a=1&a=2 gives {a=1}, and a query with no other keys gives an empty
     * map.
     */
    private Map<String, String> getParameters(MultivaluedMap<String, String> queryParameters) {
        HashMap<String, String> parameters = new HashMap<>();
        for (String key : queryParameters.keySet()) {
            if (key.equals("command") || key.equals("servicename")) {
                continue;
            }
            parameters.put(key, queryParameters.getFirst(key));
        }
        return parameters;
    }

    /**
     * Writes an event with empty data to keep the connection active. If that write fails, the
     * client is treated as gone and the stream is closed.
     */
    private class Heartbeat extends TimerTask {

        @Override
        public void run() {
            try {
                eventOutput.write(new OutboundEvent.Builder().data(String.class, "").build());
            } catch (IOException e) {
                closeEventOutput();
            }
        }
    }
}
