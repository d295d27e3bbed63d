package com.dradeto.obdtool.syscontrol;

/**
 * A view that MonitorUpdate_Clock ticks: Check_UpdateRequest on each tick, GaugeValue_Update when
 * it answers true.
 */
public interface iMonitorUpdateListener
{
    String[] get_VarName();

    boolean Check_UpdateRequest(int elapsed_Time);

    void GaugeValue_Update();
}
