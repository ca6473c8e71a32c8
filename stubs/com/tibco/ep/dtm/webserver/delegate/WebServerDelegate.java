// Stand-in for the node web server, the host that deploys the admin web service: embedded Jetty
// serving src/main/webapp at /admin, with the context attributes the node web server sets and
// Shiro's web environment ahead of the webapp's filters. Settings: see WebServer and the README.
package com.tibco.ep.dtm.webserver.delegate;

import com.kabira.platform.LockMode;
import com.tibco.ep.security.dtm.token.TokenServletRequestFilter;

import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.config.Ini;
import org.apache.shiro.web.env.EnvironmentLoaderListener;
import org.apache.shiro.web.env.IniWebEnvironment;
import org.apache.shiro.web.env.WebEnvironment;
import org.apache.shiro.web.servlet.ShiroFilter;
import org.apache.shiro.web.util.WebUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

public final class WebServerDelegate
{
    private static volatile WebServerDelegate webServerDelegate;

    private final Server server;

    private WebServerDelegate(Server server)
    {
        this.server = server;
    }

    public static WebServerDelegate getWebServerDelegate()
    {
        return webServerDelegate;
    }

    public static void main(String[] args) throws Exception
    {
        start().server.join();
    }

    /**
     * Starts the web server on the port of its settings and deploys the admin web service.
     */
    public static synchronized WebServerDelegate start() throws Exception
    {
        if (System.getProperty("com.kabira.platform.node.name") == null)
        {
            System.setProperty("com.kabira.platform.node.name", "A.cluster");
        }
        if (System.getProperty("com.tibco.ep.dtm.product.home") == null)
        {
            System.setProperty("com.tibco.ep.dtm.product.home", System.getProperty("user.dir"));
        }
        WebServer webServer = WebServer.getWebServer(System.getProperty("com.kabira.platform.node.name"), LockMode.READLOCK);

        WebAppContext context = new WebAppContext("src/main/webapp", "/admin");
        // The webapp runs on the application's own class loader, so Jetty does not hide its
        // WebSocket classes from it.
        context.setClassLoader(WebServerDelegate.class.getClassLoader());
        context.setAttribute("web-service-authentication-realm-map", webServer.getWebServiceAuthenticationRealmMap());
        context.setAttribute("web-service-default-authentication-realm-name", webServer.getRealmName().orElse(null));
        context.setAttribute("web-service-maximum-idle-time-minutes", webServer.getWebServiceMaximumIdleTimeMinutes());
        context.setAttribute("web-secure-communication-server-configuration", "");

        Ini ini = Ini.fromResourcePath("classpath:com/tibco/ep/dtm/webserver/delegate/admin-realm.ini");
        if (webServer.getRealmName().isPresent())
        {
            ini.setSectionProperty("main", "iniRealm.name", webServer.getRealmName().get());
        }
        else
        {
            ini.remove("users");
            ini.remove("roles");
            ini.remove("urls");
        }
        context.addEventListener(new EnvironmentLoaderListener()
        {
            @Override
            protected void customizeEnvironment(WebEnvironment environment)
            {
                ((IniWebEnvironment) environment).setIni(ini);
            }
        });
        context.addFilter(ShiroFilter.class, "/*", EnumSet.allOf(DispatcherType.class)).setAsyncSupported(true);
        context.addFilter(TokenServletRequestFilter.class, "/*", EnumSet.allOf(DispatcherType.class)).setAsyncSupported(true);

        Server server = new Server(new InetSocketAddress("localhost", webServer.getPort()));
        server.setHandler(context);
        server.start();
        // Realms are looked up by name from threads that have no request, such as WebSocket ones.
        SecurityUtils.setSecurityManager(WebUtils.getRequiredWebEnvironment(context.getServletContext()).getSecurityManager());
        webServerDelegate = new WebServerDelegate(server);
        return webServerDelegate;
    }

    public void stop() throws Exception
    {
        server.stop();
    }
}
