// Stand-in for the node runtime's token library: an authentication token.
package com.tibco.ep.security.token;

public interface IToken
{
    void revoke();

    boolean isRevoked();

    String externalize();
}
