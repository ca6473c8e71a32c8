/*
 * Holds the list of Result objects that an admin REST call answers with, set once at construction
 * and returned by getResults.
 */
package com.tibco.ep.dtm.webservices.admin.model.response;

import com.tibco.ep.dtm.webservices.admin.model.Result;

import java.util.List;

public class AdminRESTResponse implements IAdminResponse {

    private final List<Result> results;

    public AdminRESTResponse(List<Result> results) {
        super();

        this.results = results;
    }

    public List<Result> getResults() {
        return results;
    }
}
