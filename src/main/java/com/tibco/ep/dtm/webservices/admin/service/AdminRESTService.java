/*
 * Handles the admin web service's REST operations: reporting the caller and node state, building
 * help output for targets and commands, validating and rewriting command parameters, and running
 * commands synchronously or through an asynchronous task. Help methods read per-node help results,
 * convert each target or command to an admin model object, and key the results by node name, with
 * an error entry for any node that fails. A caller first runs
 * verifyDtmTargetCommandParameterService, which saves uploaded input files into a per-user cache
 * directory and points output and snapshot parameters there, then calls an execute method. Saved
 * upload paths are kept on the instance so executeEpadminCommandService can delete them
 * afterwards, while the output file counter is static and shared by all instances.
 */
package com.tibco.ep.dtm.webservices.admin.service;

import com.kabira.platform.OutParameter;
import com.kabira.platform.Transaction;
import com.kabira.platform.switchadmin.NodeProperties;
import com.tibco.ep.dtm.management.DtmDisplayServicesCommand;
import com.tibco.ep.dtm.management.DtmInstallNodeCommand;
import com.tibco.ep.dtm.management.DtmNode;
import com.tibco.ep.dtm.management.reflect.DtmCommand;
import com.tibco.ep.dtm.management.reflect.DtmManagedEntity;
import com.tibco.ep.dtm.management.reflect.DtmOutput;
import com.tibco.ep.dtm.management.reflect.DtmParameter;
import com.tibco.ep.dtm.management.reflect.DtmReflectionError;
import com.tibco.ep.dtm.management.reflect.DtmTarget;
import com.tibco.ep.dtm.webserver.delegate.WebServer;
import com.tibco.ep.dtm.webserver.delegate.WebServerConstants;
import com.tibco.ep.dtm.webservices.admin.model.AdminEndpointType;
import com.tibco.ep.dtm.webservices.admin.model.AdminHelpErrorResult;
import com.tibco.ep.dtm.webservices.admin.model.AdminManagedEntity;
import com.tibco.ep.dtm.webservices.admin.model.AdminNode;
import com.tibco.ep.dtm.webservices.admin.model.AdminTarget;
import com.tibco.ep.dtm.webservices.admin.model.AdminTargets;
import com.tibco.ep.dtm.webservices.admin.model.DtmNodeHelpResult;
import com.tibco.ep.dtm.webservices.admin.model.DtmReflectObjectToAdminObjectConverter;
import com.tibco.ep.dtm.webservices.admin.model.DtmResultsToAdminResultsConverter;
import com.tibco.ep.dtm.webservices.admin.model.IAdminHelpResult;
import com.tibco.ep.dtm.webservices.admin.model.Result;
import com.tibco.ep.dtm.webservices.admin.model.response.AdminHelpResponse;
import com.tibco.ep.dtm.webservices.admin.model.response.AdminRESTResponse;
import com.tibco.ep.dtm.webservices.admin.model.response.AdminWhoAmIResponse;
import com.tibco.ep.dtm.webservices.admin.model.response.IAdminResponse;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceConstants;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceException;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceMessageBundle;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.BodyPartEntity;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance records the upload paths it saved in savedFilePaths, so validation and execution of
 * one command must run on the same instance for cleanup to find those files.
 */
public class AdminRESTService extends AdminServiceBase
{

