/*
 * Converts a long amount to text in several forms; the cash and chip converters implement it.
 */
package com.drabevan.app.util;

public interface IAmountConverter
{
    String toString(long amount);

    String toString(long amount, boolean addTrailingZeroes);

    String toFullString(long amount);

    String toFullString(long amount,boolean chipsAsNumber);

    String toRawString(long amount);
}
