package com.dradeto.obdtool.communication;

import android.content.Context;
import android.util.Log;

import com.dralelix.BTPort_Controller;
import com.dralelix.iDeviceScan;
import com.dralelix.iPort_Action_Listener;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that talks ELM327 over BTPort_Controller. Once the port is open it sends the set-up,
 * then cycles its requests one at a time: "01" with each variable's PID, then the DTC services 03,
 * 07 and 0A. Each request is sent after the '>' prompt ends the answer before it.
 */
public class OE_Command_IO implements iPort_Action_Listener
{
    private static final String TAG = "OE_Command_IO";
    private static OE_Command_IO _instance;
    private static final String[] DTC_Services = {"03", "07", "0A"};

    private final StringBuilder RxBuffer = new StringBuilder();
    private int RequestIndex;
    private boolean Running = false;

    private OE_Command_IO()
    {
    }

    public static void Initial(Context context)
    {
        if (_instance == null) {
            _instance = new OE_Command_IO();
            BTPort_Controller btc = BTPort_Controller.initial(context);
            if (btc != null)
                btc.setPortAction_Listener(_instance);
        }
    }

    public static OE_Command_IO instance()
    {
        return _instance;
    }

    public void Release()
    {
        Running = false;
        BTPort_Controller btc = BTPort_Controller.instance();
        if (btc != null)
            btc.Release();
        _instance = null;
    }

    public String getCurDeviceInf()
    {
        BTPort_Controller btc = BTPort_Controller.instance();
        return btc == null ? "" : btc.getCurTargetDevInf();
    }

    public void RunBluetoothDeviceScan(iDeviceScan scanlistener)
    {
        BTPort_Controller btc = BTPort_Controller.instance();
        if (btc != null)
            btc.RunDeviceScan(scanlistener);
    }

    /**
     * DevInfo is "name\naddress", as SysSetting_Dialog lists it.
     */
    public void Connect(String DevInfo)
    {
        BTPort_Controller btc = BTPort_Controller.instance();
        if (btc != null) {
            btc.setCurTargetDevInf(DevInfo);
            btc.DoConnectProcess(0);
        }
    }

    @Override
    public void Port_Action_Return(int PortAction)
    {
        switch (PortAction) {
            case 196: // port opened: echo off, then the request cycle
                synchronized (this) {
                    RxBuffer.setLength(0);
                    RequestIndex = -1;
                    Running = true;
                }
                Send("ATE0");
                break;
            case 192: // connecting failed or link lost
            case 193: // connecting timeout
                Running = false;
                break;
        }
    }

    /**
     * An answer may arrive in several pieces; it is read once the '>' prompt ends it.
     */
    @Override
    public void Rx_Received(byte[] data, int length)
    {
        for (int i = 0; i < length; i++) {
            String answer;
            synchronized (this) {
                if (data[i] != '>') {
                    RxBuffer.append((char) data[i]);
                    continue;
                }
                answer = RxBuffer.toString();
                RxBuffer.setLength(0);
            }
            Read_Answer(answer);
            if (Running)
                Send(NextRequest());
        }
    }

    private synchronized String NextRequest()
    {
        List<EngVariableController.EngVarInf> vars = EngVariableController.instance().getVariables();
        RequestIndex = (RequestIndex + 1) % (vars.size() + DTC_Services.length);
        if (RequestIndex < vars.size())
            return "01" + vars.get(RequestIndex).PID;
        return DTC_Services[RequestIndex - vars.size()];
    }

    private void Send(String request)
    {
        BTPort_Controller btc = BTPort_Controller.instance();
        if (btc != null)
            btc.WriteCMDOut((request + "\r").getBytes());
    }

    /**
     * "41 PP A B" sets that variable's Value; "43", "47" and "4A" lines give that list's codes,
     * two bytes a code, 00 00 skipped. NO DATA, ?, OK and unknown lines change nothing.
     */
    private void Read_Answer(String answer)
    {
        EngVariableController evc = EngVariableController.instance();
        String DTC_Service = null;
        List<String> codes = new ArrayList<>();

        for (String line : answer.split("[\r\n]+")) {
            String[] b = line.trim().split(" +");
            try {
                if (b[0].equals("41") && b.length >= 3) {
                    EngVariableController.EngVarInf inf = evc.getVariable(b[1]);
                    if (inf != null)
                        inf.Value = SAE_Formula(b[1], Integer.parseInt(b[2], 16),
                                b.length > 3 ? Integer.parseInt(b[3], 16) : 0);
                } else if (b[0].equals("43") || b[0].equals("47") || b[0].equals("4A")) {
                    DTC_Service = "0" + b[0].charAt(1);
                    for (int i = 1; i + 1 < b.length; i += 2) {
                        int code = Integer.parseInt(b[i] + b[i + 1], 16);
                        if (code != 0)
                            codes.add("PCBU".charAt(code >> 14) + String.format("%04X", code & 0x3FFF));
                    }
                }
            } catch (NumberFormatException e) {
                Log.i(TAG, "unread line: " + line);
            }
        }

        if (DTC_Service != null)
            evc.set_DTC(DTC_Service, codes.toArray(new String[0]));
    }

    /**
     * The SAE J1979 formula of each PID that EngVariableController reads.
     */
    private static double SAE_Formula(String PID, int A, int B)
    {
        switch (PID) {
            case "04": // engine load, %
            case "11": // throttle position, %
                return A * 100.0 / 255;
            case "05": // coolant temperature, °C
                return A - 40;
            case "0C": // engine speed, rpm
                return (A * 256 + B) / 4.0;
            default: // "0D" vehicle speed, km/h
                return A;
        }
    }
}
