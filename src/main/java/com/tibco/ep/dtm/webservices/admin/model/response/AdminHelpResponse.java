package com.tibco.ep.dtm.webservices.admin.model.response;

import com.tibco.ep.dtm.webservices.admin.model.IAdminHelpResult;

import java.util.Map;

/**
 * <p>This class represents the admin help object.</p>
 *
 */
public class AdminHelpResponse implements IAdminResponse {

    private final Map<String, IAdminHelpResult> results;

    /**
     * <p>Creates a admin help object instance and stores the map of results.</p>
     *
     * @param results The results from running help.
     */
    public AdminHelpResponse(Map<String, IAdminHelpResult> results) {
        super();

        // The caller's map is kept as is, not copied, so later changes to it show in getResults.
        this.results = results;
    }

    /**
     * <p>Returns the map of results from running help.</p>
     *
     * @return The results from running help.
     */
    public Map<String, IAdminHelpResult> getResults() {
        return results;
    }
}
