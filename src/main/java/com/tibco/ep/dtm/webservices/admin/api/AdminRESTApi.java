package com.tibco.ep.dtm.webservices.admin.api;

import com.tibco.ep.dtm.webserver.delegate.WebServer;
import com.tibco.ep.dtm.webserver.delegate.WebServerConstants;
import com.tibco.ep.dtm.webservices.admin.AdminContextListener;
import com.tibco.ep.dtm.webservices.admin.LoginFilter;
import com.tibco.ep.dtm.webservices.admin.model.AdminEndpointType;
import com.tibco.ep.dtm.webservices.admin.model.response.AdminRESTResponse;
import com.tibco.ep.dtm.webservices.admin.model.response.IAdminResponse;
import com.tibco.ep.dtm.webservices.admin.service.AdminRESTService;
import com.tibco.ep.dtm.webservices.admin.service.AdminTaskService;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceConstants;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceException;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceMessageBundle;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceUtils;
import com.tibco.ep.security.dtm.token.TokenServletRequestFilter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Administration REST APIs Definition.
 */
@Path("/")
public class AdminRESTApi {
  /**
   * Each endpoint sets this field before serializing it into the response body.
   */
  private IAdminResponse adminResponse;

  /**
   * /v1/whoami - REST API for getting the whoami information.
   *
   * @return AdminResponse
   */
  @GET
  @Path("/v1/whoami")
  @Produces({MediaType.APPLICATION_JSON})
  public Response getWhoAmI() {
    try {
      AdminRESTService adminRESTService = new AdminRESTService(Optional.empty());
      adminResponse = adminRESTService.getWhoAmI();
      return Response.ok().entity(AdminWebServiceUtils.toJsonString(adminResponse)).build();
    } catch (AdminWebServiceException e) {
      return AdminWebServiceUtils.createErrorResponse(e.getStatus(), e.getMessage());
    }
  }

  /**
   * /v1/managedentities - REST API for getting the managed entity graph.
   *
   * @param serviceName Name of the target service.
   * @return AdminResponse
   */
  @GET
  @Path("/v1/managedentities")
  @Produces({MediaType.APPLICATION_JSON})
  public Response getManagedEntityGraph(@QueryParam("servicename") String serviceName) {
    try {
      AdminRESTService adminRESTService = new AdminRESTService(Optional.ofNullable(serviceName));
      adminResponse = adminRESTService.getManagedEntityGraph();
    } catch (AdminWebServiceException e) {
      return AdminWebServiceUtils.createErrorResponse(e.getStatus(), e.getMessage());
    }
    return Response.ok().entity(AdminWebServiceUtils.toJsonString(adminResponse)).build();
  }

  /**
   * /v1/login - REST API for logging in the user after authenticating the user.
   *
   * @return Response object instance
   */
  @POST
  @Path("/v1/login")
  public Response login() {
    if (AdminContextListener.isAuthenticationEnabled()) {
      // Registering the session id lets LoginFilter accept later requests carrying this
      // JSESSIONID. Without a realm there is nothing to register, since the filter does not check
      // cookies.
      LoginFilter.addValidSession((String) SecurityUtils.getSubject().getSession().getId());
    }

    return Response.ok().build();
  }

  /**
   * /v1/logout - REST API for logging out the user.
   *
   * @param request The HttpServletRequest.
   * @return Response object instance (SEE_OTHER status code for admin-ui, OK for other).
   */
  @POST
  @Path("/v1/logout")
  public Response logout(@Context HttpServletRequest request) {
    if (AdminContextListener.isAuthenticationEnabled()) {
      // The id is unregistered while the session is still active, before stop and logout. Logging
      // out a session that was never registered trips the LoginFilter assertion when assertions
      // are enabled.
      LoginFilter.removeInvalidSession((String) SecurityUtils.getSubject().getSession().getId());
    }

    SecurityUtils.getSubject().getSession().stop();
    SecurityUtils.getSubject().logout();

    String referer = request.getHeader("Referer");
    // Logouts from the admin UI get a 303 to its login page. Other callers get 200.
    if (referer != null && referer.contains("/admin-ui")) {
      return createRedirectResponse("/admin-ui/#/login");
    }

    return Response.ok().build();
  }

