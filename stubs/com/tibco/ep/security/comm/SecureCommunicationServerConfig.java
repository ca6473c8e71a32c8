// Stand-in for the node runtime's secure communication server profile: key and trust stores.
package com.tibco.ep.security.comm;

public interface SecureCommunicationServerConfig
{
    String getKeyStore();

    String getKeyStorePassword();

    String getTrustStore();

    String getTrustStorePassword();
}
