/*
 * Prepares the DTM destination for one admin web request and checks the request before it runs.
 * The constructor points the destination at a service, adds keystore and truststore settings when
 * a secure communication profile is configured, and attaches a token created for the authenticated
 * user inside a platform transaction. Callers then resolve the target, the command and the
 * parameters against help results that a static map caches per node and shares across all
 * instances. Permission checks and redirection to the WebSocket, SSE or REST endpoint are reported
 * by throwing AdminWebServiceException, and terminate revokes the token.
 */
package com.tibco.ep.dtm.webservices.admin.service;

import static com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceConstants.NODE_SERVICE_NAME;
import static com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceMessageBundle.COMMAND_NOT_PERMITTED_ERROR;
import static com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceMessageBundle.EPADMIN_COMMAND_ERROR;
import static com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceMessageBundle.EPADMIN_PARAMETER_ERROR;
import static com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceMessageBundle.EPADMIN_TARGET_ERROR;
import static com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceMessageBundle.OUTPUT_PARAMETER_NOT_SUPPORTED_ERROR;
import static com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceMessageBundle.REDIRECTION_ERROR;
import static com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceMessageBundle.TARGET_NOT_CONSISTENT_ACROSS_NODES_ERROR;

import com.kabira.platform.Transaction;
import com.tibco.ep.dtm.management.DtmContext;
import com.tibco.ep.dtm.management.DtmDestination;
import com.tibco.ep.dtm.management.reflect.DtmCommand;
import com.tibco.ep.dtm.management.reflect.DtmOutput;
import com.tibco.ep.dtm.management.reflect.DtmReflectionError;
import com.tibco.ep.dtm.management.reflect.DtmTarget;
import com.tibco.ep.dtm.management.reflect.DtmTarget.DtmTargetsResult;
import com.tibco.ep.dtm.webservices.admin.AdminContextListener;
import com.tibco.ep.dtm.webservices.admin.model.AdminEndpointType;
import com.tibco.ep.dtm.webservices.admin.model.DtmNodeHelpResult;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceException;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceUtils;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.dtm.admin.DTMAdminAuthenticator;
import com.tibco.ep.security.dtm.token.TokenException;
import com.tibco.ep.security.dtm.token.TokenFactory;
import com.tibco.ep.security.dtm.token.TokenServletRequestFilter;
import com.tibco.ep.security.token.IToken;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response.Status;

import org.glassfish.jersey.uri.internal.JerseyUriBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class (and helper) for DTM admin services.
 */
public class AdminServiceBase {


  private static final Logger LOGGER = LoggerFactory.getLogger(AdminServiceBase.class);

  /**
   * Read once at class load; when present, the constructor configures key material and WebSocket
   * redirects use the wss scheme instead of ws.
   */
  private static final Optional<String> WEB_SECURE_COMMUNICATION_SERVER_PROFILE_NAME =
      AdminContextListener.getWsSecureCommunicationServerProfileName();

  /**
   * Shared by all requests and threads; keyed by node or source name, each entry holds either that
   * node's target map or its error message.
   */
  private static final Map<String, DtmNodeHelpResult> DTM_HELP_RESULT_MAP =
      new ConcurrentHashMap<>();

  private final DtmContext context;
  private final DtmDestination dtmDestination;
  private final String username;
  /**
   * Not final because getToken assigns it from inside its anonymous transaction class.
   */
  private IToken token;

  /**
   * Read at class initialization; Paths.get throws NullPointerException if the system property is
   * unset, so the class would fail to initialize.
   */
  private static final Path PRODUCT_HOME = Paths.get(System.getProperty("com.tibco.ep.dtm.product.home"));

