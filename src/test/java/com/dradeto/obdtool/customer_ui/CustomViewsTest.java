package com.dradeto.obdtool.customer_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradeto.obdtool.R;
import com.dradeto.ui_material.ArcGauge_Img;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest
{
    private static ShadowCanvas.ArcPaintHistoryEvent valueArc(ArcGauge_Img gauge)
    {
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        gauge.draw(canvas);
        assertEquals(360, shadowOf(canvas).getDrawnArc(0).sweepAngle, 0);
        return shadowOf(canvas).getDrawnArc(1);
    }

    @Test
    public void arcGaugeTakesItsAttributesClampsAndSweepsFromTheTop()
    {
        ArcGauge_Img gauge = new ArcGauge_Img(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(com.dradeto.ui_material.R.attr.StrokeWidthRate, "0.1")
                .addAttribute(com.dradeto.ui_material.R.attr.BackgroundColor, "@color/Material_Blue_400")
                .addAttribute(com.dradeto.ui_material.R.attr.ArcLineColor, "@color/Material_Deep_Orange_500")
                .build());
        gauge.layout(0, 0, 200, 200);
        gauge.setMaxMin(20, 0);
        gauge.setCurValue(5);
        ShadowCanvas.ArcPaintHistoryEvent arc = valueArc(gauge);
        assertEquals(270, arc.startAngle, 0);
        assertEquals(90, arc.sweepAngle, 1e-4);
        assertEquals(new RectF(20, 20, 180, 180), arc.oval);
        assertEquals(20, arc.paint.getStrokeWidth(), 1e-4);
        assertEquals(0xFFFF5722, arc.paint.getColor());

        gauge.setCurValue(25);
        assertEquals(360, valueArc(gauge).sweepAngle, 1e-4);
        gauge.setCurValue(-3);
        assertEquals(0, valueArc(gauge).sweepAngle, 1e-4);
        gauge.setPaintColor(0xFF000000, 0xFF00FF00);
        assertEquals(0xFF00FF00, valueArc(gauge).paint.getColor());
    }

    @Test
    public void compenentInflatesItsValueViewAndReleases()
    {
        Compenent_VG component = new Compenent_VG(RuntimeEnvironment.getApplication(), null);
        TextView value = component.findViewById(R.id.value_txv);
        assertNotNull(value);
        component.setLayoutParams(new ViewGroup.LayoutParams(200, 50));
        component.layout(0, 0, 200, 50);
        component.CUI_Release();
    }
}
