// Stand-in for the node runtime's token library: creates a user's token for a service.
package com.tibco.ep.security.dtm.token;

import com.tibco.ep.security.token.IToken;

import java.util.UUID;

public class TokenFactory
{
    private final String serviceName;

    public TokenFactory(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public IToken createToken(String user) throws TokenException
    {
        if (user == null || user.isEmpty())
        {
            throw new TokenException("no user to create a token for");
        }
        final String externalForm = user + "@" + serviceName + "/" + UUID.randomUUID();
        return new IToken()
        {
            private volatile boolean revoked;

            @Override
            public void revoke()
            {
                revoked = true;
            }

            @Override
            public boolean isRevoked()
            {
                return revoked;
            }

            @Override
            public String externalize()
            {
                return externalForm;
            }
        };
    }
}
