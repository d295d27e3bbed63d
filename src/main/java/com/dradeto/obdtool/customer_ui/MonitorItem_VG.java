/*
 * Shows one monitored engine variable as a number plus a masked progress bar. The constructor
 * inflates monitoritem_vg, configures the bar's mask, colour, start offset and span, and registers
 * with the MonitorUpdate_Clock singleton. The clock feeds elapsed time into Check_UpdateRequest,
 * and GaugeValue_Update posts Draw_Runnable to the UI thread. Draw_Runnable reads the current
 * variable from the view's tag and refreshes the text and the bar. CUI_Release unregisters from
 * the clock before releasing the views.
 */
package com.dradeto.obdtool.customer_ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradeto.obdtool.R;
import com.dradeto.obdtool.adapter.EMinitor_GridViewAdapter;
import com.dradeto.obdtool.common.aRacrMath;
import com.dradeto.obdtool.communication.EngVariableController;
import com.dradeto.obdtool.syscontrol.MonitorUpdate_Clock;
import com.dradeto.obdtool.syscontrol.SystemBaseInf;
import com.dradeto.obdtool.syscontrol.iMonitorUpdateListener;

public class MonitorItem_VG extends LinearLayout implements View.OnLayoutChangeListener,
        iMonitorUpdateListener,CustomerUI_Release.iUI_Release
{
    private EngVariableController.EngVarInf CurVarInf;
    /**
     * Milliseconds accumulated since the last accepted update.
     */
    private int TimerCount;

    private Context context;
    private View rootview;
    private TextView Valuetxv;
    private BitmapPaint_MaskImage Maskimage;


    public void CUI_Release()
    {
        // Unregistering first stops further update callbacks before the views are released.
        MonitorUpdate_Clock clock = MonitorUpdate_Clock.instance();
        if (clock!=null)
            clock.Remove_MonitorUpdateListener(this);

        if (rootview instanceof ViewGroup)
            CustomerUI_Release.Release((ViewGroup) rootview);
        else
            CustomerUI_Release.Release(rootview);

        CurVarInf=null;
        if (Maskimage!=null)
        {
            Maskimage.CUI_Release();
            Maskimage=null;
        }
        rootview=null;
        context=null;
    }
    public MonitorItem_VG(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;

        //==============================================================
        // 設定根View並取得UI元件
        //==============================================================
        rootview= LayoutInflater.from(context).inflate(R.layout.monitoritem_vg,this,true);
        Valuetxv=rootview.findViewById(R.id.value_txv);
        Maskimage=rootview.findViewById(R.id.maskimage);
        Maskimage.setMaskPicture(R.mipmap.monitorbar_mask);
        Maskimage.setBar_Color(ContextCompat.getColor(context,R.color.Material_Deep_Orange_500));
        // The bar's start offset is 6.6% of the width, and its end is the ratio times 93% of the
        // width.
        Maskimage.setBarSizeInWidth(0.93f);
        Maskimage.setBarStartOffset(0.066f);


        //==============================================================
        // 將自己加入Gauge更新監聽列表
        //==============================================================
        MonitorUpdate_Clock clock = MonitorUpdate_Clock.instance();
        if (clock!=null)
            clock.Add_MonitorUpdateListener(this);

        addOnLayoutChangeListener(this);
    }


    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        removeOnLayoutChangeListener(this);
    }

    /**
     * Touches views, so it must run on the UI thread, as GaugeValue_Update arranges.
     */
    private Runnable Draw_Runnable = new Runnable() {
        public void run() {

            Object TagObject = getTag();
            // Without a tag, the previously read CurVarInf is kept; if there is none yet, nothing
            // is drawn.
            if (TagObject!=null) {
                EMinitor_GridViewAdapter.EngVarHolder holder = (EMinitor_GridViewAdapter.EngVarHolder) TagObject;
                CurVarInf = holder.Einf;
                // The value is shown with at most one decimal place.
                Valuetxv.setText(aRacrMath.NumberToString(CurVarInf.Value,"##0.#"));
            }

            if (Maskimage!=null && CurVarInf!=null)
            {
                // The ratio is (Value − min)/(max − min). For example, min 0, max 8000 and value
                // 2000 give 0.25.
                double maxNum = CurVarInf.max - CurVarInf.min;
                double PreNum = CurVarInf.Value - CurVarInf.min;
                Maskimage.setCurBarRatio((float)(PreNum/maxNum));
                // Needed because setCurBarRatio only stores the ratio.
                Maskimage.invalidate();
            }
        }
    };

    @Override
    public String[] get_VarName() {
        return new String[0];
    }

    @Override
    public boolean Check_UpdateRequest(int elapsed_Time) {
        TimerCount+=elapsed_Time;
        if (TimerCount>=SystemBaseInf.GaugeUpdate_Time_ms)
        {
            TimerCount=0;
            return true;
        }
        return false;
    }

    @Override
    public void GaugeValue_Update() {
        ((Activity)context).runOnUiThread(Draw_Runnable);
    }
}
