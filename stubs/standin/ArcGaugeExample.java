package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.dradeto.ui_material.ArcGauge_Img;
import com.dradeto.ui_material.R;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The ui_material library's example: an ArcGauge_Img with its three styled attributes, its range
 * and value from -Dmax, -Dmin and -Dvalue (default 20, 0, 5), drawn to target/arcgauge.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArcGaugeExample
{
    @Test
    public void draw() throws Exception
    {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.StrokeWidthRate, "0.1")
                .addAttribute(R.attr.BackgroundColor, "@color/Material_Blue_400")
                .addAttribute(R.attr.ArcLineColor, "@color/Material_Deep_Orange_500")
                .build();
        ArcGauge_Img gauge = new ArcGauge_Img(RuntimeEnvironment.getApplication(), attrs);
        gauge.setMaxMin(Integer.getInteger("max", 20), Integer.getInteger("min", 0));
        gauge.setCurValue(Integer.getInteger("value", 5));
        gauge.layout(0, 0, 200, 200);

        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        gauge.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/arcgauge.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/arcgauge.png");
    }
}
