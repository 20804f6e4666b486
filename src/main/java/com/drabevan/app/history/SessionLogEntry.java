/*
 * Pairs a stored session log's file name with its SessionSummary.
 */
package com.drabevan.app.history;

public class SessionLogEntry
{
    public String filename;

    public SessionSummary summary;

    public SessionLogEntry(String filename, SessionSummary summary)
    {
        this.filename = filename;
        this.summary = summary;
    }
}
