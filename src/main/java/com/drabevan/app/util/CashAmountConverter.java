package com.drabevan.app.util;

import com.drabevan.app.Utils;

/**
 * Amounts are in cents; all formatting is left to the Utils cash helpers.
 */
public class CashAmountConverter implements IAmountConverter
{
    /**
     * Formats the amount as cash without trailing zeroes.
     *
     * @param amount amount in cents.
     * @return a string containing nicely formatted cash.
     */
    @Override
    public String toString(long amount)
    {
        return toString(amount, false);
    }

    /**
     * @param amount amount in cents.
     * @param trailingZeroes keep trailing zeroes
     * @return a string containing nicely formatted cash.
     */
    @Override
    public String toString(long amount, boolean trailingZeroes)
    {
        return Utils.convertAmountToCashString(amount, trailingZeroes);
    }

    @Override
    public String toFullString(long amount)
    {
        // With the flag false, cents are only shown when they are non-zero.
        return toFullString(amount, false);
    }

    /**
     *
     * @param amount amount in cents.
     * @param alwaysIncludeCent keep trailing zeroes
     * @return a string containing nicely formatted cash.
     */
    @Override
    public String toFullString(long amount, boolean alwaysIncludeCent)
    {
        return Utils.convertAmountToFullCashString(amount, alwaysIncludeCent);
    }

    @Override
    public String toRawString(long amount)
    {
        return Utils.convertAmountToRawCashString(amount);
    }
}
