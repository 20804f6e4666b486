package com.drabevan.app.util;

import com.drabevan.app.NativeLib;
import com.drabevan.app.types.IntRef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Every amount the screens print goes through the converters into the engine's formatters, and a
 * typed or shown amount comes back through isAmountStringValid as hundredths.
 */
@RunWith(RobolectricTestRunner.class)
public class AmountConverterTest {

    @Test
    public void cashAndChipsPrintAndParseBack() {
        IAmountConverter cash = new CashAmountConverter();
        // Amounts are hundredths: 1250 is $12.5, its trailing zero kept only when asked.
        assertEquals("$12.5", cash.toString(1250));
        assertEquals("$12.50", cash.toString(1250, true));
        assertEquals("$1,234.50", cash.toFullString(123450));
        assertEquals("$1,234.00", cash.toFullString(123400, true));
        assertEquals("1234.50", cash.toRawString(123450));
        IAmountConverter chips = new ChipsAmountConverter();
        assertEquals("1,500", chips.toString(1500));
        assertEquals("12,500", chips.toFullString(12500));
        assertEquals("12500", chips.toRawString(12500));

        // the raise popup re-reads what it showed: cash without its sign, chips as they are
        assertEquals(1250, parse(cash.toString(1250, true).substring(1)));
        assertEquals(123450, parse(cash.toRawString(123450)));
        // Chip amounts are whole chips, but the parser gives hundredths: 1,500 reads as 150000.
        assertEquals(150000, parse(chips.toString(1500)));
        // large amounts are shortened, never to more than they were
        assertEquals(123000000, parse(cash.toString(123456789, true).substring(1)));
    }

    private static int parse(String text) {
        IntRef out = new IntRef();
        assertTrue(text, NativeLib.isAmountStringValid(text, out));
        return out.getValue();
    }
}
