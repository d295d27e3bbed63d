/*
 * Feeds the monitor grid from EngVariableController's variable list, one cell per variable in list
 * order. getView labels each cell with name and unit and tags its monitoritem view with a holder
 * pointing at the same EngVarInf object that OE_Command_IO writes values into.
 */
package com.dradeto.obdtool.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dradeto.obdtool.R;
import com.dradeto.obdtool.communication.EngVariableController;

import java.util.List;

/**
 * The monitor grid: one MonitorItem_VG per engine variable, under the variable's name and unit.
 * The row's tag is an EngVarHolder, which is how MonitorItem_VG finds its value.
 */
public class EMinitor_GridViewAdapter extends BaseAdapter
{
    public static class EngVarHolder
    {
        public EngVariableController.EngVarInf Einf;
    }

    private LayoutInflater inflater;
    private List<EngVariableController.EngVarInf> Variables;

    public EMinitor_GridViewAdapter(Context context)
    {
        inflater = LayoutInflater.from(context);
        // Holds the controller's own list, not a copy, so after EngVariableController.Release
        // clears it getCount returns 0.
        Variables = EngVariableController.instance().getVariables();
    }

    public void Release()
    {
        // After this, getCount and getView throw NullPointerException, so it may run only once the
        // grid is no longer drawn.
        inflater = null;
        Variables = null;
    }

    @Override
    public int getCount()
    {
        return Variables.size();
    }

    @Override
    public Object getItem(int position)
    {
        return Variables.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.monitor_griditem, parent, false);

        // A fresh holder on every call, recycled view or not, so a recycled cell is re-pointed at
        // the variable of its new position.
        EngVarHolder holder = new EngVarHolder();
        holder.Einf = Variables.get(position);
        ((TextView) convertView.findViewById(R.id.varname_txv)).setText(holder.Einf.Name + " (" + holder.Einf.Unit + ")");
        convertView.findViewById(R.id.monitoritem).setTag(holder);
        return convertView;
    }
}
