/*
 * Inflates the componenttest_vg layout into this LinearLayout and keeps its value text view. A
 * layout-change listener unregisters itself on its first callback. CUI_Release hands the inflated
 * views to CustomerUI_Release and then drops the stored references.
 */
package com.dradeto.obdtool.customer_ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradeto.obdtool.R;
import com.dradeto.obdtool.communication.EngVariableController;

public class Compenent_VG extends LinearLayout implements View.OnLayoutChangeListener,CustomerUI_Release.iUI_Release
{
    private EngVariableController.EngVarInf CurVarInf;

    private Context context;
    private View rootview;
    private TextView Valuetxv;
    private BitmapPaint_MaskImage Maskimage;


    public void CUI_Release()
    {
        // inflate with attachToRoot true returns this layout, so the ViewGroup branch is the one
        // taken.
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
    public Compenent_VG(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;

        //==============================================================
        // 設定根View並取得UI元件
        //==============================================================
        rootview= LayoutInflater.from(context).inflate(R.layout.componenttest_vg,this,true);
        Valuetxv=rootview.findViewById(R.id.value_txv);

        addOnLayoutChangeListener(this);
    }


    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Removing the listener inside its own callback makes it fire once, on the first layout
        // only.
        removeOnLayoutChangeListener(this);
    }

}
