/*
 * Tests OE_Command_IO's request cycle and answer parsing inside a started MainActivity. connect()
 * opens an SPP link through Robolectric's socket shadow, with the app's writes piped into written
 * and the test's replies fed in through answers. rx() calls Rx_Received directly, skipping the
 * link, to check parsing alone. request() waits for output and drains it, so each call returns
 * what the app sent since the previous call.
 */
package com.dradeto.obdtool.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static standin.StartApp.barRatio;
import static standin.StartApp.runMainLooper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dradeto.obdtool.MainActivity;
import com.dradeto.obdtool.R;
import com.dradeto.obdtool.communication.EngVariableController.EngVarInf;
import com.dradeto.obdtool.syscontrol.MonitorUpdate_Clock;
import com.dralelix.BTPort_Controller;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OE_Command_IOTest
{
    private static final String MAC = "00:1D:A5:68:98:8B";
    private ActivityController<MainActivity> activity;
    /**
     * Linked in connect() to the PipedOutputStream given to the socket shadow, so reading it
     * returns the bytes the app wrote.
     */
    private final PipedInputStream written = new PipedInputStream();
    private PipedOutputStream answers;

    @Before
    public void setUp()
    {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown()
    {
        activity.pause().stop().destroy();
    }

    /** Connects over SPP to an ELM327 played by the test: it reads what the app writes. */
    private void connect() throws Exception
    {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).setOutputStream(new PipedOutputStream(written));
        answers = shadowOf(socket).getInputStreamFeeder();
        OE_Command_IO.instance().Connect("OBDII\n" + MAC);
        // The first write after port action 196 is ATE0, sent from Port_Action_Return before any
        // answer arrives.
        assertEquals("ATE0\r", request());
    }

    /** What the app has written by now, waiting a while for a whole request. */
    private String request() throws Exception
    {
        // Waits up to 50 rounds for the first byte, then two more so a request written in pieces
        // is whole.
        runMainLooper(() -> {
            try {
                return written.available() > 0;
            } catch (Exception e) {
                return false;
            }
        }, 50);
        runMainLooper(() -> false, 2);
        byte[] b = new byte[written.available()];
        written.read(b, 0, b.length);
        return new String(b);
    }

    private void answer(String text) throws Exception
    {
        answers.write(text.getBytes());
        answers.flush();
    }

    private static void rx(String text)
    {
        OE_Command_IO.instance().Rx_Received(text.getBytes(), text.length());
    }

    private static EngVarInf variable(String pid)
    {
        return EngVariableController.instance().getVariable(pid);
    }

    @Test
    public void engineSpeedAnswerReachesItsMonitorRow() throws Exception
    {
        connect();
        answer("OK\r\r");
        // OK without a '>' is still an unfinished answer, so nothing is sent yet.
        assertEquals("", request());
        answer(">");
        // The prompt completes the ATE0 answer; RequestIndex goes from -1 to 0, the first
        // variable, PID 04.
        assertEquals("0104\r", request());
        // A = 0x1F = 31 and B = 0x40 = 64, so (31*256+64)/4 = 8000/4 = 2000 rpm; the next request
        // is index 1, PID 05.
        answer("41 0C 1F 40\r\r>");
        assertEquals("0105\r", request());

        runMainLooper(() -> false, 15);
        View row = ((ViewGroup) activity.get().findViewById(R.id.monitor_gridview)).getChildAt(2);
        assertEquals("Engine Speed (rpm)", ((TextView) row.findViewById(R.id.varname_txv)).getText().toString());
        assertEquals("2000", ((TextView) row.findViewById(R.id.value_txv)).getText().toString());
        // 0.25 is 2000 placed within the variable's 0 to 8000 bounds.
        assertEquals(0.25f, barRatio(row.findViewById(R.id.maskimage)), 1e-6);
    }

    @Test
    public void dtcButtonListsTheThreeCategories() throws Exception
    {
        // Three answers, each ended by '>': 01 33 gives P0133; 0x4123 has top bits 01, so C and
        // 0x0123 give C0123; 00 00 pairs are skipped. The all-zero 47 stores an empty pending
        // list, and 03 00 gives P0300. Running is false without a link, so nothing is sent.
        rx("43 01 33 41 23 00 00\r\r>47 00 00 00 00 00 00\r\r>4A 03 00 00 00 00 00\r\r>");
        activity.get().findViewById(R.id.dtc_button).performClick();
        runMainLooper(() -> false, 1);

        ExpandableListView list = activity.get().findViewById(R.id.dtc_listview);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            TextView title = adapter.getGroupView(g, false, null, list).findViewById(R.id.texttitle);
            rows.add(title.getText() + (adapter.getChildrenCount(g) > 0 ? " " + adapter.getChild(g, 0) : ""));
        }
        // A code with no description shows as --, and an empty category as N/A.
        assertEquals(List.of("DTC Instant", "P0133 O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)", "C0123 --",
                "DTC Pending", "N/A", "DTC Stored", "P0300 Random/Multiple Cylinder Misfire Detected"), rows);
    }

    @Test
    public void eachPidHasItsSaeFormula()
    {
        // 255*100/255 = 100; 0x7B = 123, and 123-40 = 83; (26*256+248)/4 = 6904/4 = 1726; 0x3C =
        // 60; 128*100/255 ≈ 50.196. One answer may hold several 41 lines, and each one is applied.
        rx("41 04 FF\r41 05 7B\r41 0C 1A F8\r41 0D 3C\r41 11 80\r\r>");
        assertEquals(100, variable("04").Value, 1e-9);
        assertEquals(83, variable("05").Value, 1e-9);
        assertEquals(1726, variable("0C").Value, 1e-9);
        assertEquals(60, variable("0D").Value, 1e-9);
        assertEquals(50.196, variable("11").Value, 1e-3);
    }

    @Test
    public void answerSplitOverSeveralPiecesIsReadAtThePrompt()
    {
        rx("41 0C 1F");
        rx(" 40\r");
        // The first two pieces have no '>', so they only collect in RxBuffer; 0C still holds its
        // initial 0.
        assertEquals(0, variable("0C").Value, 1e-9);
        rx("\r>");
        assertEquals(2000, variable("0C").Value, 1e-9);
    }

    @Test
    public void noDataAndUnknownLinesChangeNothing()
    {
        // Seeds 0D = 60 and Instant = [P0133] first, so any later change would show.
        rx("41 0D 3C\r\r>43 01 33 00 00 00 00\r\r>");
        // NO DATA, ?, OK and SEARCHING... match no header; ZZ throws NumberFormatException, which
        // is only logged; 7F is unknown. No line names a DTC service, so set_DTC is not called and
        // Instant keeps P0133.
        rx("NO DATA\r\r>?\r\r>OK\r\r>SEARCHING...\r41 0D ZZ\r7F 01 12\r\r>");
        assertEquals(60, variable("0D").Value, 1e-9);
        assertArrayEquals(new String[]{"P0133"}, EngVariableController.instance().get_DTC_Instant());
    }

    @Test
    public void dtcLinesGiveAllFourLettersAndAnEmptyAnswerEmptiesTheList()
    {
        // 0x8111 has top bits 10, so B and 0x0111 give B0111; 0xC100 has bits 11, so U and 0x0100
        // give U0100. The codes of both 47 lines in one answer end up in a single list.
        rx("47 01 33 41 23 81 11\r47 C1 00 00 00 00 00\r\r>");
        assertArrayEquals(new String[]{"P0133", "C0123", "B0111", "U0100"}, EngVariableController.instance().get_DTC_Pending());
        // An all-zero answer still names service 07, so the stored list is replaced by an empty
        // one rather than kept.
        rx("47 00 00 00 00 00 00\r\r>");
        assertEquals(0, EngVariableController.instance().get_DTC_Pending().length);
    }

    @Test
    public void cycleStopsOn192() throws Exception
    {
        connect();
        // Port action 192 clears Running, so the prompt that ends the ATE0 answer brings no next
        // request.
        BTPort_Controller.instance().SetPortAction(192);
        answer("OK\r\r>");
        assertEquals("", request());
    }
}
