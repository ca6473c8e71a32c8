// Stand-in for the node web server's configuration. Its settings are read from system
// properties (the README lists them); the defaults stand where a property is not set.
package com.tibco.ep.dtm.webserver.delegate;

import com.kabira.platform.LockMode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class WebServer
{
    public enum WebFileSizeHandling
    {
        FILE_UPLOAD_NOT_ALLOWED, UNLIMITED_FILE_SIZE, LIMITED_FILE_SIZE
    }

    public enum WebFileCacheTimeHandling
    {
        DO_NOT_CACHE, CACHE
    }

    private WebServer()
    {
    }

    /**
     * The stand-in node runs one web server, whatever the node name.
     */
    public static WebServer getWebServer(String nodeName, LockMode lockMode)
    {
        return new WebServer();
    }

    public int getPort()
    {
        return Integer.getInteger("webserver.port", 8008);
    }

    public String getUrl(Boolean includeScheme)
    {
        return (includeScheme ? "http:" : "") + "//localhost:" + getPort();
    }

    public WebFileSizeHandling getWebFileSizeHandling()
    {
        return WebFileSizeHandling.valueOf(System.getProperty("webserver.file.size.handling", "UNLIMITED_FILE_SIZE"));
    }

    public Integer getWebMaximumFileSizeMegabytes()
    {
        return Integer.getInteger("webserver.maximum.file.size.megabytes", 10);
    }

    public WebFileCacheTimeHandling getWebFileCacheTimeHandling()
    {
        return WebFileCacheTimeHandling.valueOf(System.getProperty("webserver.file.cache.time.handling", "CACHE"));
    }

    public int getWebServiceMaximumIdleTimeMinutes()
    {
        return Integer.getInteger("webserver.maximum.idle.time.minutes", 5);
    }

    /**
     * The default authentication realm; none means anonymous access.
     */
    public Optional<String> getRealmName()
    {
        return Optional.ofNullable(System.getProperty("webserver.realm"));
    }

    public Optional<String> getOIDCRealmName()
    {
        return Optional.ofNullable(System.getProperty("webserver.oidc.realm"));
    }

    /**
     * Web service name to realm name, from "service=realm" pairs separated by commas.
     */
    public Map<String, String> getWebServiceAuthenticationRealmMap()
    {
        Map<String, String> realmMap = new LinkedHashMap<>();
        for (String entry : System.getProperty("webserver.realm.map", "").split(","))
        {
            String[] pair = entry.split("=", 2);
            if (pair.length == 2)
            {
                realmMap.put(pair[0].trim(), pair[1].trim());
            }
        }
        return realmMap;
    }
}
