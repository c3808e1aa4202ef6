/*
 * Drives a two-group expandable list in the person picker. Group 0 lists sub-departments and group
 * 1 lists members of the current department, with titles from the generalsTypes array. A
 * department row builds its three-state checkbox by collecting every contact under the department
 * from ContactsDB and comparing them with the static CreateGroupChatActivity.selectContactList.
 * Member rows check themselves against that list and cannotSelectContactList. Clicks change the
 * selection only through SelectGroupDetailActivity methods on mContext, then call
 * notifyDataSetChanged so every row re-derives its state.
 */
package com.android.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.app.db.ContactsDB;
import com.android.app.manager.AvastarManager;
import com.android.app.ui.activity.CreateGroupChatActivity;
import com.android.app.ui.activity.CreateGroupChatActivity.DepartSelectState;
import com.android.app.ui.activity.SelectGroupDetailActivity;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;
import java.util.Map;

/**
 * 选人时的部门详情：分组标题取自 generalsTypes，第 0 组是下级部门，第 1 组是本部门成员。
 * 部门行的勾选框表示部门下（含各级下级部门）联系人的选中情况（全选/部分/未选），点它全选或全部取消，
 * 点部门行进入该部门；成员行点一下勾选或取消。选择都记在 CreateGroupChatActivity.selectContactList，
 * mContext 须是 SelectGroupDetailActivity。
 */
public class SelectDepartmentTypeAdapter extends BaseExpandableListAdapter {

    private Context mContext;

    private LayoutInflater mInflater;

    /**
     * Group titles; its length alone sets the group count.
     */
    private String[] groupTypes;

    /**
     * Sub-department rows for group 0.
     */
    private List<Map<String, String>> childGroupList;

    /**
     * Member rows for group 1.
     */
    private List<Map<String, String>> childContactList;

    private AvastarManager avastarManager;

