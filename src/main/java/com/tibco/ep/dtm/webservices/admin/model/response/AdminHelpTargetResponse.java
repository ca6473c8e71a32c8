/*
 * Wraps one AdminTarget as an AdminResponse, so Jackson writes it as a JSON object whose only
 * property is "target".
 */
package com.tibco.ep.dtm.webservices.admin.model.response;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.tibco.ep.dtm.webservices.admin.model.AdminTarget;

public class AdminHelpTargetResponse implements AdminResponse{
    private final AdminTarget adminTarget;

    public AdminHelpTargetResponse(AdminTarget target){
        adminTarget = target;
    }

    @JsonGetter("target")
    public AdminTarget getAdminTarget(){
        return adminTarget;
    }
}
