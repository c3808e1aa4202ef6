/*
 * Lists departments for group-chat member selection, each row showing a tri-state checkbox. For a
 * row, getGroupContact gathers every contact under the department, recursing through its
 * sub-departments. selectState compares that list with the static
 * CreateGroupChatActivity.selectContactList to give full, half or no selection. The checkbox
 * toggles the whole department in or out through the hosting CreateGroupChatActivity, then redraws
 * all rows. So the Context passed in must be that activity, or the casts in the click handler
 * fail. Tapping the row body opens SelectGroupDetailActivity for that department.
 */
package com.android.app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.app.db.ContactsDB;
import com.android.app.ui.activity.CreateGroupChatActivity;
import com.android.app.ui.activity.CreateGroupChatActivity.DepartSelectState;
import com.android.app.ui.activity.SelectGroupDetailActivity;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;
import java.util.Map;

@SuppressLint("CutPasteId")
public class SelectContactGroupAdapter extends BaseAdapter
{

    private LayoutInflater mInflater;

    /**
     * One map per department, read by its "deptId" and "name" keys.
     */
    private List<Map<String, String>> groupList;

    private Context mContext;

    public SelectContactGroupAdapter(Context context, List<Map<String, String>> groupData)
    {
        mContext = context;
        groupList = groupData;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return groupList == null ? 0 : groupList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return groupList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Swaps the list without notifying, so rows change only when the list is next redrawn.
     */
    public void setContactData(List<Map<String, String>> mContactData)
    {
        this.groupList = mContactData;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        // Reuses a recycled row's cached views, so every visibility and background set below must
        // be set again on each call.
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.a_create_chat, null);
            viewHolder.groupLayout = (RelativeLayout) convertView.findViewById(R.id.rl_main_cons);
            viewHolder.groupAvastar = (ImageView) convertView.findViewById(R.id.contact_avastar);
            viewHolder.groupName = (TextView) convertView.findViewById(R.id.account_name);
            viewHolder.header = (LinearLayout) convertView.findViewById(R.id.section);
            viewHolder.contactDivide = convertView.findViewById(R.id.contact_divide);
            viewHolder.contactDivideBottom = convertView.findViewById(R.id.contact_divide_bottom);
            viewHolder.contactCheck = (CheckBox) convertView.findViewById(R.id.lvitem_cb);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Only the last row shows the bottom divider. With 4 departments, position 3 gets the
        // bottom divider and positions 0 to 2 get the inner one.
        if (position == groupList.size() - 1)
        {
            viewHolder.contactDivideBottom.setVisibility(View.VISIBLE);
            viewHolder.contactDivide.setVisibility(View.GONE);
        }
        else
        {
            viewHolder.contactDivideBottom.setVisibility(View.GONE);
            viewHolder.contactDivide.setVisibility(View.VISIBLE);
        }
        viewHolder.contactCheck.setVisibility(View.VISIBLE);
        viewHolder.header.setVisibility(View.GONE);
        final Map<String, String> groupMap = groupList.get(position);
        final String groupId = MapUtil.getString(groupMap, "deptId");

        viewHolder.groupAvastar.setImageResource(R.drawable.head_department);
        viewHolder.groupName.setText(MapUtil.getString(groupMap, "name"));

        // Gathered again on every bind and captured by the click handler. Its state is therefore
        // recomputed from the database each time the row is drawn.
        final List<Map<String, String>> contactList = getGroupContact(groupId);
        // The checkbox background, not its checked flag, shows the state: full, half or none.
        if (selectState(contactList).equals(DepartSelectState.COMPLETE_SELECT.getValue()))
        {
            viewHolder.contactCheck.setBackgroundResource(R.drawable.checkbox_select_add);
        }
        else if (selectState(contactList).equals(DepartSelectState.HARF_SELECT.getValue()))
        {
            viewHolder.contactCheck.setBackgroundResource(R.drawable.checkbox_half_select);
        }
        else
        {
            viewHolder.contactCheck.setBackgroundResource(R.drawable.checkbox_unselected);
        }

        viewHolder.contactCheck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A fully selected department is cleared. A half or unselected department is fully
                // added, so a half state never toggles off in one tap.
                if (selectState(contactList).equals(DepartSelectState.COMPLETE_SELECT.getValue()))
                {
                    ((CreateGroupChatActivity) mContext).selectRemoveAll(contactList);
                }
                else
                {
                    ((CreateGroupChatActivity) mContext).selectAddAll(contactList);
                }
                ((CreateGroupChatActivity) mContext).refreshCount();
                // Redraws every row, since departments sharing contacts with this one may change
                // state too.
                notifyDataSetChanged();
            }
        });
        viewHolder.groupLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The department map is passed whole as the intent's extras.
                IntentUtil.startActivity(mContext, SelectGroupDetailActivity.class, groupMap);
            }
        });
        return convertView;

    }

    static class ViewHolder
    {
        LinearLayout header;

        RelativeLayout groupLayout;

        ImageView groupAvastar;

        TextView groupName;

        View contactDivide;

        View contactDivideBottom;

        CheckBox contactCheck;

    }

    /**
     * Depth-first: contacts of each child department come first, then this department's own
     * contacts. A contact listed under several sub-departments appears once per department.
     */
    private List<Map<String, String>> getGroupContact(String groupId)
    {
        List<Map<String, String>> contactList = ObjectFactory.newArrayList();
        List<Map<String, String>> childGroupList = ContactsDB.getInstance(mContext).selectChildGroup(groupId);

        for (Map<String, String> groupData : childGroupList)
        {
            String childGroupId = MapUtil.getString(groupData, "deptId");
            contactList.addAll(getGroupContact(childGroupId));
        }
        contactList.addAll(ContactsDB.getInstance(mContext).selectGroupContactNotNullById(groupId));
        return contactList;
    }

    /**
     * The result is NOT_SELECT for an empty list, COMPLETE_SELECT when every contact is in
     * selectContactList, HARF_SELECT when at least one is, and NOT_SELECT otherwise. Matching uses
     * List.contains, so a contact map counts only if it equals a selected map entry for entry.
     */
    private String selectState(List<Map<String, String>> contactList)
    {
        String selectState;
        if (contactList.isEmpty() || contactList.size() == 0)
        {
            selectState = DepartSelectState.NOT_SELECT.getValue();
        }
        else if (CreateGroupChatActivity.selectContactList.containsAll(contactList))
        {
            selectState = DepartSelectState.COMPLETE_SELECT.getValue();
        }
        else
        {
            for (Map<String, String> contactMap : contactList)
            {
                // Stops at the first selected contact, since one is enough for a half state.
                if (CreateGroupChatActivity.selectContactList.contains(contactMap))
                {
                    selectState = DepartSelectState.HARF_SELECT.getValue();
                    return selectState;
                }
            }
            selectState = DepartSelectState.NOT_SELECT.getValue();
        }
        return selectState;
    }

    /**
     * 判断联系人是否存在于集合中
     * 
     * @param contactList
     * @param contactMap
     * @return
     */
    private boolean containsMember(List<Map<String, String>> contactList, Map<String, String> contactMap)
    {
        // Matches on the "memberId" value alone, unlike selectState, which compares whole maps.
        for (Map<String, String> map : contactList)
        {
            if (map.get("memberId").equals(contactMap.get("memberId")))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断联系人群是否存在于集合之中
     * 
     * @param contactList
     * @param groupList
     * @return
     */
    private boolean containsMembers(List<Map<String, String>> contactList, List<Map<String, String>> groupList)
    {
        // Returns true only if every map in groupList has a memberId match in contactList. An
        // empty groupList gives true.
        for (Map<String, String> map : groupList)
        {
            if (!containsMember(contactList, map))
            {
                return false;
            }
        }
        return true;
    }
}
