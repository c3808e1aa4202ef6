/*
 * Adapts a list of group maps to contact-style rows that show a department icon and the group's
 * "name" value. Rows reuse the contact sort layout with its section header hidden. The last row
 * swaps the inner divider for a bottom one. setContactData can replace the list.
 */
package com.android.app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.util.MapUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;
import java.util.Map;

@SuppressLint("CutPasteId")
/**
 * @description 这个类是从BaseAdapter继承下来的
 */
public class ContactGroupAdapter extends BaseAdapter {

    private List<Map<String, String>> groupList;

    private LayoutInflater mInflater;

    /**
     * The caller's list is kept by reference, so later changes to that list show up in the rows.
     */
    public ContactGroupAdapter(Context context, List<Map<String, String>> contactList) {
        groupList = contactList;
        mInflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        // A null list yields zero rows instead of an exception.
        return groupList == null ? 0 : groupList.size();
    }

    @Override
    public Object getItem(int position) {
        return groupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only the list reference is swapped; visible rows change the next time the list view asks for
     * views, for example after the adapter is notified of a change.
     */
    public void setContactData(List<Map<String, String>> contactList) {
        groupList = contactList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.a_contacts_sort, null);

            holder.groupAvastar = (ImageView) convertView.findViewById(R.id.contact_avastar);
            holder.groupName = (TextView) convertView.findViewById(R.id.account_name);
            holder.header = (LinearLayout) convertView.findViewById(R.id.section);
            holder.contactDivide = convertView.findViewById(R.id.contact_divide);
            holder.contactDivideBottom = convertView.findViewById(R.id.contact_divide_bottom);

            convertView.setTag(holder); // 给convertView添加一个tag

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // With three groups, position 2 shows the bottom divider and hides the inner one, and
        // positions 0 and 1 do the opposite. Both views are set every time because a recycled row
        // may carry either state.
        if (position == groupList.size() - 1) {
            holder.contactDivideBottom.setVisibility(View.VISIBLE);
            holder.contactDivide.setVisibility(View.GONE);
        } else {
            holder.contactDivideBottom.setVisibility(View.GONE);
            holder.contactDivide.setVisibility(View.VISIBLE);
        }

        // The section header from the shared contact layout is hidden for every group row.
        holder.header.setVisibility(View.GONE); // 隐藏组标题

        final Map<String, String> item = groupList.get(position);

        // Every row gets the same department icon, and only the name text differs.
        holder.groupAvastar.setImageResource(R.drawable.head_department);
        holder.groupName.setText(MapUtil.getString(item, "name"));

        return convertView;
    }

    static class ViewHolder {

        ImageView groupAvastar;

        TextView groupName;

        LinearLayout header;

        View contactDivide;

        View contactDivideBottom;

    }

}
