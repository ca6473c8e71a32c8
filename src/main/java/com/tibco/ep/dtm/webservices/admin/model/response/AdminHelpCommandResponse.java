/*
 * Wraps one AdminCommand as an AdminResponse, so Jackson writes it as a JSON object whose only
 * property is "command".
 */
package com.tibco.ep.dtm.webservices.admin.model.response;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.tibco.ep.dtm.webservices.admin.model.AdminCommand;

public class AdminHelpCommandResponse implements AdminResponse{
    private final AdminCommand adminCommand;

    public AdminHelpCommandResponse(AdminCommand adminCommand){
        this.adminCommand = adminCommand;
    }

    @JsonGetter("command")
    public AdminCommand getAdminCommand(){
        return adminCommand;
    }
}
