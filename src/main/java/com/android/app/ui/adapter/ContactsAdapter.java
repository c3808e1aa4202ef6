/*
 * Shows a plain, ungrouped list of contacts with name, mobile and avatar, one per row. Rows that
 * have an icon URL but no avatar load that image asynchronously. Every other row goes through
 * AvastarManager. The list is held by reference and only read, and the caller refreshes after
 * setContactData.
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
import com.android.custom.MyManager;
import com.android.util.MapUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;
import java.util.Map;

/**
 * 简单联系人列表（@成员、本地通讯录搜索结果），第 i 项是第 i 个联系人：
 * 群成员 {memberId, name, icon}、企业联系人或手机联系人 {name, mobile}。
 */
public class ContactsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    /**
     * Held by reference; null gives zero rows.
     */
    private List<Map<String, String>> contactList;

    /**
     * Draws avatars for rows that have no icon-only image.
     */
    private AvastarManager avastarManager;

    public ContactsAdapter(Context context, List<Map<String, String>> contacts) {
        mInflater = LayoutInflater.from(context);
        contactList = contacts;
        avastarManager = new AvastarManager();
    }

    /**
     * 不刷新列表，由调用方 notifyDataSetChanged
     */
    public void setContactData(List<Map<String, String>> contacts) {
        contactList = contacts;
    }

    @Override
    public int getCount() {
        return contactList == null ? 0 : contactList.size();
    }

    @Override
    public Object getItem(int position) {
        return contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The holder is filled once per inflated row and then reused through the tag.
            convertView = mInflater.inflate(R.layout.a_at_contact, null);
            holder = new ViewHolder();
            holder.contactAvastar = (ImageView) convertView.findViewById(R.id.contact_avastar);
            holder.contactName = (TextView) convertView.findViewById(R.id.account_name);
            holder.contactTel = (TextView) convertView.findViewById(R.id.account_tel);
            holder.contactDivide = convertView.findViewById(R.id.contact_divide);
            holder.contactBottomDivide = convertView.findViewById(R.id.contact_bottom_divide);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only the last row shows the bottom divider; in a 3-row list that is position 2.
        if (position == contactList.size() - 1) {
            holder.contactBottomDivide.setVisibility(View.VISIBLE);
            holder.contactDivide.setVisibility(View.GONE);
        } else {
            holder.contactBottomDivide.setVisibility(View.GONE);
            holder.contactDivide.setVisibility(View.VISIBLE);
        }

        Map<String, String> contactMap = contactList.get(position);
        holder.contactName.setText(MapUtil.getString(contactMap, "name"));
        // Group members may have no mobile, and the text is set every time, so a recycled view
        // never keeps a previous row's number.
        holder.contactTel.setText(MapUtil.getString(contactMap, "mobile"));
        // 群成员只带 icon（完整地址），其余按 avatar / 性别显示
        String icon = MapUtil.getString(contactMap, "icon");
        // Both checks compare against the empty string, so a row with any avatar value goes to
        // setPersonAvastar even if it also has an icon.
        if ("".equals(MapUtil.getString(contactMap, "avatar")) && !"".equals(icon)) {
            // The load is asynchronous, so the image appears after getView has returned.
            MyManager.getAsyncImageManager().loadImage(icon, holder.contactAvastar);
        } else {
            avastarManager.setPersonAvastar(holder.contactAvastar, contactMap);
        }
        return convertView;
    }

    /**
     * Caches the row's views so recycling skips the lookups.
     */
    static class ViewHolder {

        ImageView contactAvastar;

        TextView contactName;

        TextView contactTel;

        View contactDivide;

        View contactBottomDivide;

    }
}
