/*
 * A process-wide ticker that, once run on a thread, calls GaugeValue_Update every DelayTime
 * milliseconds on each registered listener whose Check_UpdateRequest accepts the tick. Initial
 * must be called first, because Add_MonitorUpdateListener ignores listeners while no instance
 * exists. Registration, removal, release and each update pass synchronize on the instance, so the
 * list is not changed during a pass. Close stops the loop and drops the list and the singleton,
 * and after that Initial builds a fresh clock.
 */
package com.dradeto.obdtool.syscontrol;

import java.util.ArrayList;

public class MonitorUpdate_Clock implements Runnable
{
    private static String TAG = "MonitorUpdate_Clock";
    private static MonitorUpdate_Clock _instance;
    private static ArrayList<iMonitorUpdateListener> MUPList;
    private volatile boolean Update_Close = false;

    int DelayTime=10;// 10 millisecond System run cycle

    public MonitorUpdate_Clock()
    {
        MUPList = new ArrayList<>();

    }

    public static void Initial()
    {

        if (_instance == null) {
            _instance = new MonitorUpdate_Clock();

        }
    }

    public static MonitorUpdate_Clock instance() {
        return _instance;
    }


    public void Add_MonitorUpdateListener(iMonitorUpdateListener _iupdatelistener)
    {
        if ((_iupdatelistener == null)||(_instance==null))
            return;

        synchronized (this) {
            // Duplicates are ignored, so a listener is updated at most once per tick.
            if (!MUPList.contains(_iupdatelistener))
                MUPList.add(_iupdatelistener);

        }

    }


    public void Remove_MonitorUpdateListener(iMonitorUpdateListener _iupdatelistener)
    {
        synchronized (this) {
            if (MUPList.contains(_iupdatelistener))
                MUPList.remove(_iupdatelistener);

        }

    }


    private synchronized void Release()
    {
        Update_Close=true;
        MUPList.clear();
        MUPList=null;
        _instance=null;

    }


    public void Close()
    {

        Release();
    }


    @Override
    public void run()
    {


        // Update_Close is volatile so that a Close called from another thread is seen by this
        // loop.
        while(!Update_Close)
        {
            try {

                if ((MUPList == null) || (MUPList.size() == 0)) {
                    // With no listeners the loop idles in 200 ms steps (10 × 20) instead of the 10
                    // ms cycle.
                    Thread.sleep(DelayTime * 20);// 200ms check once add update listener
                    continue;
                }

                Thread.sleep(DelayTime);
                UpdateListener();

            }catch (Exception ex)
            {
                // Every exception, including an interrupted sleep, is printed and the loop goes
                // on, so only Close ends it.
                ex.printStackTrace();
            }
        }


    }


    private synchronized void UpdateListener()
    {
        if ((MUPList != null) && (MUPList.size() > 0)) {

            for (iMonitorUpdateListener _iupdatelistener : MUPList) {

                // Each listener gets the fixed 10 ms cycle, not measured elapsed time, and decides
                // for itself whether enough ticks have passed.
                if (_iupdatelistener.Check_UpdateRequest(DelayTime))
                    _iupdatelistener.GaugeValue_Update();

            }
        }

    }
}
