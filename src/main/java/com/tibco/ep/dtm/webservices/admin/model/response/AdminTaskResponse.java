package com.tibco.ep.dtm.webservices.admin.model.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.tibco.ep.dtm.webservices.admin.model.Result;

import java.util.List;

/**
 * <p>This class represents the admin task response object.</p>
 *
 */
public class AdminTaskResponse implements IAdminResponse {

    private final String identifier;
    private final String target;
    private final String command;
    private final String creationTime;
    /**
     * These four fields start null and are filled by setters after construction. Only the first
     * four fields are fixed at creation.
     */
    private String status;
    private String fileDownloadURI;
    private String errorMessage;
    private List<Result> results;

    /**
     * <p>Creates an admin task response object instance.</p>
     *
     * @param identifier The id or the service and task offset pair that identifies the task.
     * @param target The node targeted by the task.
     * @param command The command that was executed.
     * @param creationTime The creation time of the task.
     */
    public AdminTaskResponse(String identifier, String target, String command, String creationTime) {
        super();

        this.identifier = identifier;
        this.target = target;
        this.command = command;
        this.creationTime = creationTime;
    }

    /**
     * <p>Sets the status of the task.</p>
     *
     * @param status The status of the task.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * <p>Sets the URI used to download task result files.</p>
     *
     * @param fileDownloadURI The URI used to download task result files.
     */
    public void setFileDownloadURI(String fileDownloadURI) {
        this.fileDownloadURI = fileDownloadURI;
    }

    /**
     * <p>Sets the error message for the task.</p>
     *
     * @param errorMessage The error message from running the task.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * <p>Sets the list of task results.</p>
     *
     * @param results The list of task results.
     */
    public void setResults(List<Result> results) {
        // The list is kept by reference, so later changes by the caller show in getResults and in
        // serialization.
        this.results = results;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTarget() {
        return target;
    }

    public String getCommand() {
        return command;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public String getStatus() {
        return status;
    }

    /**
     * <p>Returns the URI used to download task result files.</p>
     *
     * @return the URI used to download task result files
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getFileDownloadURI() {
        return fileDownloadURI;
    }

    /**
     * Jackson leaves out errorMessage, fileDownloadURI and results when they are null. A task
     * without an error has no errorMessage key. Status has no such rule, so it serializes as null
     * until setStatus is called.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getErrorMessage() {
        return errorMessage;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Result> getResults() {
        return results;
    }

    @Override
    public String toString() {
        // Null optional fields print as an empty string, but a null status prints as null. The
        // label message shows errorMessage.
        return String.format(
            "AdminTaskResponse{identifier='%s', target='%s', command='%s', creationTime='%s', status='%s', fileDownloadURI='%s', message='%s' results=%s}",
            identifier, target, command, creationTime, status, (fileDownloadURI == null ? "" : fileDownloadURI), (errorMessage == null ? "" : errorMessage), (results == null ? "" : results)
        );
    }
}
