package com.drabevan.app.util;

import com.drabevan.app.Utils;

/**
 * Amounts are whole chips; the boolean arguments are accepted but have no effect.
 */
public class ChipsAmountConverter implements IAmountConverter
{
    /**
     * @param amount amount of chips.
     * @return a string containing nicely formatted chips.
     */
    @Override
    public String toString(long amount)
    {
        return toString(amount, false);
    }

    /**
     * @param amount amount of chips.
     * @param addTrailingZeroes ignored for chips
     * @return a string containing nicely formatted chips.
     */
    @Override
    public String toString(long amount, boolean addTrailingZeroes)
    {
        // The flag is ignored, so both toString overloads return the same text.
        return Utils.convertAmountToChipsString(amount);
    }

    /**
     * @param amount amount of chips.
     * @return a string containing nicely formatted chips.
     */
    @Override
    public String toFullString(long amount)
    {
        return toFullString(amount, false);
    }

    @Override
    public String toFullString(long amount, boolean chipsAsNumber)
    {
        // chipsAsNumber is ignored, so both toFullString overloads return the same text.
        return Utils.convertAmountToFullChipsString(amount);
    }

    @Override
    public String toRawString(long amount)
    {
        return Utils.convertAmountToRawChipsString(amount);
    }
}
