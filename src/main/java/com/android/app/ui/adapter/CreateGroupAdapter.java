/*
 * Binds the contact picker used when creating a group or adding people. Each row shows a letter
 * header, name, avatar and a checkbox whose checked state comes from whether the contact is in
 * selectList. Contacts in CreateGroupChatActivity.cannotSelectContactList are drawn with a fixed
 * locked background. Grouping and the section index reuse ContactSortAdapter's helpers. The
 * selection itself lives outside: either the host list's item click changes it, or, when there is
 * no item click listener, the row's own click asks CreateGroupChatActivity to add or remove the
 * contact, update the count and redraw.
 */
package com.android.app.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.app.manager.AvastarManager;
import com.android.app.ui.activity.CreateGroupChatActivity;
import com.android.util.MapUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 建群/加人时的联系人选择列表（a_create_chat），第 i 项是第 i 个联系人，按 pinyin 首字母分组。
 * 勾选框显示联系人是否在 selectedContacts 中，不能取消的（CreateGroupChatActivity.cannotSelectContactList）
 * 显示为锁定。主列表的勾选由 CreateGroupChatActivity 的列表项点击完成；放在没有列表项点击监听的
 * 列表（搜索结果）中时，点行由本适配器通过 CreateGroupChatActivity 勾选或取消。
 */
public class CreateGroupAdapter extends BaseAdapter implements SectionIndexer {

    private Context mContext;

    private LayoutInflater mInflater;

    /**
     * Held by reference; null gives zero rows, but getView assumes it is set.
     */
    private List<Map<String, String>> contactList;

    /**
     * The caller's selection list, shared by reference; contains uses Map.equals, so an equal map
     * counts as selected even if it is a different instance.
     */
    private List<Map<String, String>> selectList;

    private AvastarManager avastarManager;

    /**
     * Section letters cached by getSections.
     */
    private List<String> mSections = new ArrayList<String>();

    public CreateGroupAdapter(Context context, List<Map<String, String>> contacts, List<Map<String, String>> selectedContacts) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        contactList = contacts;
        selectList = selectedContacts;
        avastarManager = new AvastarManager();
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
            convertView = mInflater.inflate(R.layout.a_create_chat, null);
            holder = new ViewHolder();
            holder.header = (LinearLayout) convertView.findViewById(R.id.section);
            holder.contactAvastar = (ImageView) convertView.findViewById(R.id.contact_avastar);
            holder.contactName = (TextView) convertView.findViewById(R.id.account_name);
            holder.contactDivide = convertView.findViewById(R.id.contact_divide);
            holder.contactDivideBottom = convertView.findViewById(R.id.contact_divide_bottom);
            holder.contactCheck = (CheckBox) convertView.findViewById(R.id.lvitem_cb);
            // 勾选框不单独接收点击，点行即可
            holder.contactCheck.setClickable(false);
            // A focusable child inside a list row stops the ListView from delivering item clicks,
            // so the checkbox gives up focus too.
            holder.contactCheck.setFocusable(false);
            // 背景随勾选状态变化：列表项点击只切换勾选框，不刷新列表
            Resources res = mContext.getResources();
            // One drawable per holder, because a drawable shared by several views would share
            // their checked state.
            holder.checkDrawable = new StateListDrawable();
            holder.checkDrawable.addState(new int[] { android.R.attr.state_checked },
                    res.getDrawable(R.drawable.checkbox_select_add));
            // The empty state set matches any state, so it must be added after the checked state;
            // the first match wins.
            holder.checkDrawable.addState(new int[0], res.getDrawable(R.drawable.checkbox_unselected));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Map<String, String> contactMap = contactList.get(position);

        // Header visibility depends on the previous row, so contactList must be sorted by pinyin
        // group.
        ContactSortAdapter.showSectionHeader(mContext, holder.header, contactList, position);
        if (position == contactList.size() - 1) {
            holder.contactDivideBottom.setVisibility(View.VISIBLE);
            holder.contactDivide.setVisibility(View.GONE);
        } else {
            holder.contactDivideBottom.setVisibility(View.GONE);
            holder.contactDivide.setVisibility(View.VISIBLE);
        }
        holder.contactName.setText(MapUtil.getString(contactMap, "name"));
        avastarManager.setPersonAvastar(holder.contactAvastar, contactMap);

        holder.contactCheck.setVisibility(View.VISIBLE);
        // Re-derived on every bind, so a recycled view never carries another contact's check.
        holder.contactCheck.setChecked(selectList.contains(contactMap));
        // A locked contact gets a fixed background whatever its checked state; every other contact
        // uses the holder's state drawable.
        if (CreateGroupChatActivity.cannotSelectContactList.contains(contactMap)) {
            holder.contactCheck.setBackgroundResource(R.drawable.checkbox_is_selected);
        } else {
            holder.contactCheck.setBackgroundDrawable(holder.checkDrawable);
        }

        // parent is cast to AdapterView; the row click is attached only when the host list has no
        // item click listener.
        if (((AdapterView<?>) parent).getOnItemClickListener() == null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on locked contacts are ignored.
                    if (CreateGroupChatActivity.cannotSelectContactList.contains(contactMap)) {
                        return;
                    }
                    // mContext must be a CreateGroupChatActivity on this path, or the cast fails.
                    CreateGroupChatActivity activity = (CreateGroupChatActivity) mContext;
                    if (selectList.contains(contactMap)) {
                        activity.selectRemove(contactMap);
                    } else {
                        activity.selectAdd(contactMap);
                    }
                    // The count is refreshed before the redraw, and the redraw re-reads selectList
                    // for every checkbox.
                    activity.refreshCount();
                    notifyDataSetChanged();
                }
            });
        }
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
        // Returns -1 when the letter is missing from the cached sections.
        return mSections.indexOf(ContactSortAdapter.getAlpha(contactList.get(position)));
    }

    /**
     * checkDrawable is built once per inflated row and reused for every contact bound to it.
     */
    static class ViewHolder {

        LinearLayout header;

        ImageView contactAvastar;

        TextView contactName;

        View contactDivide;

        View contactDivideBottom;

        CheckBox contactCheck;

        StateListDrawable checkDrawable;

    }
}
