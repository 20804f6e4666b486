/*
 * Logs a Won action with its amount, plus the pot index and hand rank. These two are written after
 * the base action's fields and read back in the same order.
 */
package com.drabevan.app.history;

import com.drabevan.app.types.BettingAction;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class WinActionLog extends BettingActionLog
{
    private static final long serialVersionUID = 1L;

    public long potIndex;

    public long handRank;

    public WinActionLog(long theId, long theAmount, long pIndex, long hRank)
    {
        super(theId, BettingAction.Won, theAmount);
        this.handRank = hRank;
        this.potIndex = pIndex;
    }

    /**
     * Pot index and hand rank both default to 0.
     */
    public WinActionLog(long theId, long theAmount)
    {
        this(theId, theAmount, 0, 0);
    }

    public WinActionLog()
    {
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
        // Read order must match writeExternal: pot index first, then hand rank.
        this.potIndex = in.readLong();
        this.handRank = in.readLong();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        out.writeLong(this.potIndex);
        out.writeLong(this.handRank);
    }
}
