// Stand-in for the node runtime's token library: a token that cannot be created.
package com.tibco.ep.security.dtm.token;

public class TokenException extends Exception
{
    private static final long serialVersionUID = 1L;

    public TokenException(String message)
    {
        super(message);
    }
}
