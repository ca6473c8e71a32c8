/*
 * Carries a list of AdminTarget values as an AdminResponse, which Jackson writes under the single
 * property "targetList".
 */
package com.tibco.ep.dtm.webservices.admin.model.response;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.tibco.ep.dtm.webservices.admin.model.AdminTarget;

import java.util.List;

public class AdminHelpTargetsResponse implements AdminResponse{
    private final List<AdminTarget> adminTargetList;

    public AdminHelpTargetsResponse(List<AdminTarget> adminTargetList){
        // The list reference is kept as passed, not copied, so later changes by the caller show up
        // in the serialized response.
        this.adminTargetList = adminTargetList;
    }

    @JsonGetter("targetList")
    public List<AdminTarget> getAdminTargetList(){
        return adminTargetList;
    }
}
