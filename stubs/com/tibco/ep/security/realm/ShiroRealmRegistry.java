// Stand-in for the node runtime's realm registry: the realms of the host's Shiro security
// manager, found by name from any thread.
package com.tibco.ep.security.realm;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.Realm;

public final class ShiroRealmRegistry
{
    private static final ShiroRealmRegistry INSTANCE = new ShiroRealmRegistry();

    public static ShiroRealmRegistry getInstance()
    {
        return INSTANCE;
    }

    public AuthorizingRealm getRealm(String name)
    {
        for (Realm realm : ((RealmSecurityManager) SecurityUtils.getSecurityManager()).getRealms())
        {
            if (realm.getName().equals(name) && realm instanceof AuthorizingRealm)
            {
                return (AuthorizingRealm) realm;
            }
        }
        throw new IllegalArgumentException("unknown realm " + name);
    }
}
