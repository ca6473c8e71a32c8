package com.tibco.ep.dtm.webservices.admin.service;

import com.tibco.ep.dtm.management.DtmCommand;
import com.tibco.ep.dtm.management.DtmDisplayServicesCommand;
import com.tibco.ep.dtm.webserver.delegate.WebServer;
import com.tibco.ep.dtm.webservices.admin.model.DtmResultsToAdminResultsConverter;
import com.tibco.ep.dtm.webservices.admin.model.response.AdminTaskResponse;
import com.tibco.ep.dtm.webservices.admin.model.response.AdminTasksResponse;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceException;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceMessageBundle;
import com.tibco.ep.dtm.webservices.admin.util.AdminWebServiceUtils;
import com.tibco.ep.security.dtm.token.TokenServletRequestFilter;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.ws.rs.core.Response;

/**
 * Manages a singleton map {@link AdminTaskService#ADMIN_TASK_MAP} to maintain a record of task service, both in
 * progress and completed
 * Handles the incoming requests for REST service
 */
public class AdminTaskService {

	/**
	 * The task id counter
	 */
	private static final AtomicLong TASK_COUNTER = new AtomicLong(0);

	/**
	 * The task map, key=task id, value = in-progress or completed admin task service
	 */
	private static final ConcurrentMap<String, AdminTaskService> ADMIN_TASK_MAP = new ConcurrentHashMap<>();

	/**
	 * Date time formatter for run date and time
	 */
	private static final DateTimeFormatter customFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSZ");

	/**
	 * The rest service
	 */
	private final AdminRESTService adminRESTService;

	/**
	 * the target
	 */
	private final String target;

	/**
	 * the command to execute
	 */
	private final String command;

	/**
	 * the parameters for the command
	 */
	private final Map<String, String> parameters;

	/**
	 * the admin task response for this task
	 */
	private final AdminTaskResponse adminTaskResponse;

	/**
	 * the task ID
	 */
	private final String taskId;

	/**
	 * the output file path
	 */
	private Optional<String> outputFilePath;

	/**
	 * the dtm command
	 */
	private DtmCommand dtmCommand;

	/**
	 * the REST Monitor
	 */
	private RESTMonitor monitor;

	/**
	 * The reentrant lock is used to synchronize access to the task's response between the
	 * REST Endpoint and the monitor callbacks of the running command.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Task status
	 */
	enum Status {
		IN_PROGRESS, COMPLETED, CANCELED
	}

	public AdminTaskService(final AdminRESTService service, final String target, final String command,
			final Map<String, String> parameters, final Optional<String> outputFilePath) {
		// Ids are issued from 0 upward, so every id below the counter value has been handed out.
		// isTaskGone and isTaskNotExisting rely on this.
		this.taskId = String.valueOf(TASK_COUNTER.getAndIncrement());
		this.adminRESTService = service;
		this.target = target;
		this.command = command;
		this.parameters = parameters;
		this.outputFilePath = outputFilePath;
		this.adminTaskResponse = new AdminTaskResponse(this.taskId, this.target, this.command,
				Instant.now().atZone(ZoneId.systemDefault()).format(customFormatter));
		this.adminTaskResponse.setStatus(Status.IN_PROGRESS.name());

		// The task is registered before it runs, so it is visible to status queries from
		// construction until a query or cancel removes it.
		ADMIN_TASK_MAP.put(taskId, this);

	}

	/**
	 * Start the task service
	 *
	 * @return URI for the task
	 */
	public URI start() {
		run();
		return this.createTaskURI(this.taskId);
	}

	/**
	 * Runs the command
	 */
	private void run() {
		// Whatever the outcome, the finally block terminates the DTM connections and, under
		// DO_NOT_CACHE, removes a file the REST service saved.
		try {
			if (this.target.equals("node") && this.command.equals("install")) {
				executeInstallNodeCommand();
			} else {
				executeAdministrationCommand();
			}
		} catch (AdminWebServiceException e) {
			// A setup failure marks the task CANCELED with its message. It stays in the map until
			// it is queried or canceled.
			this.adminTaskResponse.setStatus(Status.CANCELED.name());
			this.adminTaskResponse.setErrorMessage(e.getMessage());
		} finally {
			// terminate the connections to DTM Java API
			this.adminRESTService.terminate();
			// if the file is downloaded from rest service based on the configuration property,
			// cleans up the downloaded file
			if (this.adminRESTService.isSavedFile() && AdminWebServiceUtils.getWebFileCacheTimeHandling()
					.equals(WebServer.WebFileCacheTimeHandling.DO_NOT_CACHE)) {
				this.adminRESTService.removeFile();
			}
		}
	}

