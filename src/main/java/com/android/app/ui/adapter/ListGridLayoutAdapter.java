/*
 * Top-level list of work groups. An entry with an empty map renders the header layout. A non-empty
 * map renders its "groupName" and a four-column GridLayout filled with tiles from a new
 * GridLayoutAdapter over its "businesses" list. That child adapter gets this adapter, so a tile's
 * add or delete action calls notifyDataSetChanged here and the groups are redrawn. No row view is
 * ever reused: each getView call inflates a fresh layout.
 */
package com.android.app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.util.MapUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;
import java.util.Map;

public class ListGridLayoutAdapter extends BaseAdapter {

    private Context mcontext;
    private List<Map<String, Object>> mListData;
    private LayoutInflater inflater;

    public ListGridLayoutAdapter(Context context, List<Map<String, Object>> mListData) {
        this.mcontext = context;
        this.mListData = mListData;
        this.inflater = LayoutInflater.from(mcontext);
    }

    @Override
    public int getCount() {
        return mListData == null ? 0 : mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Unlike the other adapters' setters, this one notifies right away, so the list redraws as
     * soon as the data is swapped.
     */
    public void setListGridData(List<Map<String, Object>> mListData) {
        this.mListData = mListData;
        notifyDataSetChanged();
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // An empty map marks the header row rather than a group.
        Map<String, Object> groupMap = this.mListData.get(position);
        if (!groupMap.isEmpty()) {
            // convertView is ignored and a new row is inflated each time, so old tiles from a
            // recycled row can never carry over.
            ViewHolder viewHolder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.a_work_list_grid, null);
            viewHolder.groupName = (TextView) convertView.findViewById(R.id.group_name);
            viewHolder.workGridLayout = (GridLayout) convertView.findViewById(R.id.work_gridlayout);
            viewHolder.workTitle = (RelativeLayout) convertView.findViewById(R.id.work_title);
            viewHolder.workFoot = (RelativeLayout) convertView.findViewById(R.id.work_foot);

            convertView.setTag(viewHolder);

            viewHolder.workGridLayout.setColumnCount(4);
            // 获取货架名称
            viewHolder.groupName.setText(MapUtil.getString(groupMap, "groupName"));
            List<Map<String, String>> gridLayoutData = MapUtil.getList(groupMap, "businesses");
            // A new child adapter is made on every bind and handed this adapter, so that tile
            // edits trigger a redraw of this list.
            GridLayoutAdapter gridLayoutAdapter = new GridLayoutAdapter(ListGridLayoutAdapter.this, mcontext, gridLayoutData);

            // 根据货架/工具箱数据，生成相应个数
            int count = gridLayoutAdapter.getCount();
            // 清除之前所有内容
            viewHolder.workGridLayout.removeAllViews();
            // 如果工具箱没有数据，则隐藏区域
            if (count == 0) {
                // Only hidden here; a group with items relies on the freshly inflated layout's
                // default visibility.
                viewHolder.workTitle.setVisibility(View.GONE);
                viewHolder.workFoot.setVisibility(View.GONE);
            }

            // Tiles are built with a null convertView and added in order. With 4 columns, 6 items
            // fill one row of 4 and a second row of 2.
            for (int i = 0; i < count; i++) {
                viewHolder.workGridLayout.addView(gridLayoutAdapter.getView(i, null, viewHolder.workGridLayout));
            }
        } else {
            TitleViewHolder titleHolder = new TitleViewHolder();
            convertView = this.inflater.inflate(R.layout.a_work_list_grid_first, null);
            titleHolder.workTitle = (RelativeLayout) convertView.findViewById(R.id.work_title);
        }
        return convertView;
    }

    static class TitleViewHolder {
        public RelativeLayout workTitle;
    }

    static class ViewHolder {
        public TextView groupName;
        public GridLayout workGridLayout;
        public RelativeLayout workTitle;
        public RelativeLayout workFoot;
    }

}
