package com.dradeto.obdtool.communication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton holding the engine variables that the monitor shows and the trouble codes read from
 * the car. OE_Command_IO fills it.
 */
public class EngVariableController
{
    private static EngVariableController _instance;

    /**
     * One engine value, read by its service 01 PID; min and max bound the monitor bar.
     */
    public static class EngVarInf
    {
        public final String Name;
        public final String Unit;
        public final String PID;
        public double Value;
        public double min;
        public double max;

        EngVarInf(String name, String unit, String pid, double min, double max)
        {
            Name = name;
            Unit = unit;
            PID = pid;
            this.min = min;
            this.max = max;
        }
    }

    private final List<EngVarInf> Variables = new ArrayList<>();
    // DTC lists by the service that reads them: 03 Instant, 07 Pending, 0A Stored.
    private final Map<String, String[]> DTC_Lists = new HashMap<>();

    private EngVariableController()
    {
        Variables.add(new EngVarInf("Engine Load", "%", "04", 0, 100));
        Variables.add(new EngVarInf("Coolant Temp", "°C", "05", -40, 215));
        Variables.add(new EngVarInf("Engine Speed", "rpm", "0C", 0, 8000));
        Variables.add(new EngVarInf("Vehicle Speed", "km/h", "0D", 0, 255));
        Variables.add(new EngVarInf("Throttle", "%", "11", 0, 100));
    }

    public static void Initial()
    {
        if (_instance == null)
            _instance = new EngVariableController();
    }

    public static EngVariableController instance()
    {
        return _instance;
    }

    public void Release()
    {
        Variables.clear();
        DTC_Lists.clear();
        _instance = null;
    }

    public List<EngVarInf> getVariables()
    {
        return Variables;
    }

    /**
     * The variable read by this service 01 PID, or null.
     */
    public EngVarInf getVariable(String PID)
    {
        for (EngVarInf inf : Variables)
            if (inf.PID.equals(PID))
                return inf;
        return null;
    }

    public synchronized void set_DTC(String service, String[] codes)
    {
        DTC_Lists.put(service, codes);
    }

    private synchronized String[] get_DTC(String service)
    {
        String[] codes = DTC_Lists.get(service);
        return codes == null ? new String[0] : codes;
    }

    public String[] get_DTC_Instant()
    {
        return get_DTC("03");
    }

    public String[] get_DTC_Pending()
    {
        return get_DTC("07");
    }

    public String[] get_DTC_Stored()
    {
        return get_DTC("0A");
    }
}
