package com.tibco.ep.dtm.webservices.admin;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/**
 * With the OIDC realm as the admin realm, LoginFilter lets every request through.
 */
public class AdminOIDCRealmTest
{
    @Test
    public void requestsPassWithoutSession() throws Exception
    {
        AdminHost.start(Map.of("webserver.realm", "adminRealm", "webserver.realm.map", "admin=oidcRealm",
            "webserver.oidc.realm", "oidcRealm"));
        assertEquals(200, new AdminHost().get("/v1/whoami").statusCode());
    }
}
