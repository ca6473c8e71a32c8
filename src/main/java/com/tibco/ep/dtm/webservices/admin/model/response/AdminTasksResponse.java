package com.tibco.ep.dtm.webservices.admin.model.response;

import java.util.List;

/**
 * <p>This class represents the admin tasks response object.</p>
 *
 */
public class AdminTasksResponse implements IAdminResponse {

    private final List<AdminTaskResponse> tasks;

    /**
     * <p>Creates an admin tasks response object.</p>
     *
     * @param tasks A list of the admin tasks managed by the node
     */
    public AdminTasksResponse(List<AdminTaskResponse> tasks) {
        super();

        // The list is kept by reference. Each task is serialized under its own NON_NULL rules, so
        // entries can have different keys.
        this.tasks = tasks;
    }

    public List<AdminTaskResponse> getTasks() {
        return tasks;
    }
}