  /**
   * /v1/targets - REST API for getting the target list and simple descriptions.
   *
   * @param serviceName Name of the target service.
   * @return Response AdminResponse
   */
  @GET
  @Path("/v1/targets")
  @Produces({MediaType.APPLICATION_JSON})
  public Response helpCommand(@QueryParam("servicename") String serviceName) {
    try {
      AdminRESTService adminRESTService = new AdminRESTService(Optional.ofNullable(serviceName));
      // Without a servicename the local help for an empty target is returned. With one, that
      // service's target list is returned.
      if (serviceName == null) {
        adminResponse = adminRESTService.executeEpadminCommandService("", "help", new HashMap<>());
      } else {
        adminResponse = adminRESTService.getAllTargets();
      }
    } catch (AdminWebServiceException e) {
      return AdminWebServiceUtils.createErrorResponse(e.getStatus(), e.getMessage());
    }
    return Response.ok().entity(AdminWebServiceUtils.toJsonString(adminResponse)).build();
  }

  /**
   *  /v1/targets/{target}[?command=commandV] - REST API for getting the list of commands applicable to a target and simple descriptions.
   *
   * @param serviceName Name of the target service.
   * @param target The parameter target splits into the following sub commands:
   *               targets - Get the list of target.
   *               globals - Get the list of global commands.
   * @param command The name of a target Command.
   * @return AdminResponse
   */
  @GET
  @Path("/v1/targets/{target}")
  @Produces({MediaType.APPLICATION_JSON})
  public Response helpCommand(@QueryParam("servicename") String serviceName,
      @PathParam("target") String target, @QueryParam("command") String command) {
    try {
      AdminRESTService adminRESTService = new AdminRESTService(Optional.ofNullable(serviceName));
      // "targets" and "globals" are reserved values. Any other value is taken as a target name,
      // with the command optional.
      switch (target) {
        case "targets":
          adminResponse = adminRESTService.getAllTargets();
          break;

        case "globals":
          adminResponse = adminRESTService.executeEpadminCommandService("globals", "help", new HashMap<>());
          break;

        default:
          adminResponse = adminRESTService.getTargetOrCommand(target, Optional.ofNullable(command));
          break;
      }
    } catch (AdminWebServiceException e) {
      return AdminWebServiceUtils.createErrorResponse(e.getStatus(), e.getMessage());
    }
    return Response.ok().entity(AdminWebServiceUtils.toJsonString(adminResponse)).build();
  }

