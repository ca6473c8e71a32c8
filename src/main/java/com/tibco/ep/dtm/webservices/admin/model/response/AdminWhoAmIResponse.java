package com.tibco.ep.dtm.webservices.admin.model.response;

import com.tibco.ep.dtm.webservices.admin.model.AdminNode;

/**
 * <p>This class represents the admin "whoAmI" response object.</p>
 *
 */
public class AdminWhoAmIResponse implements IAdminResponse {

    private final AdminNode node;
    private final String username;

    /**
     * <p>Creates an admin "whoAmI" response object instance.</p>
     *
     * @param username The username of the user making the request.
     * @param node The node that is processing the request.
     */
    public AdminWhoAmIResponse(String username, AdminNode node) {
        super();
        // The arguments come username first, then node. Neither is checked, so null values pass
        // straight through to the getters.
        this.username = username;
        this.node = node;
    }

    public String getUsername() {
        return username;
    }

    public AdminNode getNode() {
        return node;
    }
}
