// Stand-in for the node web server's constants: the web services' file cache folder.
package com.tibco.ep.dtm.webserver.delegate;

import java.io.File;

public final class WebServerConstants
{
    public static final String WEB_SERVICE_CACHE_FILE_DIRECTORY = System.getProperty("webserver.cache.directory",
        System.getProperty("java.io.tmpdir") + File.separator + "admin-web-service-cache");

    private WebServerConstants()
    {
    }
}
