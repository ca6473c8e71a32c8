// Stand-in for the node runtime's lock modes: the stand-in takes no locks.
package com.kabira.platform;

public enum LockMode
{
    READLOCK
}
