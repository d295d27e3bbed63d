package com.dradeto.obdtool.customer_ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Releases custom views: an iUI_Release view releases itself, and a plain group is searched in
 * turn.
 */
public class CustomerUI_Release
{
    public interface iUI_Release
    {
        void CUI_Release();
    }

    /**
     * Releases the children only, never the group passed in, which is usually the caller itself.
     */
    public static void Release(ViewGroup group)
    {
        for (int i = 0; i < group.getChildCount(); i++)
            Release(group.getChildAt(i));
    }

    public static void Release(View view)
    {
        if (view instanceof iUI_Release)
            ((iUI_Release) view).CUI_Release();
        else if (view instanceof ViewGroup)
            Release((ViewGroup) view);
    }
}