  public AdminServiceBase(Optional<String> serviceName) throws AdminWebServiceException {
    context = new DtmContext(PRODUCT_HOME);
    // An empty serviceName falls back to NODE_SERVICE_NAME, the same fallback used for the token
    // below.
    dtmDestination = new DtmDestination(serviceName.orElse(NODE_SERVICE_NAME), context);
    try {
      if (WEB_SECURE_COMMUNICATION_SERVER_PROFILE_NAME.isPresent()) {
        final SecureCommunicationServerConfig secureCommunicationServerConfig =
            SecureCommunicationConfigRegistry.getInstance()
                .getServerConfig(WEB_SECURE_COMMUNICATION_SERVER_PROFILE_NAME.get());
        // Checked only when assertions are enabled.
        assert secureCommunicationServerConfig != null : String.format(
            "secureCommunicationServerConfig %s can not be null",WEB_SECURE_COMMUNICATION_SERVER_PROFILE_NAME);
        dtmDestination.setKeystore(Paths.get(secureCommunicationServerConfig.getKeyStore()));
        dtmDestination.setKeystorePassword(secureCommunicationServerConfig.getKeyStorePassword());
        dtmDestination.setTruststore(Paths.get(secureCommunicationServerConfig.getTrustStore()));
        dtmDestination.setTruststorePassword(secureCommunicationServerConfig.getTrustStorePassword());
      }
    } catch (final SecurityRuntimeException e) {
      // A failure reading the security configuration becomes a 500 response.
      throw new AdminWebServiceException(Status.INTERNAL_SERVER_ERROR, e.getMessage());
    }
    // Must be read before getToken, which creates the token for this user.
    username = TokenServletRequestFilter.getAuthenticatedUser();
    token = getToken(serviceName.orElse(NODE_SERVICE_NAME));
    // Every call through this destination carries this token.
    dtmDestination.setAuthenticationToken(token);
  }

  /**
   * The constructor either sets token or throws, so any constructed instance has a token to
   * revoke.
   */
  public void terminate() {
    assert token != null : this;
    token.revoke();
  }

  public DtmDestination getDtmDestination() {
    assert dtmDestination != null : this;
    return dtmDestination;
  }

  /**
   * Help results come from one of three sources: the cache for the default node service, a fresh
   * lookup for a single named node, or a lookup across every node behind the destination, which
   * also rebuilds the whole shared cache.
   */
  Map<String, DtmNodeHelpResult> getAdminNodeHelpResultMap() {
    assert dtmDestination != null;
    if (dtmDestination.getName().equals(NODE_SERVICE_NAME)) {
      // getDtmTargetsOfANode creates the entry in DTM_HELP_RESULT_MAP if it is missing
      return getDtmTargetsOfANode(NODE_SERVICE_NAME);
    } else if (isDtmDestinationANode()) {
      // DTM destination is a node, remove existing entry in the DTM_HELP_RESULT_MAP first, then re-calculate
      DTM_HELP_RESULT_MAP.remove(dtmDestination.getName());
      return getDtmTargetsOfANode(dtmDestination.getName());
    } else {
      // The results are gathered in a map of this request, so that another request rebuilding
      // DTM_HELP_RESULT_MAP at the same time is not seen half done.
      final Map<String, DtmNodeHelpResult> helpResultMap = new HashMap<>();
      // return target information for this engine and all of its sub-nodes
      final DtmTargetsResult targetsResult = DtmTarget.getTargets(dtmDestination);
      // Errors are recorded first, then targets; the assertion expects no source to report both.
      final List<DtmReflectionError> errors = targetsResult.getErrors();
      errors.forEach((error) -> {
        helpResultMap.put(error.getSource(), new DtmNodeHelpResult(error.getMessage()));
      });
      for (final String source : targetsResult.getTargets().keySet()) {
        assert !helpResultMap.containsKey(source) : source;
        helpResultMap.put(source, new DtmNodeHelpResult(targetsResult.getTargets().get(source)));
      }
      // DTM_HELP_RESULT_MAP will be updated with the latest values received from sub-nodes
      DTM_HELP_RESULT_MAP.clear();
      // Between clear and putAll another request may find no entry; getDtmTargetsOfANode then
      // fetches and caches that node itself.
      DTM_HELP_RESULT_MAP.putAll(helpResultMap);
      // Read-only view of this request's map, so callers cannot change it even though the shared
      // cache may be replaced later.
      return Collections.unmodifiableMap(helpResultMap);
    }
  }

