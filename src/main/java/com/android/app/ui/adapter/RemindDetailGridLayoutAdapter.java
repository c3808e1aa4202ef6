/*
 * Builds one avatar-and-name cell per member for one category of reminder recipients. The cells
 * come straight from getView and are placed by the caller, not by an AdapterView. No holder is
 * kept, so each call looks up the two views again.
 */
package com.android.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.app.manager.AvastarManager;
import com.android.util.MapUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;
import java.util.Map;

/**
 * 提醒详情中一类成员（未收到/未确认/已确认）的头像格子。不挂在列表上：RemindDetailAdapter
 * 逐个调用 getView，把返回的格子加进五列的 GridLayout。
 */
public class RemindDetailGridLayoutAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * Held by reference; null gives zero cells.
     */
    private List<Map<String, String>> mListData;

    private AvastarManager avastarManager;

    public RemindDetailGridLayoutAdapter(RemindDetailAdapter remindDetailAdapter, Context context,
            List<Map<String, String>> members) {
        inflater = LayoutInflater.from(context);
        mListData = members;
        avastarManager = new AvastarManager();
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated only when none is passed in, so a caller passing null each time
        // gets a separate cell per member.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.a_remind_detail_grid_item, null);
        }
        Map<String, String> memberMap = mListData.get(position);
        ((TextView) convertView.findViewById(R.id.detail_item_name)).setText(MapUtil.getString(memberMap, "name"));
        // The avatar comes from AvastarManager using the member's own map.
        avastarManager.setPersonAvastar((ImageView) convertView.findViewById(R.id.detail_item_image), memberMap);
        return convertView;
    }
}
