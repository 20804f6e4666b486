/*
 * Holds per-session totals built by SessionLog.getSummary: ID, date, net won, duration in seconds
 * and hand count, as a Serializable value.
 */
package com.drabevan.app.history;

import java.io.Serializable;
import java.util.Date;

public class SessionSummary implements Serializable
{
    private static final long serialVersionUID = 1L;

    public long id;

    public Date date;

    public long totalNetWon;

    public long totalDuration;

    public long totalHands;

    public SessionSummary(long sessionId, Date date, long totalNetWon, long totalDuration, long totalHands)
    {
        id = sessionId;
        this.date = date;
        this.totalNetWon = totalNetWon;
        this.totalDuration = totalDuration;
        this.totalHands = totalHands;
    }
}
