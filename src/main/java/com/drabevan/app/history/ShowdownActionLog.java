/*
 * Logs a player's showdown action together with the cards involved, and chooses Show or Muck from
 * those cards. Its externalized form is the base action's fields followed by the card array.
 */
package com.drabevan.app.history;

import com.drabevan.app.Utils;
import com.drabevan.app.types.BettingAction;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ShowdownActionLog extends BettingActionLog
{
    private static final long serialVersionUID = 1L;

    public byte[] cards;

    public ShowdownActionLog(long theId, byte[] theCards)
    {
        super(theId, getAction(theCards));
        this.cards = theCards;
    }

    public ShowdownActionLog()
    {
    }

    private static BettingAction getAction(byte[] theCards)
    {
        // Returns Show if at least one card passes Utils.isValidCard, and Muck otherwise, which
        // includes an empty array.
        for (byte card: theCards) {
            if (Utils.isValidCard(card)) {
                return BettingAction.Show;
            }
        }
        return BettingAction.Muck;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException
    {
        super.readExternal(in);
        this.cards = (byte[])in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        // The cards are written after the base fields, matching the order readExternal uses.
        out.writeObject(this.cards);
    }
}
