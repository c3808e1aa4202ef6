/*
 * Binds the phone's local contacts to an indexed list, one contact per row, with the same look and
 * grouping as the corporate list. It reuses ContactSortAdapter's ViewHolder, header logic and
 * section helpers. The list is held by reference rather than copied, so edits the caller makes
 * appear on its next refresh. getSections refills mSections, which the two index lookups read.
 */
package com.android.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.android.util.MapUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 本地（手机）通讯录列表，放在 IndexableXListView 中，第 i 项是第 i 个联系人 {name, mobile, pinyin}，
 * 按 pinyin 首字母分组。
 */
public class ContactSortLocalAdapter extends BaseAdapter implements SectionIndexer {

    private Context mContext;

    private LayoutInflater mInflater;

    /**
     * Held by reference; null gives zero rows.
     */
    private List<Map<String, String>> contactList;

    /**
     * Section letters cached by getSections; empty until it first runs.
     */
    private List<String> mSections = new ArrayList<String>();

    public ContactSortLocalAdapter(Context context, List<Map<String, String>> localContacts) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        contactList = localContacts;
    }

    /**
     * 不刷新列表，由调用方 notifyDataSetChanged
     */
    public void setContactData(List<Map<String, String>> localContacts) {
        contactList = localContacts;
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
        ContactSortAdapter.ViewHolder holder;
        if (convertView == null) {
            // Same layout as the corporate contact rows, so the shared holder finds every view it
            // looks up.
            convertView = mInflater.inflate(R.layout.a_contacts_sort, null);
            holder = new ContactSortAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ContactSortAdapter.ViewHolder) convertView.getTag();
        }
        Map<String, String> contactMap = contactList.get(position);

        // The header hides when this row's letter equals the previous row's, so the list must be
        // sorted by pinyin group.
        ContactSortAdapter.showSectionHeader(mContext, holder.header, contactList, position);
        // The last row shows the bottom divider instead of the normal one.
        if (position == contactList.size() - 1) {
            holder.contactDivideBottom.setVisibility(View.VISIBLE);
            holder.contactDivide.setVisibility(View.GONE);
        } else {
            holder.contactDivideBottom.setVisibility(View.GONE);
            holder.contactDivide.setVisibility(View.VISIBLE);
        }
        // The checkbox in the shared layout is never used here.
        holder.contactCheck.setVisibility(View.INVISIBLE);
        // No avatar lookup is done for local rows; setting the fixed image on every bind also
        // replaces whatever a recycled view showed.
        holder.contactAvastar.setImageResource(R.drawable.head_human);
        holder.contactName.setText(MapUtil.getString(contactMap, "name"));
        holder.contactTel.setText(MapUtil.getString(contactMap, "mobile"));
        return convertView;
    }

    @Override
    public Object[] getSections() {
        mSections = ContactSortAdapter.getSectionList(contactList);
        return mSections.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        // Out-of-range sections or a null list give position 0.
        return ContactSortAdapter.getPositionForSection(contactList, mSections, section);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns -1 when the row's letter is not in the cached sections.
        return mSections.indexOf(ContactSortAdapter.getAlpha(contactList.get(position)));
    }
}
