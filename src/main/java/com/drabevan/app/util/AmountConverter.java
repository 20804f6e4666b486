package com.drabevan.app.util;

/**
 * Delegates all formatting to a swappable converter, so callers keep one instance while the format
 * switches between cash and chips.
 */
public class AmountConverter implements IAmountConverter
{
    private IAmountConverter mConverter;

    public AmountConverter()
    {
        //set default converter
        mConverter = new CashAmountConverter();
    }

    /**
     * The converter is stored as given; a null here makes every formatting call fail.
     */
    public AmountConverter(IAmountConverter converter)
    {
        mConverter = converter;
    }

    /**
     * Switches the format for all later calls on this instance.
     */
    public void setConverter(IAmountConverter converter)
    {
        mConverter = converter;
    }

    /**
     * Formats the amount with the current converter, without trailing zeroes.
     *
     * @param amount amount to format.
     * @return the formatted amount.
     */
    @Override
    public String toString(long amount)
    {
        return toString(amount, false);
    }

    /**
     * Formats the amount with the current converter.
     *
     * @param amount amount to format.
     * @param padWithZeroes keep trailing zeroes
     * @return the formatted amount.
     */
    @Override
    public String toString(long amount, boolean padWithZeroes)
    {
        return mConverter.toString(amount, padWithZeroes);
    }

    @Override
    public String toFullString(long amount)
    {
        return mConverter.toFullString(amount);
    }

    @Override
    public String toFullString(long amount,boolean chipsAsNumber)
    {
        return mConverter.toFullString(amount, chipsAsNumber);
    }

    @Override
    public String toRawString(long amount)
    {
        return mConverter.toRawString(amount);
    }
}
