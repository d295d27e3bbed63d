package com.dradeto.obdtool.common;

import java.text.DecimalFormat;

public class aRacrMath
{
    public static String NumberToString(double value, String pattern)
    {
        return new DecimalFormat(pattern).format(value);
    }

    /**
     * The static int field of that name in c, such as R.string.P0133; -1 when there is none.
     */
    public static int getResId(String name, Class<?> c)
    {
        try {
            return c.getField(name).getInt(null);
        } catch (Exception e) {
            return -1;
        }
    }
}
