// Stand-in for the node runtime's transaction class, which cannot be had outside the node:
// execute() runs run() on the calling thread; there is no shared memory to lock or roll back.
package com.kabira.platform;

public abstract class Transaction
{
    private final String name;

    public Transaction(String name)
    {
        this.name = name;
    }

    protected abstract void run();

    public void execute()
    {
        run();
    }

    @Override
    public String toString()
    {
        return "Transaction " + name;
    }
}