    public SelectDepartmentTypeAdapter(Context context, String[] generalsTypes, List<Map<String, String>> childGroups,
            List<Map<String, String>> childContacts) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        groupTypes = generalsTypes;
        childGroupList = childGroups;
        childContactList = childContacts;
        avastarManager = new AvastarManager();
    }

    /**
     * 只有两组；调用方按列表项数展开分组，超出的分组没有子项
     */
    private List<Map<String, String>> getChildList(int groupPosition) {
        // Index 0 and 1 map to the two lists and every other index to null; getChildrenCount turns
        // null into 0.
        return groupPosition == 0 ? childGroupList : groupPosition == 1 ? childContactList : null;
    }

    @Override
    public int getGroupCount() {
        // For example, three titles give three groups, and the third has no children.
        return groupTypes.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<Map<String, String>> childList = getChildList(groupPosition);
        return childList == null ? 0 : childList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupTypes[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildList(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Only the child position is used, so ids repeat across groups; hasStableIds says false to
        // match.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Group headers use one layout and show only the title.
            convertView = mInflater.inflate(R.layout.a_select_group_child, null);
        }
        ((TextView) convertView.findViewById(R.id.showchildname)).setText(groupTypes[groupPosition]);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Both child kinds share one layout and holder; the bind methods set every view that
            // differs, so recycling across groups is safe.
            convertView = mInflater.inflate(R.layout.a_select_group_details, null);
            holder = new ViewHolder();
            holder.avastar = (ImageView) convertView.findViewById(R.id.avastar);
            holder.name = (TextView) convertView.findViewById(R.id.child_user_name);
            holder.detail = (TextView) convertView.findViewById(R.id.child_detail);
            holder.check = (CheckBox) convertView.findViewById(R.id.lvitem_cb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Map<String, String> childMap = getChildList(groupPosition).get(childPosition);
        holder.name.setText(MapUtil.getString(childMap, "name"));
        // Group 0 rows are departments and all other rows are members.
        if (groupPosition == 0) {
            bindDepartment(convertView, holder, childMap);
        } else {
            bindContact(convertView, holder, childMap);
        }
        return convertView;
    }

    /**
     * 下级部门：人数、三态勾选框，点行进入该部门
     */
    private void bindDepartment(View convertView, ViewHolder holder, final Map<String, String> groupMap) {
        holder.avastar.setImageResource(R.drawable.head_department);
        // The header count comes from user_count, e.g. "(12)", not from the collected contacts.
        holder.detail.setText("(" + MapUtil.getString(groupMap, "user_count") + ")");

        // Recomputed on every bind; each bind queries ContactsDB once for every department in the
        // subtree.
        final List<Map<String, String>> contactList = getGroupContact(MapUtil.getString(groupMap, "deptId"));
        // The state is captured for the click listener below; it stays current because every
        // selection change here triggers a redraw.
        final String state = selectState(contactList);
        // Complete shows the add mark, partial shows the half mark, and any other value shows
        // unselected.
        if (DepartSelectState.COMPLETE_SELECT.getValue().equals(state)) {
            holder.check.setBackgroundResource(R.drawable.checkbox_select_add);
        } else if (DepartSelectState.HARF_SELECT.getValue().equals(state)) {
            holder.check.setBackgroundResource(R.drawable.checkbox_half_select);
        } else {
            holder.check.setBackgroundResource(R.drawable.checkbox_unselected);
        }
        // Replaced on every bind so the listener holds this row's contacts and state rather than
        // those of a recycled row.
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 全选的部门全部取消，部分选或未选的部门全部选中
                if (DepartSelectState.COMPLETE_SELECT.getValue().equals(state)) {
                    ((SelectGroupDetailActivity) mContext).selectRemoveAll(contactList);
                } else {
                    ((SelectGroupDetailActivity) mContext).selectAddAll(contactList);
                }
                // The redraw recomputes the states of every department and member row.
                notifyDataSetChanged();
            }
        });
        // Tapping the row outside the checkbox opens the department, with its map as the intent
        // extras.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.startActivity(mContext, SelectGroupDetailActivity.class, groupMap);
            }
        });
    }

    /**
     * 本部门成员：勾选框，不能取消的成员锁定，点行或勾选框切换
     */
    private void bindContact(View convertView, ViewHolder holder, final Map<String, String> contactMap) {
        avastarManager.setPersonAvastar(holder.avastar, contactMap);
        // Members show their post in the detail text, where departments show a count.
        holder.detail.setText(MapUtil.getString(contactMap, "post"));

        // The locked check comes first, so a locked contact that is also selected still shows the
        // locked image.
        if (CreateGroupChatActivity.cannotSelectContactList.contains(contactMap)) {
            holder.check.setBackgroundResource(R.drawable.checkbox_is_selected);
        } else if (CreateGroupChatActivity.selectContactList.contains(contactMap)) {
            holder.check.setBackgroundResource(R.drawable.checkbox_select_add);
        } else {
            holder.check.setBackgroundResource(R.drawable.checkbox_unselected);
        }
        // One listener serves both the checkbox and the row, so tapping either toggles the member.
        View.OnClickListener toggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locked contacts ignore taps.
                if (CreateGroupChatActivity.cannotSelectContactList.contains(contactMap)) {
                    return;
                }
                if (CreateGroupChatActivity.selectContactList.contains(contactMap)) {
                    ((SelectGroupDetailActivity) mContext).selectRemove(contactMap);
                } else {
                    ((SelectGroupDetailActivity) mContext).selectAdd(contactMap);
                }
                notifyDataSetChanged();
            }
        };
        holder.check.setOnClickListener(toggleListener);
        convertView.setOnClickListener(toggleListener);
    }

    /**
     * 部门下所有联系人：先各级下级部门，再本部门
     */
    private List<Map<String, String>> getGroupContact(String deptId) {
        // Depth first: if department A has sub-department B with 2 members and A has 3 members of
        // its own, the result is B's 2 followed by A's 3.
        List<Map<String, String>> contactList = ObjectFactory.newArrayList();
        for (Map<String, String> childGroup : ContactsDB.getInstance(mContext).selectChildGroup(deptId)) {
            contactList.addAll(getGroupContact(MapUtil.getString(childGroup, "deptId")));
        }
        contactList.addAll(ContactsDB.getInstance(mContext).selectGroupContactNotNullById(deptId));
        return contactList;
    }

    private String selectState(List<Map<String, String>> contactList) {
        // Checked before containsAll because containsAll on an empty list is always true, which
        // would otherwise report an empty department as fully selected.
        if (contactList.isEmpty()) {
            return DepartSelectState.NOT_SELECT.getValue();
        }
        // Every collected contact is selected.
        if (CreateGroupChatActivity.selectContactList.containsAll(contactList)) {
            return DepartSelectState.COMPLETE_SELECT.getValue();
        }
        // Any single selected contact makes it partial; for example, 2 of 5 selected gives
        // HARF_SELECT.
        for (Map<String, String> contactMap : contactList) {
            if (CreateGroupChatActivity.selectContactList.contains(contactMap)) {
                return DepartSelectState.HARF_SELECT.getValue();
            }
        }
        return DepartSelectState.NOT_SELECT.getValue();
    }

    /**
     * Caches the views of one child row, shared by department and member rows.
     */
    static class ViewHolder {

        ImageView avastar;

        TextView name;

        TextView detail;

        CheckBox check;

    }
}
