// Stand-in for the node runtime's registry of secure communication profiles. The stand-in node
// is configured with no profile, so every profile name is unknown.
package com.tibco.ep.security.comm;

import com.tibco.ep.security.SecurityRuntimeException;

import java.util.Collections;
import java.util.Map;

public final class SecureCommunicationConfigRegistry
{
    private static final SecureCommunicationConfigRegistry INSTANCE = new SecureCommunicationConfigRegistry();

    private final Map<String, SecureCommunicationServerConfig> serverConfigs = Collections.emptyMap();

    public static SecureCommunicationConfigRegistry getInstance()
    {
        return INSTANCE;
    }

    public SecureCommunicationServerConfig getServerConfig(String name)
    {
        SecureCommunicationServerConfig config = serverConfigs.get(name);
        if (config == null)
        {
            throw new SecurityRuntimeException("unknown secure communication server configuration " + name);
        }
        return config;
    }
}
