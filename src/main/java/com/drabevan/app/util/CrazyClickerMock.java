package com.drabevan.app.util;

/**
 * The clicker a table starts with, until it builds the real CrazyClicker: never running, and start
 * and stop do nothing.
 */
public class CrazyClickerMock implements ICrazyClicker
{
    @Override
    public boolean isRunning()
    {
        // Always false, whether or not start or stop has been called.
        return false;
    }

    @Override
    public void start()
    {
    }

    @Override
    public void stop()
    {
    }
}