  /**
   * /v1/targets/{target}?command=commandV[&async=true|false] - REST API
   * for executing a command with name-value params passed through the parameters form field in a JSON format.
   *
   * @param request The HttpServletRequest.
   * @param jSessionCookie The JSESSIONID cookie.
   * @param target The name of the target.
   * @param serviceName Name of the target service.
   * @param command The name of the command.
   * @param isAsync Boolean value to indicate whether to execute the command asynchronously.
   * @param parametersJson Command parameters in a JSON format (as a string).
   * @param files A list of files to be sent to the server. Each entry in the list contains a single file.
   * @return AdminResponse
   */
  @POST
  @Path("/v1/targets/{target}")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces({MediaType.APPLICATION_JSON})
  public Response executeCommand(
      @Context HttpServletRequest request, @CookieParam("JSESSIONID") String jSessionCookie,
      @PathParam("target") String target, @QueryParam("servicename") String serviceName,
      @QueryParam("command") String command,
      @QueryParam("async") @DefaultValue("false") Boolean isAsync,
      @FormDataParam("parameters") String parametersJson,
      @FormDataParam("files") List<FormDataBodyPart> files) {
    Map<String, String> parameters;
    // A missing or empty parameters field is treated as no parameters.
    if (parametersJson == null || parametersJson.length() == 0) {
      parameters = new HashMap<>();
    } else {
      parameters = AdminWebServiceUtils.jsonToMap(parametersJson);
    }
    // Parameters are flattened into the "parameter" request attribute, each pair followed by a
    // space. For example {"a":"1","b":"2"} becomes "a=1 b=2 ", in HashMap iteration order.
    if (parameters.size() != 0) {
      StringBuilder sb = new StringBuilder();
      parameters.forEach((key, value) -> sb.append(key).append("=").append(value).append(" "));
      request.setAttribute("parameter", sb.toString());
    }
    // Any files part is rejected when uploads are disabled, before authorization or parameter
    // checks run.
    if (files != null && AdminWebServiceUtils.getWebFileSizeHandling()
        .equals(WebServer.WebFileSizeHandling.FILE_UPLOAD_NOT_ALLOWED)){
      return AdminWebServiceUtils.createErrorResponse(Response.Status.BAD_REQUEST,
          MessageFormat.format(AdminWebServiceMessageBundle.UPLOAD_FILE_NOT_ALLOWED_ERROR, serviceName));
    }
    AdminRESTService adminRESTService;
    Optional<String> outputParameter;
    try {
      adminRESTService = new AdminRESTService(Optional.ofNullable(serviceName));
      // Authorization runs before parameter verification. Verification returns the output file
      // parameter, if the command has one, for the download URL below.
      adminRESTService.checkAuthorization(target, command);
      outputParameter =
          adminRESTService.verifyDtmTargetCommandParameterService(AdminEndpointType.REST, Optional.ofNullable(serviceName), target, command, parameters, Optional.ofNullable(files));
    } catch (AdminWebServiceException e) {
      // A SEE_OTHER status from the service carries the redirect target in its message, which
      // becomes the Location header instead of an error body.
      if (e.getStatus().equals(Response.Status.SEE_OTHER)) {
        return Response.status(Response.Status.SEE_OTHER).header("Location", e.getMessage()).build();
      }
      return AdminWebServiceUtils.createErrorResponse(e.getStatus(), e.getMessage());
    }

    // Execute asynchronous command and return URI
    if (isAsync) {
      // Async commands answer 202 with the task URI in Location and no body. The status is then
      // polled through /v1/tasks/{taskId}.
      URI taskURI = adminRESTService.executeAsyncCommand(target, command, parameters, outputParameter);
      return Response.status(Response.Status.ACCEPTED).header("Location", taskURI).build();
    }

    // Execute synchronous command.
    // Get the URI when the output file argument exists or command is a create snapshot command.
    // This allows the result to be downloaded using the location (/v1/files/{file_name}.)
    try {
      adminResponse = adminRESTService.executeSyncCommand(target, command, parameters);
    } catch (AdminWebServiceException e) {
      return AdminWebServiceUtils.createErrorResponse(e.getStatus(), e.getMessage());
    }

    // A synchronous execution is expected to return an AdminRESTResponse, since its results are
    // inspected below.
    assert adminResponse instanceof AdminRESTResponse;
    AdminRESTResponse restResponse = (AdminRESTResponse) adminResponse;
    // Results count as success when there are none or the first return code is 0. Only then can a
    // download Location be added. A failed command always gets 200 with its results.
    if (restResponse.getResults().isEmpty() || restResponse.getResults().get(0).getReturnCode() == 0) {
      if (AdminWebServiceUtils.isCreateSnapshotCommand(target, command) && !restResponse.getResults().isEmpty()) {
        // A snapshot command has no output parameter, so the download path is derived from the
        // first status message of the first result, when there is one.
        outputParameter = Optional.of(AdminWebServiceUtils.getFileDownloadPathForCreateSnapshotCommand(
            restResponse.getResults().get(0).getStatusMessage().get(0)));
      }
      if (outputParameter.isPresent()) {
        return Response.status(Response.Status.CREATED).header("Location",
            AdminWebServiceUtils.createOutputFileDownloadURL(outputParameter.get()))
            .entity(AdminWebServiceUtils.toJsonString(adminResponse)).build();
      }
    }
    return Response.ok().entity(AdminWebServiceUtils.toJsonString(adminResponse)).build();
  }

