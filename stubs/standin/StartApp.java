package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradeto.obdtool.MainActivity;
import com.dradeto.obdtool.R;
import com.dradeto.obdtool.customer_ui.BitmapPaint_MaskImage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the host's part. It runs MainActivity under Robolectric and plays the user with
 * the OBD adapter stand-in: taps Settings, lets the adapter be found, taps it and Confirm, lets
 * values arrive, taps DTC, then prints each monitor row and DTC row and writes target/screen.png.
 * Options: -Dvehicle=FILE (default stubs/vehicle.properties), -Dlink=spp or ble.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Properties vehicle = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("vehicle", "stubs/vehicle.properties"))) {
            vehicle.load(in);
        }
        String link = System.getProperty("link", "spp");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ObdAdapterStandIn adapter = new ObdAdapterStandIn(vehicle, link);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.settings_button).performClick();
        runMainLooper(() -> false, 1);
        adapter.discover(activity);
        runMainLooper(() -> false, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView devices = dialog.findViewById(R.id.device_listview);
        shadowOf(devices).performItemClick(0);
        System.out.println("Chosen adapter over " + link + ": " + ((TextView) dialog.findViewById(R.id.taragedevice_txv)).getText().toString().replace('\n', ' '));
        dialog.findViewById(R.id.set_button_confirm).performClick();
        runMainLooper(() -> false, 100);
        activity.findViewById(R.id.dtc_button).performClick();
        runMainLooper(() -> false, 1);

        System.out.println("Monitor:");
        ViewGroup grid = activity.findViewById(R.id.monitor_gridview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            System.out.printf("  %-22s %8s   bar %.3f%n", ((TextView) row.findViewById(R.id.varname_txv)).getText(),
                    ((TextView) row.findViewById(R.id.value_txv)).getText(), barRatio(row.findViewById(R.id.maskimage)));
        }
        System.out.println("DTC:");
        ExpandableListView list = activity.findViewById(R.id.dtc_listview);
        ExpandableListAdapter dtc = list.getExpandableListAdapter();
        for (int g = 0; g < dtc.getGroupCount(); g++) {
            TextView title = dtc.getGroupView(g, false, null, list).findViewById(R.id.texttitle);
            System.out.println("  " + title.getText() + (dtc.getChildrenCount(g) > 0 ? "  " + dtc.getChild(g, 0) : ""));
        }

        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
        controller.pause().stop().destroy();
    }

    /**
     * Lets the link's threads and the monitor clock run, handling what they post on the main
     * looper, 20 ms a step, until done or the steps run out.
     */
    public static void runMainLooper(BooleanSupplier done, int steps) throws InterruptedException
    {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The ratio that the row's bar is drawn at. */
    public static float barRatio(View maskimage) throws ReflectiveOperationException
    {
        java.lang.reflect.Field f = BitmapPaint_MaskImage.class.getDeclaredField("CurBarRatio");
        f.setAccessible(true);
        return f.getFloat(maskimage);
    }
}
