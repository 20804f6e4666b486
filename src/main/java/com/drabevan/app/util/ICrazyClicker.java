/*
 * Start, stop and running-state contract for the random table clicker.
 */
package com.drabevan.app.util;

public interface ICrazyClicker
{
    boolean isRunning();
    void start();
    void stop();
}
