/*
 * Lists corporations for selection, one per row. Each row shows the full name and either the
 * remote icon or a fixed company drawable. The list is held by reference and never changed here.
 */
package com.android.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.custom.MyManager;
import com.android.util.MapUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;
import java.util.Map;

/**
 * 企业列表（选择企业），第 i 项是第 i 个企业 {corpId, fullName, icon, memberId, user_count}。
 */
public class CorporationAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    /**
     * Held by reference; null gives zero rows.
     */
    private List<Map<String, String>> corpList;

    public CorporationAdapter(Context context, List<Map<String, String>> corpsList) {
        mInflater = LayoutInflater.from(context);
        corpList = corpsList;
    }

    @Override
    public int getCount() {
        return corpList == null ? 0 : corpList.size();
    }

    @Override
    public Object getItem(int position) {
        return corpList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Views are looked up once per inflated row and kept in the tag.
            convertView = mInflater.inflate(R.layout.a_corporation, null);
            holder = new ViewHolder();
            holder.corpIcon = (ImageView) convertView.findViewById(R.id.corporation_icon);
            holder.corpName = (TextView) convertView.findViewById(R.id.corporation_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String, String> corpMap = corpList.get(position);
        holder.corpName.setText(MapUtil.getString(corpMap, "fullName"));
        String icon = MapUtil.getString(corpMap, "icon");
        // An empty icon gets the default drawable at once; setting it on every bind also clears an
        // image a recycled view still showed.
        if ("".equals(icon)) {
            holder.corpIcon.setImageResource(R.drawable.icon_company);
        } else {
            // Otherwise the icon is loaded asynchronously into the row's ImageView.
            MyManager.getAsyncImageManager().loadImage(icon, holder.corpIcon);
        }
        return convertView;
    }

    /**
     * Caches the icon and name views of one inflated row.
     */
    static class ViewHolder {

        ImageView corpIcon;

        TextView corpName;

    }
}
