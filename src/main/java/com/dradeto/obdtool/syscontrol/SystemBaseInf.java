package com.dradeto.obdtool.syscontrol;

public class SystemBaseInf
{
    /**
     * How often a monitor row redraws its value.
     */
    public static final int GaugeUpdate_Time_ms = 100;
}