	/**
	 * {@link AdminTaskService#dtmCommand} is not initialized until this method is called.
	 * Executes install node command based on {@link AdminTaskService#parameters}
	 * After the dtm command is executed, the results is updated in the {@link AdminTaskService#monitor}
	 *
	 * @throws AdminWebServiceException - any exp
	 */
	private void executeInstallNodeCommand() throws AdminWebServiceException {
		this.dtmCommand = adminRESTService.initiateInstallNodeCommand(this.parameters);
		this.monitor = new RESTMonitor("install node", this);
		this.dtmCommand.execute(this.parameters, this.monitor);
	}

	/**
	 * {@link AdminTaskService#dtmCommand} is not initialized until this method is called.
	 * Executes a DTM administration command based on {@link AdminTaskService#command}, {@link AdminTaskService#target} and
	 * {@link AdminTaskService#parameters}
	 * After the dtm command is executed, the results is updated in the {@link AdminTaskService#monitor}
	 */
	private void executeAdministrationCommand() {
		// if display services command, then create a dtm display services command to be handled differently
		if (AdminWebServiceUtils.isDisplayServicesCommand(this.target, this.command)) {
			this.dtmCommand = new DtmDisplayServicesCommand(this.adminRESTService.getContext());
		} else {
			this.dtmCommand = new DtmCommand(this.command, this.target, this.adminRESTService.getDtmDestination());
		}

		this.monitor = new RESTMonitor(this.command + " " + this.target, this);
		this.dtmCommand.execute(this.parameters, this.monitor);
	}

	/**
	 * Called by cancelTaskResponse while holding the task lock.
	 */
	AdminTaskResponse cancel() {
		//if task status is not in progress, cancel will not do anything and will return the AdminTaskResponse for the task
		if (adminTaskResponse.getStatus().equals(Status.IN_PROGRESS.name())) {
			// This is only reached while IN_PROGRESS. A task whose setup threw
			// AdminWebServiceException is already CANCELED here, so a dtmCommand that was never
			// assigned is not used.
			this.dtmCommand.cancel();
			adminTaskResponse.setStatus(Status.CANCELED.name());
			adminTaskResponse.setErrorMessage(
					MessageFormat.format(AdminWebServiceMessageBundle.TASK_CANCELED_MESSAGE, taskId));
		}
		return this.adminTaskResponse;
	}

	/**
	 * Updates the AdminTaskResponse and returns the result. If the AdminTaskResponse status is COMPLETE,
	 * or CANCELED, the TASK ID is removed from ADMIN_TASK_MAP, indicates the task is GONE
	 *
	 * @return the list of AdminTaskResponse
	 */
	public static AdminTasksResponse checkAllTaskStatusResponse() {

		List<AdminTaskResponse> adminTaskResponseList = new ArrayList<>();

		// ConcurrentHashMap iteration tolerates the removals below without a
		// ConcurrentModificationException.
		for (AdminTaskService task : ADMIN_TASK_MAP.values()) {
			//check if the task requested belongs to the current user, if not, the task doesn't get included in results
			if (task.adminRESTService.getUsername().equals(TokenServletRequestFilter.getAuthenticatedUser())) {
				final Lock lock = task.lock;
				lock.lock();
				try {
					adminTaskResponseList.add(task.updateResponse());
					// A finished task is reported once and then dropped, so a later query for its
					// id answers GONE.
					if (!task.adminTaskResponse.getStatus().equals(Status.IN_PROGRESS.name())) {
						ADMIN_TASK_MAP.remove(task.taskId);
					}
				} finally {
					lock.unlock();
				}
			}
		}

		return new AdminTasksResponse(adminTaskResponseList);
	}

