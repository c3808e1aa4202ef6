/*
 * Binds the corporate contact list to an indexed list view. Row 0 stacks the entry block (org
 * structure, my department, local contacts) above the first contact, and every later row shows one
 * contact. The file also holds the static grouping helpers that the other alphabetical contact
 * adapters reuse. Each contact is grouped by getAlpha, which folds its pinyin into an uppercase
 * letter, the favorite marker or "#". showSectionHeader shows a header only where that letter
 * differs from the row above. getSections must run first, because only it refills mSections, which
 * the two index lookups then read.
 */
package com.android.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.app.manager.AvastarManager;
import com.android.app.ui.activity.ContactDetailActivity;
import com.android.app.ui.fragment.ContactsFragment;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 通讯录（企业联系人）列表，放在 IndexableXListView 中。
 * 第 0 项是通讯录入口块（a_contacts_sort_first：组织架构、我的部门、本地通讯录），块下面显示第 0 个联系人；
 * 第 i（i ≥ 1）项显示第 i 个联系人。联系人按 pinyin 首字母分组，收藏的联系人 pinyin 为 "*"。
 */
public class ContactSortAdapter extends BaseAdapter implements SectionIndexer {

    /** 收藏联系人的分组字母 */
    static final String FAVORITE_ALPHA = "★";

    /**
     * Used to start the detail screen and to read the favorite group's title string.
     */
    private Context mContext;

    private LayoutInflater mInflater;

    /**
     * Private copy of the caller's rows; null means the list shows zero rows.
     */
    private List<Map<String, String>> contactList;

    /**
     * One listener shared by the three clickable entry views in row 0.
     */
    private View.OnClickListener mOnClickListener;

    private AvastarManager avastarManager;

    /**
     * Section letters in first-appearance order, cached between calls; before the first
     * getSections call it is empty, so getSectionForPosition returns -1.
     */
    private List<String> mSections = new ArrayList<String>();

    /**
     * @param onClickListener 入口块中 group_click_layout、my_dept、local_contact_click 的点击
     */
    public ContactSortAdapter(Context context, List<Map<String, String>> contactData, View.OnClickListener onClickListener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mOnClickListener = onClickListener;
        avastarManager = new AvastarManager();
        setContactData(contactData);
    }

