/*
 * Runs one admin command over a Jetty WebSocket connection. Text messages from the client go to
 * the command's input, and progress comes back as text. onOpen reads command, servicename and
 * target from the upgrade request, validates them through AdminServiceBase and checks permission.
 * Only when all of that passes does it build the DtmCommand and WebSocketMonitor. Any failure is
 * sent as one message, and then the session is disconnected. Each onMessage executes the command
 * and writes the message to its output stream. onClose and onError cancel a running command, and
 * isClosed keeps the monitor's cancel callback from writing to a session the client has already
 * closed.
 */
package com.tibco.ep.dtm.webservices.admin.api;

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
import com.tibco.ep.security.dtm.admin.DTMAdminAuthenticator;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.core.Response;

import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered by class in AdminWebSocketServlet. The fields hold the state of one connection.
 */
@WebSocket
public class AdminWebSocketApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdminWebSocketApi.class);

    /**
     * Filled during onOpen before validation. It is used only once dtmCommand exists.
     */
    private Map<String, String> parameters = null;
    private Session session;
    /**
     * Non-null only when every check in onOpen has passed. onMessage, onClose and onError test it
     * before doing anything.
     */
    private DtmCommand dtmCommand;
    private WebSocketMonitor monitor;
    private AdminServiceBase adminServiceBase;
    /**
     * Set only by onClose before it cancels, and read by the monitor's cancel callback.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean(false);

    @OnWebSocketConnect
    public void onOpen(Session session) {
        this.session = session;

        String command = "";
        String serviceName = "";
        Map<String, List<String>> queryParameters = session.getUpgradeRequest().getParameterMap();
        // The target is the request path with the fixed prefix removed, e.g.
        // "/admin/v1/ws/targets/node" gives "node".
        String target = session.getUpgradeRequest().getRequestURI().getPath().replace("/admin/v1/ws/targets/", "");

        if (queryParameters.containsKey("command")) {
            command = queryParameters.get("command").get(0);
        } else {
            writeMessage(MessageFormat.format(AdminWebServiceMessageBundle.QUERY_PARAM_MANDATORY_ERROR, "command"), true);
            return;
        }
        // Unlike the SSE endpoint, every target here needs servicename, including services.
        if (queryParameters.containsKey("servicename")) {
            serviceName = queryParameters.get("servicename").get(0);
        } else {
            writeMessage(MessageFormat.format(AdminWebServiceMessageBundle.QUERY_PARAM_MANDATORY_ERROR, "servicename"), true);
            return;
        }

        try {
            adminServiceBase = new AdminServiceBase(Optional.ofNullable(serviceName));
            parameters = getParameters(queryParameters);
            DtmTarget dtmTarget = adminServiceBase.isTargetLegal(target);
            com.tibco.ep.dtm.management.reflect.DtmCommand dtmCommandReflect = adminServiceBase.isCommandLegal(dtmTarget, command);
            adminServiceBase.areParametersLegal(Optional.ofNullable(serviceName), dtmTarget.getName(), dtmCommandReflect, parameters);
            adminServiceBase.ifNeedRedirect(AdminEndpointType.WEB_SOCKET, target, dtmCommandReflect, parameters);

        } catch (AdminWebServiceException ex) {
            // A redirect cannot be sent as an HTTP status on an open socket, so the location is
            // sent as a text message and the session is closed.
            if (ex.getStatus().equals(Response.Status.SEE_OTHER)) {
                writeMessage(MessageFormat.format(AdminWebServiceMessageBundle.REDIRECTION_MESSAGE, ex.getMessage()), true);
            } else {
                writeMessage(ex.getMessage(), true);
            }
            return;
        }
        // Permission is checked after validation, using the username resolved by adminServiceBase.
        if (!isAuthorized(adminServiceBase.getUsername(), target, command)) {
            writeMessage(MessageFormat.format(AdminWebServiceMessageBundle.COMMAND_NOT_PERMITTED_ERROR,
                    adminServiceBase.getUsername(), command, target), true);
            return;
        }
        // The command is only built here. It runs when the first message arrives. Its monitor is
        // named "enqueue" plus the target.
        dtmCommand = new DtmCommand(command, target, adminServiceBase.getDtmDestination());
        monitor = new WebSocketMonitor("enqueue " + target);
    }

    @OnWebSocketClose
    public void onClose(int errorCode, String message) {
        LOGGER.debug("session {} onClose {} {}",
                session.getUpgradeRequest().getRequestURI(), errorCode, message);
        // The command is cancelled only when it is neither idle nor already cancelling. isClosed
        // is set first so the monitor does not write to the closed session.
        if (dtmCommand != null && !dtmCommand.isIdleOrCanceling()) {
            isClosed.set(true);
            dtmCommand.cancel();
            adminServiceBase.terminate();
        }
    }

    @OnWebSocketMessage
    public void onMessage(String message) {
        LOGGER.debug("session {} onMessage {}", session.getUpgradeRequest().getRequestURI(), message);
        // Messages that arrive after a failed onOpen are ignored.
        if (dtmCommand == null) {
            return;
        }
        // execute runs for every message, and then the text is written to the command's output
        // stream. try-with-resources closes the writer, and with it that stream, after each
        // message. OutputStreamWriter uses the platform default charset.
        dtmCommand.execute(parameters, monitor);
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(dtmCommand.getCommandOutputStream()))) {
            writer.write(message);
        } catch (IOException e) {
            LOGGER.warn(e.getMessage(), e);
        }
    }

    @OnWebSocketError
    public void onError(Session session, Throwable t) {
        LOGGER.debug("session {} onError {}", this.session.getUpgradeRequest().getRequestURI(), t.getMessage());
        // Unlike onClose, this does not set isClosed, so a cancel the command reports still sends
        // its message and disconnects.
        if (dtmCommand != null && !dtmCommand.isIdleOrCanceling()) {
            dtmCommand.cancel();
            adminServiceBase.terminate();
        }
    }

    private class WebSocketMonitor implements IDtmProgress {

        private final String name;

        private WebSocketMonitor(String name) {
            this.name = name;
        }

        @Override
        public void start() {
            LOGGER.debug("Admin command {} started", name);
        }

        @Override
        public void results(DtmResults results) {
            LOGGER.debug("Admin command {} source={} results={}", name, results.source(), results.prettyPrint());
            Result result = DtmResultsToAdminResultsConverter.convertToResult(results);
            // Results, status and errors are sent without closing the session.
            writeMessage(AdminWebServiceUtils.toJsonString(result), false);
        }

        @Override
        public void status(String source, String message) {
            LOGGER.debug("Admin command {} source={} status={}", name, source, message);
            Result result = DtmResultsToAdminResultsConverter.convertToResult(source, message);
            writeMessage(AdminWebServiceUtils.toJsonString(result), false);
        }

        @Override
        public void error(String source, String message) {
            LOGGER.debug("Admin command {} source={} error={}", name, source, message);
            Result result = DtmResultsToAdminResultsConverter.convertToResult(source, message);
            writeMessage(AdminWebServiceUtils.toJsonString(result), false);
        }

        @Override
        public void cancel() {
            // Ends the session after the cancel message unless the client closed it first.
            if (!isClosed.get()) {
                writeMessage(String.format("Admin command %s cancel", name), true);
            }
        }

        @Override
        public void complete() {
            LOGGER.debug("Admin command {} completed", name);
        }
    }

    private Map<String, String> getParameters(Map<String, List<String>> queryParameters) {
        Map<String, String> parameters = new HashMap<>();
        for (String key : queryParameters.keySet()) {
            if (key.equals("command") || key.equals("servicename")) {
                continue;
            }
            // Only the first value of a repeated key is kept, and command and servicename are
            // excluded.
            parameters.put(key, queryParameters.get(key).get(0));
        }
        return parameters;
    }

    /**
     * Sends the text, then disconnects when asked. If the send fails, the disconnect is skipped
     * and the error is logged at info.
     */
    private void writeMessage(String message, boolean closeSession) {
        try {
            session.getRemote().sendString(message);
            if (closeSession) {
                session.disconnect();
            }
        } catch (IOException e) {
            LOGGER.info(e.getMessage());
        }
    }

    private boolean isAuthorized(String username, String target, String command) {
        // When authentication is off, every command is permitted. Otherwise the user's principal
        // in the configured Shiro realm is tested against the permission DTMAdminAuthenticator
        // builds for the target and command.
        if (AdminContextListener.isAuthenticationEnabled()) {
            Optional<String> realmName = AdminContextListener.getRealmName();
            // The assert is checked only when assertions are enabled.
            assert (realmName.isPresent()) : this;
            AuthorizingRealm realm = ShiroRealmRegistry.getInstance().getRealm(realmName.get());
            PrincipalCollection pc = new SimplePrincipalCollection(username, realmName.get());
            return realm.isPermitted(pc, DTMAdminAuthenticator.getPermission(target, command));
        }
        return true;
    }
}
