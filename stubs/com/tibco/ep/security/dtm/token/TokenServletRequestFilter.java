// Stand-in for the node runtime's token filter. The host installs it after Shiro's filter: it
// records the request's authenticated user for the request thread. A WebSocket upgrade keeps it
// on the thread, which opens the socket once the request has left the filters.
package com.tibco.ep.security.dtm.token;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;

public class TokenServletRequestFilter implements Filter
{
    private static final ThreadLocal<String> AUTHENTICATED_USER = new ThreadLocal<>();

    public static String getAuthenticatedUser()
    {
        String user = AUTHENTICATED_USER.get();
        return user != null ? user : System.getProperty("user.name");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        Object principal = SecurityUtils.getSubject().getPrincipal();
        AUTHENTICATED_USER.set(principal == null ? null : principal.toString());
        try
        {
            chain.doFilter(request, response);
        }
        finally
        {
            if (((HttpServletResponse) response).getStatus() != HttpServletResponse.SC_SWITCHING_PROTOCOLS)
            {
                AUTHENTICATED_USER.remove();
            }
        }
    }

    @Override
    public void init(FilterConfig filterConfig)
    {
    }

    @Override
    public void destroy()
    {
    }
}
