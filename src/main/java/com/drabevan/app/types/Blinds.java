package com.drabevan.app.types;

import android.content.res.Resources;

import com.drabevan.app.R;
import com.drabevan.app.Utils;

import java.io.Serializable;

/**
 * Small blind, big blind and ante, in the smallest unit of the amount (cents or chips).
 */
public class Blinds implements Serializable {
    /**
     * Fixed, so serialized blinds stay readable while the fields match.
     */
    private static final long serialVersionUID = 1L;

    public long sb;
    public long bb;
    public long ante;

    public Blinds(long sb, long bb, long ante) {
        this.sb = sb;
        this.bb = bb;
        this.ante = ante;
    }

    /**
     * Blinds read from missing preferences are -1, so they fail here.
     */
    public boolean areValid() {
        // E.g. 1/2 with no ante is valid, 2/1 is not; the ante may be zero.
        return sb > 0 && bb >= sb && ante >= 0;
    }

    public boolean areEqual(Blinds blinds) {
        return areEqual(blinds, true);
    }

    /**
     * The ante is compared only when withAnte is set.
     */
    public boolean areEqual(Blinds blinds, boolean withAnte) {
        // blinds must not be null.
        return sb == blinds.sb && bb == blinds.bb && (!withAnte || ante == blinds.ante);
    }

    /**
     * Blinds as cash amounts, e.g. "$1 / $2"; the ante is added only when there is one.
     */
    public String toShortString(Resources res) {
        String small = Utils.convertAmountToCashString(sb);
        String big = Utils.convertAmountToCashString(bb);
        // An ante of 0 is left out of the text.
        if (ante > 0) {
            return res.getString(R.string.DIALOG_CREATE_GAME_MESSAGE_BLINDS_AMOUNT_ANTE, small, big,
                    Utils.convertAmountToCashString(ante));
        }
        return res.getString(R.string.DIALOG_CREATE_GAME_MESSAGE_BLINDS_AMOUNT, small, big);
    }
}