  /**
   * /v1/files/fileName - REST API for downloading a file from the server.
   *
   * @param request The HttpServletRequest.
   * @param fileName A string that specifies the file.
   * @return AdminResponse
   */
  @GET
  @Path("/v1/files/{filename}")
  @Produces({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_JSON})
  public Response downloadFile(@Context HttpServletRequest request, @PathParam("filename") String fileName) {
    String username = TokenServletRequestFilter.getAuthenticatedUser();
    // Downloads are confined to the authenticated user's own cache directory.
    File userDirectory = new File(WebServerConstants.WEB_SERVICE_CACHE_FILE_DIRECTORY + File.separator + username);
    File file = new File(WebServerConstants.WEB_SERVICE_CACHE_FILE_DIRECTORY + File.separator + username
        + File.separator + fileName);
    // The file name comes from the URL, so containment is checked on canonical paths. A name like
    // "../other/x" resolves outside the user's directory and gets 404 like a missing file.
    if (isInsideDirectory(userDirectory, file) && file.exists()) {
      if (file.isFile()) {
        return Response.ok(file).header("Content-Disposition",
                "attachment; filename=" + file.getName())
            .build();
      } else {
        // A directory entry is expected to hold exactly one file, which is the response entity
        // and whose name goes into Content-Disposition.
        assert Objects.requireNonNull(file.listFiles()).length == 1;
        File entry = Objects.requireNonNull(file.listFiles())[0];
        return Response.ok(entry).header("Content-Disposition",
            "attachment; filename=" + entry.getName()).build();
      }
    } else{
      return AdminWebServiceUtils.createErrorResponse(Response.Status.NOT_FOUND,
          MessageFormat.format(AdminWebServiceMessageBundle.DOWNLOAD_FILE_NOT_FOUND_ERROR, fileName,
              WebServerConstants.WEB_SERVICE_CACHE_FILE_DIRECTORY + File.separator + username));
    }
  }

  /**
   * /v1/tasks - REST API for getting all task's status.
   *
   * @return Response AdminResponse
   */
  @GET
  @Path("/v1/tasks")
  @Produces({MediaType.APPLICATION_JSON})
  public Response getAllTaskStatus() {
    adminResponse = AdminTaskService.checkAllTaskStatusResponse();

    return Response.ok().entity(AdminWebServiceUtils.toJsonString(adminResponse)).build();
  }

  /**
   * /v1/tasks/taskId - REST API for getting the status of an asynchronous task.
   *
   * @param taskId The id of a task.
   * @return Response AdminResponse
   */
  @GET
  @Path("/v1/tasks/{taskId}")
  @Produces({MediaType.APPLICATION_JSON})
  public Response getTaskStatus(@PathParam("taskId") String taskId) {
    try {
      adminResponse = AdminTaskService.checkTaskStatusResponse(taskId);
    } catch (AdminWebServiceException e) {
      return AdminWebServiceUtils.createErrorResponse(e.getStatus(), e.getMessage());
    }
    return Response.ok().entity(AdminWebServiceUtils.toJsonString(adminResponse)).build();
  }

  /**
   * /v1/tasks/taskId - REST API for cancelling an asynchronous task.
   *
   * @param taskId The id of a task.
   * @return Response AdminResponse
   */
  @DELETE
  @Path("/v1/tasks/{taskId}")
  @Produces({MediaType.APPLICATION_JSON})
  public Response cancelTask(@PathParam("taskId") String taskId) {
    try {
      adminResponse = AdminTaskService.cancelTaskResponse(taskId);
    } catch (AdminWebServiceException e) {
      return AdminWebServiceUtils.createErrorResponse(e.getStatus(), e.getMessage());
    }
    return Response.ok().entity(AdminWebServiceUtils.toJsonString(adminResponse)).build();
  }

  /**
   * Returns help UI page.
   *
   * @return redirection response to help UI page
   */
  @GET
  public Response redirectToHelpUIPage() {
    return createRedirectResponse(AdminWebServiceConstants.REDIRECTION_URL);
  }

  /**
   * Returns help UI page from version URL.
   *
   * @return redirection response to help UI page
   */
  @GET
  @Path("/v1")
  public Response redirectToHelpUIPageFromVersionURL() {
    return createRedirectResponse(AdminWebServiceConstants.REDIRECTION_URL);
  }

  private static boolean isInsideDirectory(File directory, File file) {
    try {
      java.nio.file.Path base = directory.getCanonicalFile().toPath();
      java.nio.file.Path target = file.getCanonicalFile().toPath();
      // Path.startsWith compares whole name elements, so "/cache/bob2/x" is not inside
      // "/cache/bob". Canonical forms resolve ".." and symbolic links first. The equals check
      // rejects the user directory itself.
      return target.startsWith(base) && !target.equals(base);
    } catch (IOException e) {
      // A path that cannot be resolved is treated as outside the directory, so the request gets
      // 404.
      return false;
    }
  }

  private Response createRedirectResponse(String redirectionURIString) {
    URI redirectionURI;
    try {
      redirectionURI = new URI(redirectionURIString);
    } catch (URISyntaxException e) {
      // This should never happen since we are giving a valid URI.
      throw new IllegalStateException(e.getMessage());
    }
    return Response.seeOther(redirectionURI).build();
  }
}