	/**
	 * Attempts to checks the status of the requested task.
	 * Throws an exception if the TASK ID is GONE/NOT FOUND or BAD REQUEST
	 * Creates a AdminTaskResponse based on the monitor information
	 *
	 * @param taskId - the task Id
	 * @return the updated AdminTaskResponse
	 * @throws AdminWebServiceException - any exception
	 */
	public static AdminTaskResponse checkTaskStatusResponse(final String taskId) throws AdminWebServiceException {
		// Order matters here. An id below the counter but missing from the map is GONE, and an id
		// at or above it is NOT_FOUND. A non-numeric id fails as BAD_REQUEST in the first check.
		// With the counter at 5: a removed "3" gives GONE, "7" gives NOT_FOUND, "x" gives
		// BAD_REQUEST.
		if (isTaskGone(taskId)) {
			throw new AdminWebServiceException(Response.Status.GONE,
					MessageFormat.format(AdminWebServiceMessageBundle.TASK_GONE_MESSAGE, taskId));
		}

		if (isTaskNotExisting(taskId)) {
			throw new AdminWebServiceException(Response.Status.NOT_FOUND,
					MessageFormat.format(AdminWebServiceMessageBundle.TASK_NOT_FOUND_ERROR, taskId));
		}
		final AdminTaskService task = ADMIN_TASK_MAP.get(taskId);
		// A concurrent query may have removed the finished task since the checks above.
		if (task == null) {
			throw new AdminWebServiceException(Response.Status.GONE,
					MessageFormat.format(AdminWebServiceMessageBundle.TASK_GONE_MESSAGE, taskId));
		}
		// Throws FORBIDDEN before the lock is taken when another user owns the task.
		taskNotBelongsToCurrentUser(task, "query");

		final Lock lock = task.lock;
		lock.lock();
		try {
			final AdminTaskResponse response = task.updateResponse();
			// The status is read under the task lock, so a monitor callback cannot finish the task
			// between building the response and deciding to remove it.
			if (!task.adminTaskResponse.getStatus().equals(Status.IN_PROGRESS.name())) {
				ADMIN_TASK_MAP.remove(taskId);
			}
			return response;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * It updates the {@link AdminTaskResponse} based on the results stored in the monitor. It fills the
	 * AdminTaskResponse with the fileDownloadURI for Create Snapshot command and with the results of other
	 * commands taken from the monitor
	 *
	 * @return the updated AdminTaskResponse
	 */
	private AdminTaskResponse updateResponse() {
		// For a completed snapshot, the zip path comes from the first status message reported
		// under the destination's name. Once it is stored in outputFilePath, later calls take the
		// branch below.
		if (adminTaskResponse.getStatus().equals(Status.COMPLETED.name()) && AdminWebServiceUtils.isCreateSnapshotCommand(target, command)) {
			assert !this.outputFilePath.isPresent() : this;
			final String fileName = AdminWebServiceUtils.getFileDownloadPathForCreateSnapshotCommand(
					monitor.getMessages().get(this.adminRESTService.getDtmDestination().getName()).get(0));
			this.outputFilePath = Optional.of(fileName);
		}
		// if the outputFilePath holds a value, it indicates that the CreateSnapshot command has completed
		// building the snapshot to the specified directory. AdminTaskResponse is updated to provide the URI path
		// of the zip file
		if (this.outputFilePath.isPresent()) {
			// When a file path is known, the response carries a download URI rather than result
			// rows.
			final String downloadFilePathURI = AdminWebServiceUtils.createOutputFileDownloadURL(this.outputFilePath.get()).toString();
			adminTaskResponse.setFileDownloadURI(downloadFilePathURI);
		} else if(adminTaskResponse.getStatus().equals(Status.COMPLETED.name())) {
			adminTaskResponse.setResults(DtmResultsToAdminResultsConverter.dtmResultsToAdminResults(0, monitor));
		} else {
			adminTaskResponse.setResults(DtmResultsToAdminResultsConverter.dtmResultsToAdminResults(0, monitor));
		}
		return adminTaskResponse;
	}

	/**
	 * Attempts to cancel the task when provided with a valid task id. Throws an exception if TASK ID GONE/NOT FOUND
	 * or BAD REQUEST
	 * It removes retained information from ADMIN_TASK_MAP but returns the whole
	 * {@link AdminTaskResponse}
	 *
	 * @param taskId - the task ID
	 * @return the updated AdminTaskResponse
	 * @throws AdminWebServiceException - any exception
	 */
	public static AdminTaskResponse cancelTaskResponse(final String taskId) throws AdminWebServiceException {
		// Unlike a status query, cancel answers NOT_FOUND for both removed and never-issued ids. The
		// task is looked up once, as a concurrent cancel or query may remove it at any time.
		final AdminTaskService task = ADMIN_TASK_MAP.get(taskId);
		if (isTaskGone(taskId)|| isTaskNotExisting(taskId) || task == null) {
			throw new AdminWebServiceException(Response.Status.NOT_FOUND,
					MessageFormat.format(AdminWebServiceMessageBundle.TASK_NOT_FOUND_ERROR, taskId));
		}

		taskNotBelongsToCurrentUser(task, "cancel");

		final Lock lock = task.lock;
		lock.lock();
		try {
			return task.cancel();
		} finally {
			// The task is removed whatever its status, so canceling a finished task returns its
			// last response and drops it from the map.
			ADMIN_TASK_MAP.remove(taskId);
			lock.unlock();
		}
	}

	/**
	 * Checks if the TASK ID is GONE
	 *
	 * @param taskId - the task ID
	 * @return true if the TASK ID is gone, false otherwise
	 * @throws AdminWebServiceException if the input task id is not a valid number
	 */
	private static boolean isTaskGone(final String taskId) throws AdminWebServiceException {
		try {
			// Any id below the counter that is not mapped counts as gone, including negative ids
			// such as "-1".
			return Long.parseLong(taskId) < TASK_COUNTER.get() && !ADMIN_TASK_MAP.containsKey(taskId);
		} catch (NumberFormatException e) {
			throw new AdminWebServiceException(Response.Status.BAD_REQUEST, e.getMessage());

		}
	}

	/**
	 * Checks is the task id is an invalid task id
	 *
	 * @param taskId - the task ID
	 * @return true if the TASK ID is not exists
	 * @throws AdminWebServiceException if the input task id is not a valid task id format
	 */
	private static boolean isTaskNotExisting(final String taskId) throws AdminWebServiceException {
		try {
			return Long.parseLong(taskId) >= TASK_COUNTER.get();
		} catch (NumberFormatException e) {
			throw new AdminWebServiceException(Response.Status.BAD_REQUEST, e.getMessage());

		}
	}

	/**
	 * Checks that the task belongs to the current user
	 *
	 * @param task The task
	 * @param operation The operation
	 * @throws AdminWebServiceException if the task belongs to another user
   */
	private static void taskNotBelongsToCurrentUser(AdminTaskService task, final String operation)
			throws AdminWebServiceException {
		if (!task.adminRESTService.getUsername().equals(TokenServletRequestFilter.getAuthenticatedUser())) {
			throw new AdminWebServiceException(Response.Status.FORBIDDEN,
					MessageFormat.format(AdminWebServiceMessageBundle.TASK_UNAUTHORIZED_ERROR,
							TokenServletRequestFilter.getAuthenticatedUser(), operation, task.taskId,
							task.adminRESTService.getUsername()));
		}
	}

	/**
	 * Create the URI for the Task Id
	 *
	 * @param taskId - the task id
	 * @return URI the task Id URI
	 */
	private URI createTaskURI(String taskId) {
		try {
			// Yields, for example, "/admin/v1/tasks/3". The id is digits only, so the syntax
			// exception is not expected.
			return new URI(String.format("/%s%s%s/%s", "admin", "/v1", "/tasks", taskId));
		} catch (URISyntaxException e) {
			throw new IllegalStateException("should not happen", e);
		}
	}

	/**
	 * sets the task status
	 */
	void updateStatus(final Status status) {
		// RESTMonitor calls this while holding the task lock.
		this.adminTaskResponse.setStatus(status.name());
	}

	/**
	 * Shared with RESTMonitor so that status changes from command callbacks are serialized with
	 * REST reads and removals.
	 */
	ReentrantLock getLock() {
		return this.lock;
	}
}