  /**
   * Returns a one-entry map keyed by nodeName, using the cache when possible; on a miss it queries
   * the destination and caches whichever form the answer takes.
   */
  Map<String, DtmNodeHelpResult> getDtmTargetsOfANode(final String nodeName) {
    // Read once, as another request may clear the shared map at any time.
    DtmNodeHelpResult nodeHelpResult = DTM_HELP_RESULT_MAP.get(nodeName);
    if (nodeHelpResult == null) {
      final DtmTargetsResult targetsResult = DtmTarget.getTargets(dtmDestination);
      // A successful answer has no errors and exactly one target entry, looked up by nodeName.
      if (targetsResult.getErrors().isEmpty() && targetsResult.getTargets().size() == 1) {
        nodeHelpResult = new DtmNodeHelpResult(targetsResult.getTargets().get(nodeName));
        DTM_HELP_RESULT_MAP.put(nodeName, nodeHelpResult);
      } else if (!targetsResult.getErrors().isEmpty() && targetsResult.getTargets().size() == 0) {
        assert targetsResult.getErrors().size() == 1;
        assert targetsResult.getErrors().get(0).getSource().equals(nodeName);
        // A failed answer has no targets and exactly one error, whose message is cached so later
        // requests see the same error without querying again.
        nodeHelpResult = new DtmNodeHelpResult(targetsResult.getErrors().get(0).getMessage());
        DTM_HELP_RESULT_MAP.put(nodeName, nodeHelpResult);
      } else {
        // Any other mix, such as errors together with targets or more than one target, is
        // rejected.
        throw new IllegalStateException("should not reach here");
      }
    }
    return Collections.singletonMap(nodeName, nodeHelpResult);
  }

  public DtmContext getContext() {
    return context;
  }

  /**
   * With authentication disabled every command is permitted.
   */
  public void checkAuthorization(final String target, final String command)
      throws AdminWebServiceException {
    if (AdminContextListener.isAuthenticationEnabled()&& !DTMAdminAuthenticator.isPermittedToExecute(target, command)) {
      throw new AdminWebServiceException(Status.FORBIDDEN,
          MessageFormat.format(COMMAND_NOT_PERMITTED_ERROR, username, command, target));
    }
  }

  /**
   * Returns normally when the request arrived on the endpoint that serves this command; otherwise
   * throws SEE_OTHER with the redirect URI as its message, or 415 when the request cannot be
   * redirected.
   */
  public void ifNeedRedirect(final AdminEndpointType type, final String target,
      final DtmCommand command, final Map<String, String> parameters)
      throws AdminWebServiceException {
    // Enqueue on stream or whiteboxstream is served only over WebSocket.
    if ((target.equals("stream") && command.getName().equals("enqueue"))
        || (target.equals("whiteboxstream") && command.getName().equals("enqueue"))) {
      if (!type.equals(AdminEndpointType.WEB_SOCKET)) {
        throw new AdminWebServiceException(Status.SEE_OTHER,
            buildRedirectURI(
                Optional.of(WEB_SECURE_COMMUNICATION_SERVER_PROFILE_NAME.isPresent() ? "wss" : "ws"),
                "/ws", target, command.getName(), parameters).toString());
      }
    } else if (command.hasStreamingResults()) {
      // If the command has streaming results, it will not be actually executed. Instead, the
      // client will be redirected to the SSE interface.
      if (!type.equals(AdminEndpointType.SSE)) {
        // The SSE redirect passes no scheme, so buildRedirectURI leaves the scheme to the web
        // server address.
        throw new AdminWebServiceException(Status.SEE_OTHER, buildRedirectURI(Optional.empty(),
            "/sse", target, command.getName(), parameters).toString());
      }
    } else {
      // redirect to the REST interface if necessary
      if (!type.equals(AdminEndpointType.REST)) {
        // Parameters of a non-streaming command cannot be carried to REST by redirection, so a
        // request with any parameters gets 415 instead of a redirect.
        if (parameters.size() > 0) {
          throw new AdminWebServiceException(Status.UNSUPPORTED_MEDIA_TYPE,
              MessageFormat.format(REDIRECTION_ERROR, target, command.getName(), dtmDestination.getName()));
        } else {
          throw new AdminWebServiceException(Status.SEE_OTHER,
              buildRedirectURI(Optional.empty(), "", target, command.getName(), parameters)
                  .toString());
        }
      }
    }
  }

