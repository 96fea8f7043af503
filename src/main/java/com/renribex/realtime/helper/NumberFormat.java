package com.renribex.realtime.helper;

import java.util.Locale;

public class NumberFormat {

    /**
     * "1234567" gives "1,234,567". Surrounding white space is ignored; a body that is no number
     * throws NumberFormatException.
     */
    public static String comma(String number) {
        return String.format(Locale.US, "%,d", Long.parseLong(number.trim()));
    }
}
