/*
 * Supplies an expandable list with diagnostic trouble codes in three sections: instant, pending
 * and stored, all read from EngVariableController. setData flattens them into one group list in
 * which each section adds a title-bar group followed by one group per code. Each code group has a
 * single child holding its description, which is looked up in the string resources by the code's
 * name. Changes are announced on the UI thread. getGroupView tags each row view with its title
 * flag so that a recycled row of the wrong kind is thrown away and re-inflated. After Release the
 * adapter cannot serve the list again.
 */
package com.dradeto.obdtool.customer_ui.expandablelist;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dradeto.obdtool.R;
import com.dradeto.obdtool.common.aRacrMath;
import com.dradeto.obdtool.communication.EngVariableController;

import java.util.ArrayList;
import java.util.List;

public class mExpandableListAdapter extends BaseExpandableListAdapter
{
    /**
     * One group row: IsTitleBar marks a section header, ArrowID is only set on headers, and
     * P_Description holds the children.
     */
    public static class MalfItem
    {
        boolean IsTitleBar;
        String P_Code;
        List<String> P_Description;
        int bgColorID;
        int ArrowID;
    }

    private LayoutInflater inflater;
    private Context context;
    /**
     * Replaced wholesale on every setData call.
     */
    private List<MalfItem> GroupItems = new ArrayList<MalfItem>();

    public mExpandableListAdapter(Context context) {
        this.context=context;
        inflater=LayoutInflater.from(context);
    }

    /**
     * Sets GroupItems to null, so any later count or lookup call fails; the list must stop using
     * this adapter first.
     */
    public void Release()
    {
        inflater=null;
        context=null;

        if (GroupItems!=null)
        {
            GroupItems.clear();
            GroupItems=null;
        }
    }

    /**
     * Builds the list on the calling thread and only posts the notification, so the context must
     * be an Activity.
     */
    public void setData() {
        List<MalfItem> list = new ArrayList<MalfItem>();

        //---------------------------------------------------------------------------------------------------------
        // Instant DTC
        //---------------------------------------------------------------------------------------------------------
        String[] Values = EngVariableController.instance().get_DTC_Instant();
        list=LoadDTCItems(list,"DTC Instant",Values, R.color.Material_Blue_400);

        //---------------------------------------------------------------------------------------------------------
        // Pending DTC
        //---------------------------------------------------------------------------------------------------------
        Values = EngVariableController.instance().get_DTC_Pending();
        list=LoadDTCItems(list,"DTC Pending",Values, R.color.Material_Cyan_A200);

        //---------------------------------------------------------------------------------------------------------
        // Stored DTC
        //---------------------------------------------------------------------------------------------------------
        Values = EngVariableController.instance().get_DTC_Stored();
        list=LoadDTCItems(list,"DTC Stored",Values, R.color.Material_Teal_300);


        //---------------------------------------------------------------------------------------------------------
        // 設定顯示內容
        //---------------------------------------------------------------------------------------------------------
        GroupItems.clear();
        GroupItems=list;
        //============================================================================================
        // 在UI執行緒更新畫面
        //============================================================================================
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The loop starts at j = −1 so the first pass creates the section title. For example, two
     * codes give three groups: the title and one group per code.
     */
    private List<MalfItem> LoadDTCItems(List<MalfItem> pItemlist,String titlestring,String[] Values,int bgcolorid)
    {
        Resources resources = context.getResources();

        for (int j=-1; j<Values.length; j++) {
            final MalfItem item = new MalfItem();
            item.bgColorID= bgcolorid;
            if (j==-1) {
                item.P_Code = titlestring;
                item.IsTitleBar = true;
                item.ArrowID= R.mipmap.arrow_blue;
            }
            else {
                item.P_Code = Values[j];

                item.P_Description = new ArrayList<String>();

                // Runs exactly once, so each code gets one description child.
                for (int k = 0; k < 1; k++) {
                    int ResID = aRacrMath.getResId(item.P_Code, R.string.class);
                    String DTC_Des;

                    // A result of −1 means no string matched the code name, and "--" is shown
                    // instead.
                    if (ResID != -1)
                        DTC_Des = resources.getString(ResID);
                    else
                        DTC_Des = "--";
                    item.P_Description.add(DTC_Des);
                }
            }
            pItemlist.add(item);
        }

        //======================================================================================
        // 假如沒有任何DTC，就要顯示一個N/A訊息
        //======================================================================================
        if (Values.length==0)
        {
            final MalfItem item = new MalfItem();
            item.P_Code="N/A";
            item.P_Description = new ArrayList<String>();
            pItemlist.add(item);
        }

        return pItemlist;
    }

    @Override
    public int getGroupCount() {
        return GroupItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<String> lst = GroupItems.get(groupPosition).P_Description;
        return lst==null?0:lst.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return GroupItems.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<String> lst = GroupItems.get(groupPosition).P_Description;
        // The 0 fallback is never reached by getChildView, since null lists report zero children.
        return lst ==null?0: lst.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // IDs are plain positions, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        MalfItem item=(MalfItem)getGroup(groupPosition);
        if (convertView!=null)
        {
            // The tag is the Boolean stored at inflation. A header and a code row need different
            // layouts, so a mismatched view is detached from any parent and dropped.
            if (item.IsTitleBar!=(Boolean)convertView.getTag())
            {
                if (convertView.getParent()!=null)
                    ((ViewGroup)convertView.getParent()).removeView(convertView);

                convertView=null;
            }
        }

        if (convertView==null)
        {
            if (item.IsTitleBar)
            {
                convertView=inflater.inflate(R.layout.malf_title,parent,false);
                // The arrow is set only when the view is inflated; every header gets the same
                // arrow in setData, so a reused header view does not need it reset.
                convertView.findViewById(R.id.arrowmark).setBackgroundResource(item.ArrowID);
            }

            else
                convertView=inflater.inflate(R.layout.malf_item,parent,false);

            convertView.setTag(item.IsTitleBar);
        }
        ((TextView)convertView.findViewById(R.id.texttitle)).setText(item.P_Code);
        return convertView;
    }


    static public class GroupHolder
    {
        TextView pcodetxv;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String msg = (String)getChild(groupPosition, childPosition);

        TextView txv=null;
        // The root of malf_desc_txv must itself be a TextView, because of the cast that follows.
        if (convertView==null)
            convertView=inflater.inflate(R.layout.malf_desc_txv,parent,false);

        txv=(TextView)convertView;
        txv.setText(msg);

        return convertView;
    }

    static public class P_DesHolder
    {
        TextView destxv;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


}