  /**
   * For a node destination the target comes from that node's help result; otherwise every node
   * that has the target must report the same one. Equal targets collapse into one set entry: two
   * nodes with equal targets give size 1, and differing targets give size 2 and a 400.
   */
  public DtmTarget isTargetLegal(final String targetName) throws AdminWebServiceException {
    DtmTarget dtmTarget;
    if (isDtmDestinationANode()) {
      final Map<String, DtmNodeHelpResult> dtmNodeHelpResultMap =
          getDtmTargetsOfANode(dtmDestination.getName());

      if (dtmNodeHelpResultMap.get(dtmDestination.getName()).getTargetMap().isPresent()
          && dtmNodeHelpResultMap.get(dtmDestination.getName()).getTargetMap().get()
              .containsKey(targetName)) {
        dtmTarget = dtmNodeHelpResultMap.get(dtmDestination.getName()).getTargetMap().get().get(targetName);
      } else if (dtmNodeHelpResultMap.get(dtmDestination.getName()).getErrorMessage().isPresent()) {
        throw new AdminWebServiceException(Status.BAD_REQUEST,
            dtmNodeHelpResultMap.get(dtmDestination.getName()).getErrorMessage().get());
      } else {
        throw new AdminWebServiceException(Status.NOT_FOUND,
            MessageFormat.format(EPADMIN_TARGET_ERROR, targetName));
      }
    } else {
      final Map<String, DtmNodeHelpResult> dtmNodeHelpResultMap = getAdminNodeHelpResultMap();
      final Set<DtmTarget> targets = dtmNodeHelpResultMap.values().stream()
          .filter(value -> value.getTargetMap().isPresent()
              && value.getTargetMap().get().containsKey(targetName))
          .map(value -> value.getTargetMap().get().get(targetName)).collect(Collectors.toSet());

      if (targets.isEmpty()) {
        throw new AdminWebServiceException(Status.NOT_FOUND,
            MessageFormat.format(EPADMIN_TARGET_ERROR, targetName));
      } else if (targets.size() != 1) {
        throw new AdminWebServiceException(Status.BAD_REQUEST,
            MessageFormat.format(TARGET_NOT_CONSISTENT_ACROSS_NODES_ERROR, targetName,
                getDtmDestination().getName()));
      }
      // The set holds exactly one target here.
      dtmTarget = targets.toArray(new DtmTarget[0])[0];
    }
    return dtmTarget;
  }

  /**
   * An unknown command name on the target yields 400.
   */
  public DtmCommand isCommandLegal(final DtmTarget dtmTarget, final String command)
      throws AdminWebServiceException {
    DtmCommand dtmCommand;
    if (dtmTarget.getCommands().containsKey(command)) {
      dtmCommand = dtmTarget.getCommands().get(command);
    } else {
      throw new AdminWebServiceException(Status.BAD_REQUEST,
          MessageFormat.format(EPADMIN_COMMAND_ERROR, command, dtmTarget.getName()));
    }
    return dtmCommand;
  }

