/*
 * Shows a reminder's recipients as list rows, one row per status group such as unreceived,
 * unconfirmed or confirmed members. Each row's map carries a "type" and a "members" JSON array.
 * getView parses that array, builds a title from the member count with detailTitle, and sets the
 * status icon. It then fills a five-column GridLayout with one cell per member, taking each cell
 * from RemindDetailGridLayoutAdapter.getView rather than from a nested list. setListGridData swaps
 * in a new list of groups and redraws the rows.
 */
package com.android.app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.util.MapUtil;
import com.android.util.MyLog;
import com.android.util.ObjectFactory;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;
import java.util.Map;

/**
 * 通知详情
 * 
 */
public class RemindDetailAdapter extends BaseAdapter
{
    private LayoutInflater inflater;

    private Context mcontext;

    /**
     * One map per row, read by its "type" and "members" keys; may be null, in which case getCount
     * reports 0.
     */
    private List<Map<String, String>> mListData;

    public RemindDetailAdapter(Context context, List<Map<String, String>> mlist)
    {
        mcontext = context;
        mListData = mlist;
        inflater = LayoutInflater.from(mcontext);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount()
    {
        return mListData == null ? 0 : mListData.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position)
    {
        return mListData.get(position);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * 列表、格子布局公用
     * @param contactMap
     * @param mCount
     * @return
     */
    public String detailTitle(Map<String, String> contactMap, String mCount)
    {
        // Builds the row title as prefix + count + persons suffix. The prefix is chosen by "type",
        // and mCount is the already-counted member total as text. For example, type
        // "unconfirmedMembers" with mCount "3" gives the not_confirm string, then "3", then the
        // detail_persons string.
        String titleType = MapUtil.getString(contactMap, "type");
        String result = "";
        if ("unreceivedMembers".equals(titleType))
        {// 未收到
            result =
                    mcontext.getResources().getString(R.string.not_receive)
                            + mCount
                            + mcontext.getResources().getString(
                                    R.string.detail_persons);
        } else if ("unconfirmedMembers".equals(titleType))
        {
            result =
                    mcontext.getResources().getString(R.string.not_confirm)
                            + mCount
                            + mcontext.getResources().getString(
                                    R.string.detail_persons);// 未确认
        } else
        {
            // Any type other than the two above, including a missing one, gets the confirm prefix.
            result =
                    mcontext.getResources().getString(R.string.confirm) + mCount
                            + mcontext.getResources().getString(
                                    R.string.detail_persons);
        }
        return result;
    }
    
    

    public void setListGridData(List<Map<String, String>> mList)
    {
        // Replaces the list reference and tells the attached view to rebuild every row.
        mListData = mList;
        notifyDataSetChanged();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        ViewHolder viewHolder;
        final Map<String, String> contactMap = mListData.get(position);
        viewHolder = new ViewHolder();
        // The row is inflated fresh on every call and convertView is ignored, so no grid cells or
        // icon visibility carry over from another position.
        convertView = inflater.inflate(R.layout.a_remind_detail_list_grid, null);
        viewHolder.detailName = (TextView) convertView.findViewById(R.id.detail_name);
        viewHolder.detailGridLayout = (android.widget.GridLayout) convertView.findViewById(R.id.detail_gridlayout);
        viewHolder.unConfirmIcon = (ImageView) convertView.findViewById(R.id.unConfirm_icon);
        viewHolder.confirmIcon = (ImageView) convertView.findViewById(R.id.confirm_icon);
        viewHolder.workTitle = (RelativeLayout) convertView.findViewById(R.id.work_title);
        viewHolder.workFoot = (RelativeLayout) convertView.findViewById(R.id.work_foot);
        convertView.setTag(viewHolder);
        // Five members per grid row, so 12 members fill three rows (5, 5, 2).
        viewHolder.detailGridLayout.setColumnCount(5);

        final String titleType = MapUtil.getString(contactMap, "type");

        // "members" must hold a JSON array of objects. fastjson arrays and objects implement List
        // and Map, which is what makes this cast work.
        List<Map<String, String>> gridLayoutData =
                (List<Map<String, String>>) JSON.parse(MapUtil.getString(contactMap, "members"));
        MyLog.d("WWW==contactMap==" + contactMap);
        // Falls back to an empty list so the size, the title and the grid loop below still work.
        if (null == gridLayoutData)
        {
            gridLayoutData = ObjectFactory.newArrayList();
        }
        String mcount = String.valueOf(gridLayoutData.size());

        viewHolder.detailName.setText(detailTitle(contactMap, mcount));

        // Only the unconfirmed and confirmed types set the icons; other types keep the visibility
        // given in the layout file.
        if ("unconfirmedMembers".equals(titleType))
        {// 未确认
            viewHolder.unConfirmIcon.setVisibility(View.VISIBLE);
            viewHolder.confirmIcon.setVisibility(View.GONE);
        } else if ("confirmedMembers".equals(titleType))
        {// 已确认
            viewHolder.unConfirmIcon.setVisibility(View.GONE);
            viewHolder.confirmIcon.setVisibility(View.VISIBLE);
        }
        // The member adapter is used only as a view factory: each cell view is made with a null
        // convertView and added straight to the grid.
        RemindDetailGridLayoutAdapter adapter = new RemindDetailGridLayoutAdapter(this, mcontext, gridLayoutData);
        final int count = adapter.getCount();
        viewHolder.detailGridLayout.removeAllViews();
        // An empty group shows only its title; the title and foot bars are hidden.
        if (count == 0)
        {
            viewHolder.workTitle.setVisibility(View.GONE);
            viewHolder.workFoot.setVisibility(View.GONE);
        }
        for (int i = 0; i < count; i++)
        {
            viewHolder.detailGridLayout.addView(adapter.getView(i, null, viewHolder.detailGridLayout));
        }
        return convertView;
    }

    /**
     * Views found once per inflated row and stored as the view's tag.
     */
    static class ViewHolder
    {
        public TextView detailName;

        public GridLayout detailGridLayout;

        public ImageView unConfirmIcon;

        public ImageView confirmIcon;

        public RelativeLayout workTitle;

        public RelativeLayout workFoot;
    }

}
