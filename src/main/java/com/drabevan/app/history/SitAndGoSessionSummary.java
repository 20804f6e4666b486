/*
 * Marks a summary as coming from a sit-and-go session; it adds no fields and passes every value
 * on.
 */
package com.drabevan.app.history;

import java.util.Date;

public class SitAndGoSessionSummary extends SessionSummary
{
    public SitAndGoSessionSummary(long sessionId, Date date, long totalNetWon, long totalDuration,
            long totalHands)
    {
        super(sessionId, date, totalNetWon, totalDuration, totalHands);
    }
}