    /**
     * 保存一份副本：调用方会先清空自己的列表再异步重新加载。不刷新列表，由调用方 notifyDataSetChanged。
     */
    public void setContactData(List<Map<String, String>> contactData) {
        // Only the outer list is copied and the contact maps stay shared, so the "enterdetail" key
        // put by row 0's click handler also lands in the caller's map.
        contactList = contactData == null ? null : new ArrayList<Map<String, String>>(contactData);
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
    public int getViewTypeCount() {
        // Two view types keep the recycled entry-block view apart from plain contact views, so a
        // contact row is never handed the block layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Must stay within 0..1 to match getViewTypeCount; only position 0 uses the entry-block
        // layout.
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            if (position == 0) {
                convertView = mInflater.inflate(R.layout.a_contacts_sort_first, null);
                // Listeners are attached only when the block is inflated; because row 0 has its
                // own view type, the recycled block keeps them.
                convertView.findViewById(R.id.group_click_layout).setOnClickListener(mOnClickListener);
                convertView.findViewById(R.id.my_dept).setOnClickListener(mOnClickListener);
                convertView.findViewById(R.id.local_contact_click).setOnClickListener(mOnClickListener);
            } else {
                convertView = mInflater.inflate(R.layout.a_contacts_sort, null);
            }
            // Both layouts go through the same holder, so the entry-block layout must carry the
            // same contact view ids as a_contacts_sort.
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Row 0 also has a contact (contact 0 sits under the block); an empty list never reaches
        // here because getCount is then 0.
        final Map<String, String> contactMap = contactList.get(position);
        // The texts come from ContactsFragment's static deptMapFirst and are re-read on every
        // bind, so they follow whatever it holds at that moment.
        if (position == 0) {
            ((TextView) convertView.findViewById(R.id.corp_contact_text))
                    .setText(MapUtil.getString(ContactsFragment.deptMapFirst, "fullName"));
            ((TextView) convertView.findViewById(R.id.my_dept_text))
                    .setText(MapUtil.getString(ContactsFragment.deptMapFirst, "name"));
            // 入口块下的联系人不是单独的列表项，自己打开详情
            holder.contactLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the map before it becomes the intent extras; the key stays in the
                    // shared map afterwards.
                    contactMap.put("enterdetail", "contact");
                    IntentUtil.startActivity(mContext, ContactDetailActivity.class, contactMap);
                }
            });
        }

        // Whether the header shows depends on the previous row's letter, so the list must already
        // be sorted by group.
        showSectionHeader(mContext, holder.header, contactList, position);
        // Only the last row swaps to the bottom divider; for example, with 5 contacts only
        // position 4 does.
        if (position == contactList.size() - 1) {
            holder.contactDivideBottom.setVisibility(View.VISIBLE);
            holder.contactDivide.setVisibility(View.GONE);
        } else {
            holder.contactDivideBottom.setVisibility(View.GONE);
            holder.contactDivide.setVisibility(View.VISIBLE);
        }
        // INVISIBLE rather than GONE keeps the checkbox's space, so row layout matches the picker
        // screens that show it.
        holder.contactCheck.setVisibility(View.INVISIBLE);
        holder.contactName.setText(MapUtil.getString(contactMap, "name"));
        holder.contactTel.setText(MapUtil.getString(contactMap, "mobile"));
        avastarManager.setPersonAvastar(holder.contactAvastar, contactMap);
        return convertView;
    }

    @Override
    public Object[] getSections() {
        // Rebuilt on every call, so the index follows the current list after setContactData.
        mSections = getSectionList(contactList);
        return mSections.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        return getPositionForSection(contactList, mSections, section);
    }

    @Override
    public int getSectionForPosition(int position) {
        // indexOf gives -1 when the cached sections do not contain this row's letter.
        return mSections.indexOf(getAlpha(contactList.get(position)));
    }

    /**
     * Looks up the contact views by the ids that the entry-block layout and a_contacts_sort share;
     * ContactSortLocalAdapter reuses it.
     */
    static class ViewHolder {

        LinearLayout header;

        RelativeLayout contactLayout;

        ImageView contactAvastar;

        TextView contactName;

        TextView contactTel;

        CheckBox contactCheck;

        View contactDivide;

        View contactDivideBottom;

        ViewHolder(View view) {
            header = (LinearLayout) view.findViewById(R.id.section);
            contactLayout = (RelativeLayout) view.findViewById(R.id.rl_main_cons);
            contactAvastar = (ImageView) view.findViewById(R.id.contact_avastar);
            contactName = (TextView) view.findViewById(R.id.account_name);
            contactTel = (TextView) view.findViewById(R.id.account_tel);
            contactCheck = (CheckBox) view.findViewById(R.id.lvitem_cb);
            contactDivide = view.findViewById(R.id.contact_divide);
            contactDivideBottom = view.findViewById(R.id.contact_divide_bottom);
        }
    }

    /*
     * 以下供按首字母分组的联系人列表共用（本适配器、ContactSortLocalAdapter、CreateGroupAdapter）
     */

    /**
     * 联系人的分组字母：pinyin 首字母大写，收藏（"*"）为 ★，其余为 #
     */
    static String getAlpha(Map<String, String> contactMap) {
        // Examples: "zhang" gives "Z", "*" gives "★", and "123" or an empty pinyin gives "#".
        String pinyin = MapUtil.getString(contactMap, "pinyin");
        if ("*".equals(pinyin)) {
            return FAVORITE_ALPHA;
        }
        // An empty pinyin skips straight to "#".
        if (pinyin.length() > 0) {
            char alpha = Character.toUpperCase(pinyin.charAt(0));
            // The letter is uppercased before the range check, so "li" maps to "L" while digits
            // and other characters fall through to "#".
            if (alpha >= 'A' && alpha <= 'Z') {
                return String.valueOf(alpha);
            }
        }
        return "#";
    }

    /**
     * 列表中出现的分组字母，按出现顺序
     */
    static List<String> getSectionList(List<Map<String, String>> list) {
        // Example: pinyins "*", "li", "liu", "wang", "1" give [★, L, W, #]; the order follows the
        // list, not the alphabet.
        List<String> sections = new ArrayList<String>();
        if (list != null) {
            for (Map<String, String> contactMap : list) {
                String alpha = getAlpha(contactMap);
                if (!sections.contains(alpha)) {
                    sections.add(alpha);
                }
            }
        }
        return sections;
    }

    /**
     * 分组在列表中第一次出现的位置
     */
    static int getPositionForSection(List<Map<String, String>> list, List<String> sections, int section) {
        // A null list or an out-of-range section index jumps to the top of the list.
        if (list == null || section < 0 || section >= sections.size()) {
            return 0;
        }
        String alpha = sections.get(section);
        // Returns the first row whose letter matches; with the example above, section 1 ("L")
        // gives position 1.
        for (int i = 0; i < list.size(); i++) {
            if (alpha.equals(getAlpha(list.get(i)))) {
                return i;
            }
        }
        // A letter with no matching row also falls back to the top.
        return 0;
    }

    /**
     * 分组的第一行显示分组标题（section 中的文字），其余行隐藏
     */
    static void showSectionHeader(Context context, LinearLayout header, List<Map<String, String>> list, int position) {
        String alpha = getAlpha(list.get(position));
        // Example: rows "li" then "liu" both map to "L", so the second row hides its header.
        if (position > 0 && alpha.equals(getAlpha(list.get(position - 1)))) {
            header.setVisibility(View.GONE);
            return;
        }
        header.setVisibility(View.VISIBLE);
        // Only the first TextView child gets the title; the favorite group shows the collect_name
        // string instead of ★.
        for (int i = 0; i < header.getChildCount(); i++) {
            if (header.getChildAt(i) instanceof TextView) {
                ((TextView) header.getChildAt(i)).setText(FAVORITE_ALPHA.equals(alpha)
                        ? context.getString(R.string.collect_name) : alpha);
                break;
            }
        }
    }
}
