// Stand-in for the node runtime's administration authorization: a command is the Shiro
// permission target:command, checked against the current subject.
package com.tibco.ep.security.dtm.admin;

import org.apache.shiro.SecurityUtils;

public final class DTMAdminAuthenticator
{
    private DTMAdminAuthenticator()
    {
    }

    public static String getPermission(String target, String command)
    {
        return target + ":" + command;
    }

    public static boolean isPermittedToExecute(String target, String command)
    {
        return SecurityUtils.getSubject().isPermitted(getPermission(target, command));
    }
}
