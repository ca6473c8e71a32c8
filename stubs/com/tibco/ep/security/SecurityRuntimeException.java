// Stand-in for the node runtime's security library: its unchecked security failure.
package com.tibco.ep.security;

public class SecurityRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public SecurityRuntimeException(String message)
    {
        super(message);
    }
}
