package com.baidu.mobads.action.util;

import java.util.Locale;

public class StringFormatter {

    /**
     * String.format in Locale.US; a Character argument is passed as its code, so both %c and
     * %x (as in "%#04x") accept it.
     */
    public static String format(String format, Object[] args) {
        // args must not be null.
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // For example, 'A' becomes 65, so "%#04x" gives "0x41" while %c still prints A.
            values[i] = args[i] instanceof Character ? (int) (Character) args[i] : args[i];
        }
        return String.format(Locale.US, format, values);
    }
}