    /**
     * Passes the optional service name to AdminServiceBase; the destination, user name, context
     * and terminate used throughout are inherited from that base class.
     */
    public AdminRESTService(Optional<String> serviceName) throws AdminWebServiceException
    {
        super(serviceName);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(AdminRESTService.class);

    /**
     * Static, so every instance draws from one sequence; getAndIncrement is atomic, so two
     * concurrent requests for the same service, command and target still get distinct output file
     * names.
     */
    private static final AtomicLong FILE_COUNTER = new AtomicLong(0);

    /**
     * Null until checkIfNeedSaveFile meets an Input parameter with uploads present; isSavedFile
     * treats null versus non-null as the flag, and removeFile deletes each listed path.
     */
    private List<String> savedFilePaths;

    public IAdminResponse getWhoAmI()
    {
        try
        {
            // Combines the user name, the destination's name and the NodeState property; the
            // finally block calls terminate whether this succeeds or throws.
            return new AdminWhoAmIResponse(getUsername(), new AdminNode(getDtmDestination().getName(), getNodeState()));
        }
        finally
        {
            terminate();
        }
    }

    /**
     * The anonymous Transaction subclass can only capture effectively final locals, so the
     * property value read in run is carried out through an AtomicReference and read after execute
     * returns.
     */
    private String getNodeState()
    {
        final AtomicReference<String> started = new AtomicReference<>();
        new Transaction("get node status")
        {
            @Override
            protected void run()
            {
                OutParameter<String> outParameter = new OutParameter<>();
                NodeProperties.getValue("NodeState", outParameter);
                started.set(outParameter.getValue());
            }
        }.execute();
        return started.get();
    }

    public IAdminResponse getAllTargets()
    {
        // Each node in the help result map gets exactly one entry: its error message as an
        // AdminHelpErrorResult, or all of its targets converted to AdminTarget and wrapped in
        // AdminTargets.
        Map<String, IAdminHelpResult> adminTargetsMap = new HashMap<>();
        Map<String, DtmNodeHelpResult> dtmNodeHelpResultMap = getAdminNodeHelpResultMap();
        for (String nodeName : dtmNodeHelpResultMap.keySet())
        {
            if (dtmNodeHelpResultMap.get(nodeName).getErrorMessage().isPresent())
            {
                adminTargetsMap.put(nodeName, new AdminHelpErrorResult(dtmNodeHelpResultMap.get(nodeName).getErrorMessage().get()));
            }
            else
            {
                assert dtmNodeHelpResultMap.get(nodeName).getTargetMap().isPresent() : nodeName;
                List<AdminTarget> targetList = dtmNodeHelpResultMap.get(nodeName)
                        .getTargetMap()
                        .get()
                        .values()
                        .stream()
                        .map(DtmReflectObjectToAdminObjectConverter::toAdminTarget)
                        .collect(Collectors.toList());
                adminTargetsMap.put(nodeName, new AdminTargets(targetList));
            }
        }
        IAdminResponse response = new AdminHelpResponse(adminTargetsMap);
        terminate();
        return response;
    }

    /**
     * Picks by destination type: a single node gives its own result, and a missing target or
     * command fails the whole request; otherwise every node of the service gets an entry and
     * per-node problems become error entries. terminate runs in finally on both paths.
     */
    public IAdminResponse getTargetOrCommand(String target, Optional<String> command) throws AdminWebServiceException
    {
        try
        {
            if (isDtmDestinationANode())
            {
                // If called from target, single node
                return getSingleTargetOrCommandHelpResult(target, command);
            }
            else
            {
                // If called from node service, multi nodes
                return getNodesTargetOrCommandHelpResult(target, command);
            }
        }
        finally
        {
            terminate();
        }
    }

    /**
     * Return single admin target or command result for help, and store the result in a map with one entry.
     *
     * @param target
     *            - target to be displayed.
     * @param command
     *            - optional command to be displayed.
     * @return {@link AdminHelpResponse}
     * @throws AdminWebServiceException
     */
    private AdminHelpResponse getSingleTargetOrCommandHelpResult(String target, Optional<String> command) throws AdminWebServiceException
    {
        Map<String, IAdminHelpResult> adminTargetsMap = new HashMap<>();
        String nodeName = getDtmDestination().getName();
        // Only the destination node's targets are read, so the map should hold exactly that node's
        // name, as the assert states.
        Map<String, DtmNodeHelpResult> helpResultMap = getDtmTargetsOfANode(nodeName);
        assert helpResultMap.size() == 1 : nodeName;
        // A node whose targets cannot be read and a target that does not exist both end in the
        // same 404 with the same message.
        if (helpResultMap.get(nodeName).getErrorMessage().isPresent())
        {
            // Return 404 HTTP error if the targets of the node cannot be read
            throw new AdminWebServiceException(Response.Status.NOT_FOUND, MessageFormat.format(AdminWebServiceMessageBundle.EPADMIN_TARGET_ERROR, target));
        }
        assert helpResultMap.get(nodeName).getTargetMap().isPresent();
        // Example: target x absent from the node's map skips to the 404 below; x present with no
        // command puts the converted target under the node name; x present with command c
        // delegates to processCommandResult in single-node mode.
        if (helpResultMap.get(nodeName).getTargetMap().get().containsKey(target))
        {
            DtmTarget dtmTarget = helpResultMap.get(nodeName).getTargetMap().get().get(target);
            if (command.isPresent())
            {
                processCommandResult(true, nodeName, command.get(), dtmTarget, adminTargetsMap);
            }
            else
            {
                adminTargetsMap.put(nodeName, DtmReflectObjectToAdminObjectConverter.toAdminTarget(dtmTarget));
            }
            return new AdminHelpResponse(adminTargetsMap);
        }
        // Return 404 HTTP error if the target does not exist
        throw new AdminWebServiceException(Response.Status.NOT_FOUND, MessageFormat.format(AdminWebServiceMessageBundle.EPADMIN_TARGET_ERROR, target));
    }

    /**
     * Return target and/or command help result for all nodes, if the admin target or command exist on the node, store
     * the result in a map. If target does not exist on the node, return an error message.
     *
     * @param target
     *            - target to be displayed.
     * @param command
     *            - optional command to be displayed.
     * @return {@link AdminHelpResponse}
     * @throws AdminWebServiceException
     */
    private AdminHelpResponse getNodesTargetOrCommandHelpResult(String target, Optional<String> command) throws AdminWebServiceException
    {
        // Unlike the single-node path, nothing here throws for a missing target or command.
        // Example: nodes A and B, target found only on A, gives A the converted target and B an
        // EPADMIN_TARGET_ERROR entry, and the response is still returned.
        Map<String, IAdminHelpResult> adminTargetsMap = new HashMap<>();
        Map<String, DtmNodeHelpResult> helpResultMap = getAdminNodeHelpResultMap();
        for (String source : helpResultMap.keySet())
        {
            if (helpResultMap.get(source).getErrorMessage().isPresent())
            {
                // Adding error message if fails to get targets from a node
                adminTargetsMap.put(source, new AdminHelpErrorResult(helpResultMap.get(source).getErrorMessage().get()));
            }
            else
            {
                assert helpResultMap.get(source).getTargetMap().isPresent();
                // if target found, append target to result
                DtmTarget dtmTarget = helpResultMap.get(source).getTargetMap().get().get(target);

                // Map.get returns null when the target key is absent on this node.
                if (dtmTarget == null)
                {
                    // Put error message in targets list if target does not exist on the node
                    adminTargetsMap.put(source,
                            new AdminHelpErrorResult(MessageFormat.format(AdminWebServiceMessageBundle.EPADMIN_TARGET_ERROR, target)));
                    // Skips the command handling below, so the error entry stays the node's only
                    // result.
                    continue;
                }
                if (command.isPresent())
                {
                    processCommandResult(false, source, command.get(), dtmTarget, adminTargetsMap);
                }
                else
                {
                    adminTargetsMap.put(source, DtmReflectObjectToAdminObjectConverter.toAdminTarget(dtmTarget));
                }
            }
        }
        return new AdminHelpResponse(adminTargetsMap);
    }

    /**
     * Based on if the target/command exist on the node target map, construct the returned result. If the target exists
     * but not the command, return error message.
     * 
     */
    private void processCommandResult(boolean isSingleNode, String nodeName, String command, DtmTarget dtmTarget,
            Map<String, IAdminHelpResult> adminHelpResult) throws AdminWebServiceException
    {
        // Look the command up in a map rather than iterate through all the commands
        DtmCommand dtmCommand = dtmTarget.getCommands().get(command);
        if (dtmCommand != null)
        {
            try
            {
                adminHelpResult.put(nodeName, DtmReflectObjectToAdminObjectConverter.toAdminCommand(dtmCommand, dtmTarget.getName()));
            }
            catch (IllegalArgumentException e)
            {
                adminHelpResult.put(nodeName, new AdminHelpErrorResult(e.getMessage()));
            }
        }
        else
        {
            if (isSingleNode)
            {
                // Return 400 HTTP error if the command does not exist on the target
                throw new AdminWebServiceException(Response.Status.BAD_REQUEST,
                        MessageFormat.format(AdminWebServiceMessageBundle.EPADMIN_COMMAND_ERROR, command, dtmTarget.getName()));
            }
            else
            {
                // Put error message in targets list if command does not exist on the target
                adminHelpResult.put(nodeName,
                        new AdminHelpErrorResult(MessageFormat.format(AdminWebServiceMessageBundle.EPADMIN_COMMAND_ERROR, command, dtmTarget.getName())));
            }
        }
    }

    /**
     * Hands the request, with this instance, to AdminTaskService and returns the URI its start
     * method gives; this method neither waits for the command nor calls terminate.
     */
    public URI executeAsyncCommand(String target, String command, Map<String, String> parameters, Optional<String> outputFilePath)
    {
        AdminTaskService taskService = new AdminTaskService(this, target, command, parameters, outputFilePath);
        return taskService.start();
    }

    public IAdminResponse executeSyncCommand(String target, String command, Map<String, String> parameters) throws AdminWebServiceException
    {
        // Install node goes to a dedicated command built on a new DtmNode from the context; every
        // other target and command pair takes the generic epadmin path.
        if (AdminWebServiceUtils.isInstallNodeCommand(target, command))
        {
            return executeInstallNodeCommandService(parameters);
        }
        return executeEpadminCommandService(target, command, parameters);
    }

    /**
     * Order matters: execute starts the command with the monitor, waitForCompletion blocks until
     * the return code is known, and only then are the return code and the monitor's collected
     * output converted into results. The finally calls terminate but removes no saved uploads.
     */
    public IAdminResponse executeInstallNodeCommandService(Map<String, String> parameters) throws AdminWebServiceException
    {
        try
        {
            // Create DtmInstallNodeCommand
            DtmInstallNodeCommand dtmInstallNodeCommand = initiateInstallNodeCommand(parameters);
            // Create a RESTMonitor
            RESTMonitor monitor = new RESTMonitor("install node");
            // Execute epadmin command
            dtmInstallNodeCommand.execute(parameters, monitor);
            // Wait for epadmin to finish
            int returnCode = dtmInstallNodeCommand.waitForCompletion();
            // Get all targets/command result and return in one response
            List<Result> resultsList = DtmResultsToAdminResultsConverter.dtmResultsToAdminResults(returnCode, monitor);
            return new AdminRESTResponse(resultsList);
        }
        finally
        {
            terminate();
        }
    }

    public IAdminResponse executeEpadminCommandService(String target, String command, Map<String, String> parameters)
    {
        try
        {
            // Fully qualified because the reflection DtmCommand imported above shares this simple
            // name.
            com.tibco.ep.dtm.management.DtmCommand dtmCommand;
            // Display services is built from the context; every other command is bound to the
            // destination from getDtmDestination.
            if (AdminWebServiceUtils.isDisplayServicesCommand(target, command))
            {
                dtmCommand = new DtmDisplayServicesCommand(getContext());
            }
            else
            {
                dtmCommand = new com.tibco.ep.dtm.management.DtmCommand(command, target, getDtmDestination());
            }
            // Create a RESTMonitor
            RESTMonitor monitor = new RESTMonitor(command + " " + target);
            // Execute epadmin command
            dtmCommand.execute(parameters, monitor);
            // Wait for epadmin to finish
            int returnCode = dtmCommand.waitForCompletion();
            // Get all targets/command result and return in one response
            List<Result> resultsList = DtmResultsToAdminResultsConverter.dtmResultsToAdminResults(returnCode, monitor);
            return new AdminRESTResponse(resultsList);
        }
        finally
        {
            // terminate runs before upload cleanup, and cleanup happens whether the command
            // returned or threw; under any other caching policy the saved files remain in the
            // cache directory.
            terminate();
            // Delete the saved upload files if the upload files caching policy is set to DO_NOT_CACHE
            if (isSavedFile())
            {
                if (AdminWebServiceUtils.getWebFileCacheTimeHandling().equals(WebServer.WebFileCacheTimeHandling.DO_NOT_CACHE))
                {
                    removeFile();
                }
            }
        }
    }

    /**
     * Checks run in a fixed order, each able to throw AdminWebServiceException: remove-node guard,
     * target, command, parameters, redirect, upload saving, snapshot destination, then output
     * file. The parameters map is modified in place, and the result is the generated output file
     * name, or empty when the command has no output parameter.
     */
    public Optional<String> verifyDtmTargetCommandParameterService(AdminEndpointType type, Optional<String> serviceName, String target, String command,
            Map<String, String> parameters, Optional<List<FormDataBodyPart>> files) throws AdminWebServiceException
    {
        try
        {
            // If called from a service containing the current node and the command removes nodes, return 400
            if (AdminWebServiceUtils.isRemoveNodeCommand(target, command))
            {
                // With no service name the node service name is checked instead, so the guard
                // still applies to requests without one.
                if (AdminWebServiceUtils.ifServiceNameContainsCurrentNode(serviceName.orElse(AdminWebServiceConstants.NODE_SERVICE_NAME)))
                {
                    throw new AdminWebServiceException(Response.Status.BAD_REQUEST,
                            MessageFormat.format(AdminWebServiceMessageBundle.REMOVE_NODE_COMMAND_ERROR,
                                    serviceName.orElse(AdminWebServiceConstants.NODE_SERVICE_NAME), AdminWebServiceConstants.NODE_SERVICE_NAME));
                }
            }

            // Check if the target is legal
            DtmTarget dtmTarget = isTargetLegal(target);

            // Check if the command is legal
            DtmCommand dtmCommand = isCommandLegal(dtmTarget, command);

            // Check if the parameters are legal
            areParametersLegal(serviceName, dtmTarget.getName(), dtmCommand, parameters);

            // Check if the command need redirect

            ifNeedRedirect(type, target, dtmCommand, parameters);

            // Check if the command contains input file
            if (type.equals(AdminEndpointType.REST))
            {
                // Uploads are only saved for REST endpoints; for other endpoint types Input
                // parameter values pass on unchanged.
                checkIfNeedSaveFile(dtmCommand, parameters, files);
            }

            // Update the destination parameter to the web service file directory if target is Snapshot and command is create
            if (AdminWebServiceUtils.isCreateSnapshotCommand(target, command))
            {
                // put overwrites any caller-supplied destination with the per-user cache
                // directory.
                updateCreateSnapshotDestinationValue(parameters);
            }

            // If command includes an output file parameter, update it to a path in the web service file directory
            Optional<DtmParameter> dtmParameter = dtmCommand.getParameters().values().stream().filter(parameter -> parameter.getType() instanceof DtmOutput)
                    .findFirst();

            // Only the first parameter whose type is DtmOutput is rewritten; if there is none, the
            // Optional is empty and no output path is generated.
            return dtmParameter.map(parameter -> processOutputFilePath(parameters, getDtmDestination().getName(), target, command, parameter.getName()));
        }
        catch (AdminWebServiceException e)
        {
            // Only failures terminate here; on success terminate is left to the execute methods
            // that run afterwards.
            terminate();
            throw e;
        }
    }

    public IAdminResponse getManagedEntityGraph()
    {
        DtmManagedEntity.DtmManagedEntityResult managedEntityResult = DtmManagedEntity.getGraph(getDtmDestination());
        Map<String, IAdminHelpResult> adminHelpResultMap = new HashMap<>();
        Map<String, DtmManagedEntity> graphs = managedEntityResult.getManagedEntities();
        List<DtmReflectionError> errors = managedEntityResult.getErrors();
        // Errors are put before graphs, so a source present in both lists ends up with its graph
        // entry; each source maps to either an AdminHelpErrorResult or an AdminManagedEntity.
        errors.forEach(error -> adminHelpResultMap.put(error.getSource(), new AdminHelpErrorResult(error.getMessage())));
        graphs.forEach((source, entity) -> adminHelpResultMap.put(source, new AdminManagedEntity(entity)));
        return new AdminHelpResponse(adminHelpResultMap);
    }

    private String processOutputFilePath(Map<String, String> parameters, String servicename, String target, String command, String parameterName)
    {
        String outputFilePath = checkOrCreateFileRootDirectory();
        // Example: destination A, command display, target node and counter value 5 give
        // A.display.node.5; the parameter gets the full path under the user's directory, while
        // only this bare name is returned.
        String filePath = String.format("%s.%s.%s.%s", servicename, command, target, FILE_COUNTER.getAndIncrement());
        parameters.put(parameterName, outputFilePath + File.separator + filePath);
        return filePath;
    }

    private void updateCreateSnapshotDestinationValue(Map<String, String> parameters)
    {
        // The directory is created if needed before being used as the snapshot destination.
        String rootDirectory = checkOrCreateFileRootDirectory();
        parameters.put("destination", rootDirectory);
    }

    /**
     * Copies one uploaded part into the user's cache directory under the uploaded file name and
     * returns the full saved path. Copy failures surface as 400 responses carrying the IOException
     * message.
     */
    private String saveFile(String fileName, BodyPartEntity bodyPartEntity) throws AdminWebServiceException
    {
        String rootDirectory = checkOrCreateFileRootDirectory();
        String file = rootDirectory + File.separator + fileName;
        // Example: file name ../other/x normalizes to a path outside the user's directory, so it
        // is rejected with the same 400 used for a missing upload.
        if (!isInsideDirectory(rootDirectory, file))
        {
            throw new AdminWebServiceException(Response.Status.BAD_REQUEST, MessageFormat.format(AdminWebServiceMessageBundle.UPLOAD_FILE_NOT_FOUND_ERROR,
                    fileName));
        }
        WebServer.WebFileSizeHandling webFileSizeHandling = AdminWebServiceUtils.getWebFileSizeHandling();
        if (webFileSizeHandling.equals(WebServer.WebFileSizeHandling.UNLIMITED_FILE_SIZE))
        {
            try (InputStream in = bodyPartEntity.getInputStream())
            {
                // REPLACE_EXISTING means a later upload with the same name for the same user
                // overwrites the earlier file.
                Files.copy(in, FileSystems.getDefault().getPath(file), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException ex)
            {
                throw new AdminWebServiceException(Response.Status.BAD_REQUEST, ex.getMessage());
            }
        }
        else
        {
            // Megabytes are converted with decimal factors: a setting of 5 gives 5,000,000 bytes.
            final int webMaximumFileSizeBytes = AdminWebServiceUtils.getWebMaximumFileSizeMegabytes() * 1000 * 1000;
            // Exceeding the limit throws WebApplicationException, which is unchecked and not an
            // IOException, so it passes through the catch below with its own 400 response.
            try (InputStream in = new LimitedSizeInputStream(bodyPartEntity.getInputStream(), webMaximumFileSizeBytes, fileName))
            {
                Files.copy(in, FileSystems.getDefault().getPath(file), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException ex)
            {
                throw new AdminWebServiceException(Response.Status.BAD_REQUEST, ex.getMessage());
            }
        }
        return file;
    }

    private static boolean isInsideDirectory(String directory, String file)
    {
        try
        {
            Path base = Paths.get(directory).toAbsolutePath().normalize();
            Path target = Paths.get(file).toAbsolutePath().normalize();
            // Path.startsWith compares whole name elements, so a sibling such as dir2 does not
            // count as inside dir; the equals check rejects a name that normalizes back to the
            // directory itself, such as sub/..
            return target.startsWith(base) && !target.equals(base);
        }
        catch (InvalidPathException e)
        {
            // A string that cannot be parsed as a path is treated as outside, which leads to a 400
            // in saveFile.
            return false;
        }
    }

    private String checkOrCreateFileRootDirectory()
    {
        // One directory per user under the web service cache directory, so uploads and outputs of
        // different users never share a folder.
        String rootDirectoryPath = WebServerConstants.WEB_SERVICE_CACHE_FILE_DIRECTORY + File.separator + getUsername();
        final File rootDirectory = new File(rootDirectoryPath);
        // Created outside the assert, so that the folder exists when assertions are disabled too.
        final boolean isDirectory = rootDirectory.isDirectory() || rootDirectory.mkdirs();
        assert isDirectory : rootDirectoryPath;
        return rootDirectoryPath;
    }

    /**
     * For each supplied parameter whose type is Input, the parameter's value names an uploaded
     * part; that part is saved, the parameter is repointed to the saved path and the path is
     * recorded for cleanup. Afterwards every uploaded file must have been used by some Input
     * parameter, otherwise the request fails.
     */
    private void checkIfNeedSaveFile(DtmCommand dtmCommand, Map<String, String> parameters, Optional<List<FormDataBodyPart>> files)
            throws AdminWebServiceException
    {
        ArrayList<String> requiredFiles = new ArrayList<>();
        Map<String, BodyPartEntity> filesMap = getFilesMap(files);
        for (String parameterName : parameters.keySet())
        {
            // Every supplied parameter name is looked up in the command's parameter definitions,
            // which areParametersLegal has checked earlier in verification.
            DtmParameter dtmParameter = dtmCommand.getParameters().get(parameterName);
            if (dtmParameter.getType().getName().equals("Input"))
            {
                // Save and update the file to the new location
                String fileName = parameters.get(dtmParameter.getName());
                // Fail if no files were uploaded
                if (!files.isPresent())
                {
                    throw new AdminWebServiceException(Response.Status.BAD_REQUEST, MessageFormat.format(AdminWebServiceMessageBundle.UPLOAD_FILE_NOT_FOUND_ERROR,
                            fileName));
                }
                // Created once per instance and appended to, so isSavedFile becomes true as soon
                // as an Input parameter is processed with uploads present.
                if (savedFilePaths == null)
                {
                    savedFilePaths = new ArrayList<>();
                }
                // Checks if the file look up exists in the files map
                if (filesMap.get(fileName) != null)
                {
                    requiredFiles.add(fileName);
                    String newPath = saveFile(fileName, filesMap.get(fileName));
                    // replace keeps the key and swaps the uploaded file name for the absolute
                    // saved path the command will read.
                    parameters.replace(dtmParameter.getName(), newPath);
                    savedFilePaths.add(newPath);
                }
                else
                {
                    throw new AdminWebServiceException(Response.Status.BAD_REQUEST, MessageFormat.format(AdminWebServiceMessageBundle.UPLOAD_FILE_NOT_FOUND_ERROR,
                            fileName));
                }
            }
        }
        ArrayList<String> uploadFileList = new ArrayList<>(filesMap.keySet()); // All file names from the request files
        // Example: uploads a.txt and b.txt with only a.txt referenced leaves b.txt in the list,
        // and the request fails naming b.txt.
        uploadFileList.removeAll(requiredFiles);
        if (uploadFileList.size() != 0)
        {
            throw new AdminWebServiceException(Response.Status.BAD_REQUEST,
                    MessageFormat.format(AdminWebServiceMessageBundle.UPLOAD_FILE_NOT_USED_ERROR, String.join(", ", uploadFileList)));
        }
    }

    /**
     * Builds a map from the content-disposition file name to the part's entity; parts without a
     * file name are skipped, and an empty Optional yields an empty map.
     */
    private Map<String, BodyPartEntity> getFilesMap(Optional<List<FormDataBodyPart>> files)
    {
        Map<String, BodyPartEntity> filesMap = new HashMap<>();
        if (files.isPresent())
        {
            for (FormDataBodyPart formDataBodyPart : files.get())
            {
                if (formDataBodyPart.getContentDisposition().getFileName() != null)
                {
                    // With duplicate file names the later part replaces the earlier one in the
                    // HashMap.
                    filesMap.put(formDataBodyPart.getContentDisposition().getFileName(), (BodyPartEntity) formDataBodyPart.getEntity());
                }
            }
        }
        return filesMap;
    }

    /**
     * Resolves the node name and node directory for installation and wraps the node in a
     * DtmInstallNodeCommand.
     */
    DtmInstallNodeCommand initiateInstallNodeCommand(Map<String, String> parameters) throws AdminWebServiceException
    {
        String nodeName;
        if (!parameters.containsKey("nodename"))
        {
            try
            {
                // Example: host box1 without a nodename parameter gives box1.cluster; this name
                // goes only into the DtmNode and is not written back to parameters.
                nodeName = InetAddress.getLocalHost().getHostName() + ".cluster";
            }
            catch (UnknownHostException e)
            {
                throw new AdminWebServiceException(Response.Status.BAD_REQUEST,
                        MessageFormat.format(AdminWebServiceMessageBundle.NODE_NAME_NOT_FOUND_ERROR, e.getMessage()));
            }
        }
        else
        {
            nodeName = parameters.get("nodename");
        }

        if (!parameters.containsKey("nodedirectory"))
        {
            // Written into the same map that is later passed to execute, so the command receives
            // this default.
            parameters.put("nodedirectory", "..");
        }
        DtmNode dtmNode = new DtmNode(nodeName, getContext());
        return new DtmInstallNodeCommand(dtmNode);
    }

    public boolean isSavedFile()
    {
        // True once an Input parameter was processed, even if saving then failed.
        return savedFilePaths != null;
    }

    public void removeFile()
    {
        // Each path is attempted in turn; a failed delete is logged as a warning and does not stop
        // the remaining deletions.
        for (String filePath : savedFilePaths)
        {
            Path path = Paths.get(filePath);
            try
            {
                Files.deleteIfExists(path);
            }
            catch (IOException e)
            {
                LOGGER.warn(e.getMessage(), e);
            }
        }
    }

    /**
     * Wraps an upload stream and counts bytes as they are read, aborting the copy with a 400 as
     * soon as the running total passes maxSize.
     */
    private static class LimitedSizeInputStream extends InputStream
    {

        private final InputStream original;
        private final long maxSize;
        /**
         * Running count of bytes returned so far; only increases.
         */
        private long total;
        private final String fileName;

        public LimitedSizeInputStream(InputStream original, long maxSize, String fileName)
        {
            this.original = original;
            this.maxSize = maxSize;
            this.fileName = fileName;
        }

        @Override
        public int read() throws IOException
        {
            int i = original.read();
            // A negative return marks end of stream and is not counted.
            if (i >= 0)
            {
                incrementCounter(1);
            }
            return i;
        }

        @Override
        public int read(byte[] b) throws IOException
        {
            // Delegates to the three-argument read, so each byte is counted exactly once.
            return read(b, 0, b.length);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            int i = original.read(b, off, len);
            if (i >= 0)
            {
                incrementCounter(i);
            }
            return i;
        }

        /**
         * Closing the wrapper closes the wrapped upload stream.
         */
        @Override
        public void close() throws IOException
        {
            original.close();
        }

        /**
         * A total equal to maxSize is still allowed. Example: maxSize 1000 with reads of 600 and
         * 500 gives 1100, so the second read throws.
         */
        private void incrementCounter(int size)
        {
            total += size;
            if (total > maxSize)
            {
                throw new WebApplicationException(AdminWebServiceUtils.createErrorResponse(Response.Status.BAD_REQUEST,
                        MessageFormat.format(AdminWebServiceMessageBundle.UPLOAD_FILE_EXCEED_LIMIT_SIZE_ERROR, fileName, maxSize)));
            }
        }

    }
}