  public void areParametersLegal(final Optional<String> servicename, final String dtmTargetName,
      final DtmCommand dtmCommand, final Map<String, String> parametersMap)
      throws AdminWebServiceException {
    // Verify on services takes no parameters; all supplied names are listed in the error.
    if (dtmCommand.getName().equals("verify") && dtmTargetName.equals("services")
        && !parametersMap.isEmpty()) {
      throw new AdminWebServiceException(Status.BAD_REQUEST,
          MessageFormat.format(EPADMIN_PARAMETER_ERROR,
              String.join(",", parametersMap.keySet()), dtmCommand.getName(), dtmTargetName));
    }
    // Every supplied parameter must be declared by the command; the first unknown name fails.
    for (final String parameterName : parametersMap.keySet()) {
      if (!dtmCommand.getParameters().containsKey(parameterName)) {
        throw new AdminWebServiceException(Status.BAD_REQUEST, MessageFormat
            .format(EPADMIN_PARAMETER_ERROR, parameterName, dtmCommand.getName(), dtmTargetName));
      }
      // Output parameters cannot be supplied by a web request.
      if (dtmCommand.getParameters().get(parameterName).getType() instanceof DtmOutput) {
        throw new AdminWebServiceException(Status.BAD_REQUEST,
            MessageFormat.format(OUTPUT_PARAMETER_NOT_SUPPORTED_ERROR, parameterName,
                servicename.orElse(""), dtmCommand, dtmTargetName));
      }
    }
  }

  /**
   * Builds the web server address followed by admin/v1, the context, targets and the target, with
   * command and servicename as query parameters; for example context /ws, target stream and
   * command enqueue give .../admin/v1/ws/targets/stream?command=enqueue&servicename=<destination>.
   */
  private URI buildRedirectURI(final Optional<String> scheme, final String context,
      final String target,
      final String command, final Map<String, String> parameters) {
    final JerseyUriBuilder jerseyUriBuilder = new JerseyUriBuilder();
    // The scheme is set only for WebSocket redirects; SSE and REST pass none.
    scheme.ifPresent(jerseyUriBuilder::scheme);
    jerseyUriBuilder.path(AdminWebServiceUtils.getWebServerAddress(!scheme.isPresent()))
        .path("admin").path("/v1")
        .path(context).path("/targets")
        .path(target).queryParam("command", command)
        .queryParam("servicename", dtmDestination.getName());

    // Add parameters if any
    if (!context.isEmpty()) {
      // Parameters are added only for WebSocket and SSE redirects; a REST redirect has an empty
      // context and ifNeedRedirect sends one only when there are no parameters.
      for (final Map.Entry<String, String> entry : parameters.entrySet()) {
        jerseyUriBuilder.queryParam(entry.getKey(), entry.getValue());
      }
    }
    return jerseyUriBuilder.build();
  }

  /**
   * run() declares no checked exceptions, so a TokenException is kept in a field of the anonymous
   * transaction and rethrown as 403 after execute returns.
   */
  private IToken getToken(String serviceName) throws AdminWebServiceException {
    assert (token == null) : "getToken() is called when AdminServiceBase created, token field should be null";
    Optional<AdminWebServiceException> adminWebServiceException = new Transaction("get Token") {
      private AdminWebServiceException adminWebServiceException;
      @Override
      protected void run() {
        try {
          final TokenFactory tokenFactory = new TokenFactory(serviceName);
          // Assigns the outer token field directly; getToken then returns that field.
          token = tokenFactory.createToken(username);
        }
        catch (TokenException e) {
          adminWebServiceException = new AdminWebServiceException(Status.FORBIDDEN, e.getMessage());
        }
      }

      Optional<AdminWebServiceException> runAndGetAdminWebServiceException() {
        // execute runs run() inside the transaction named "get Token".
        execute();
        return Optional.ofNullable(adminWebServiceException);
      }
    }.runAndGetAdminWebServiceException();

    if (adminWebServiceException.isPresent()) {
      throw adminWebServiceException.get();
    } else {
      LOGGER.debug("Token is created for user {}. ", username);
      // Checked only when assertions are enabled.
      assert !this.token.isRevoked() : String.format("Token %s is revoked which can not be used.", token.externalize());
      return token;
    }
  }

  public String getUsername() {
    return username;
  }

  public boolean isDtmDestinationANode() {
    // A node name contains a dot but does not start with one: "A.X" is a node, while ".X" and "X"
    // are not.
    return (!dtmDestination.getName().startsWith(".")) && dtmDestination.getName().contains(".");
  }

  @Override
  public String toString() {
    // The token is shown by its externalized form.
    return String.format("AdminServiceBase{"
        + "dtmDestination=%s, username=%s, token=%s"
        + "}", dtmDestination, username, token.externalize());
  }
}
