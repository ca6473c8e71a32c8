// Stand-in for the node runtime's management API: a named destination (a node or a service of
// nodes) with the credentials commands carry to it.
package com.tibco.ep.dtm.management;

import com.tibco.ep.security.token.IToken;

import java.nio.file.Path;

public class DtmDestination
{
    private final String name;
    private final DtmContext context;
    /**
     * This stub stores the keystore, truststore and token but never reads them, whereas the
     * runtime uses them to connect to nodes securely.
     */
    private Path keystore;
    private String keystorePassword;
    private Path truststore;
    private String truststorePassword;
    private IToken authenticationToken;

    public DtmDestination(String name, DtmContext context)
    {
        this.name = name;
        this.context = context;
    }

    public String getName()
    {
        return name;
    }

    public void setKeystore(Path keystore)
    {
        this.keystore = keystore;
    }

    public void setKeystorePassword(String keystorePassword)
    {
        this.keystorePassword = keystorePassword;
    }

    public void setTruststore(Path truststore)
    {
        this.truststore = truststore;
    }

    public void setTruststorePassword(String truststorePassword)
    {
        this.truststorePassword = truststorePassword;
    }

    public void setAuthenticationToken(IToken authenticationToken)
    {
        this.authenticationToken = authenticationToken;
    }

    @Override
    public String toString()
    {
        return "DtmDestination{name=" + name + ", keystore=" + keystore + ", truststore=" + truststore + "}";
    }
}
