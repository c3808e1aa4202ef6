/*
 * Shows one department, passed in through the starting intent, as an always-expanded list with two
 * sections: its sub-departments and its members. InitChildGroupTask reads both lists from
 * ContactsDB and sorts them off the main thread. onPostExecute then signals refreshGroupDetail,
 * which builds the adapter, so the lists are read only after the task has filled them. Tapping a
 * sub-department opens another instance of this screen for it, which lets the user drill down
 * through the hierarchy. Tapping a member opens its contact detail.
 */
package com.android.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.app.db.ContactsDB;
import com.android.app.manager.AvastarManager;
import com.android.custom.util.SortClassgroup;
import com.android.custom.util.SortContactBeanClass;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 部门详情：显示一个部门的下级部门和成员（只读）。
 */
public class GroupDetailActivity extends MyBaseActivity {
  private Context mContext;
  private TextView groupName;
  private ExpandableListView expandableListView;
  /**
   * The map from the starting intent; its name titles the screen and its deptId selects the
   * children.
   */
  private Map<String, Object> groupDetailMap;

  /**
   * Both lists are filled by InitChildGroupTask and stay null until it finishes; the adapter and
   * the child click handler read them.
   */
  private List<Map<String, String>> childGroups;
  private List<Map<String, String>> childContacts;

  /**
   * The only message id that refreshGroupDetail handles.
   */
  private final int TYPE_GROUPCHILD_REF = 1;

  @Override
  public int getRootViewId() {
    return R.layout.p_group_detail;
  }

  @Override
  public void initView(View inflateView, Bundle savedInstanceState) {
    mContext = this;
    groupName = (TextView) inflateView.findViewById(R.id.centertitle_gdetails);
    expandableListView = (ExpandableListView) inflateView.findViewById(R.id.list);
    inflateView.findViewById(R.id.back_layout).setOnClickListener(onClickListener);
    inflateView.findViewById(R.id.contact).setOnClickListener(onClickListener);
    expandableListView.setOnChildClickListener(onChildClickListener);
    // 分组不可折叠
    expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning true consumes the tap, so sections never collapse once they are expanded.
        return true;
      }
    });
    setBackColor((RelativeLayout) inflateView.findViewById(R.id.main_ll_boxtop_groupd));
  }

  @SuppressWarnings("unchecked")
  @Override
  public void initData(Bundle savedInstanceState) {
    groupDetailMap = (Map<String, Object>) IntentUtil.getData(getIntent());
    groupName.setText(MapUtil.getString(groupDetailMap, "name"));
    // The list has no adapter until this task completes and posts its message.
    new InitChildGroupTask().execute();
  }

  /**
   * 在后台读取下级部门和成员并排序
   */
  private class InitChildGroupTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      String departId = MapUtil.getString(groupDetailMap, "deptId");
      childGroups = ContactsDB.getInstance(mContext).selectChildGroup(departId);
      childContacts = ContactsDB.getInstance(mContext).selectGroupContactById(departId);
      if (childGroups.size() > 0) {
        Collections.sort(childGroups, new SortClassgroup());
      }
      if (childContacts.size() > 0) {
        Collections.sort(childContacts, new SortContactBeanClass());
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // onPostExecute already runs on the main thread; the adapter is still built through the
      // handler message.
      refreshGroupDetail.sendEmptyMessage(TYPE_GROUPCHILD_REF);
    }
  }

  @SuppressLint("HandlerLeak")
  private Handler refreshGroupDetail = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case TYPE_GROUPCHILD_REF:
          // The string array decides how many sections exist and what they are titled; every
          // section after the first shows members.
          String[] generalsTypes = mContext.getResources().getStringArray(R.array.department_type);
          expandableListView.setAdapter(new GroupDetailAdapter(generalsTypes));
          for (int i = 0; i < generalsTypes.length; i++) {
            // Each section is expanded once the adapter is set, and the consumed group click keeps
            // it open.
            expandableListView.expandGroup(i);
          }
          break;
      }
    }
  };

  private ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
      // Position 0 opens the sub-department's own detail screen, with its map as the data.
      if (groupPosition == 0) {
        // 进入下级部门
        IntentUtil.startActivity(mContext, GroupDetailActivity.class, childGroups.get(childPosition));
      } else {
        // A copy is passed so that adding "enterdetail" does not change the entry held in
        // childContacts.
        Map<String, String> contactMap = ObjectFactory.newHashMap();
        contactMap.putAll(childContacts.get(childPosition));
        contactMap.put("enterdetail", "contact");
        IntentUtil.startActivity(mContext, ContactDetailActivity.class, contactMap);
      }
      return true;
    }
  };

  private View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.back_layout:
          finish();
          break;
        case R.id.contact:
          Map<String, String> mContactMap = ObjectFactory.newHashMap();
          mContactMap.put("menu_index", "2");
          IntentUtil.startActivity(mContext, HomeActivity.class, mContactMap);
          break;
      }
    }
  };

  /**
   * 第一组为下级部门，第二组为部门成员
   */
  private class GroupDetailAdapter extends BaseExpandableListAdapter {
    private String[] generalsTypes;
    private LayoutInflater inflater = LayoutInflater.from(mContext);
    private AvastarManager avastarManager = new AvastarManager();

    GroupDetailAdapter(String[] generalsTypes) {
      this.generalsTypes = generalsTypes;
    }

    private List<Map<String, String>> getChildList(int groupPosition) {
      // Position 0 maps to childGroups and every other position to childContacts.
      return groupPosition == 0 ? childGroups : childContacts;
    }

    @Override
    public int getGroupCount() {
      return generalsTypes.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      return getChildList(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
      return generalsTypes[groupPosition];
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
      // Ids are plain positions and hasStableIds is false, so they identify rows only within one
      // section for the current data.
      return childPosition;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
      // A new TextView is created on every call; convertView is not reused.
      TextView groupText = new TextView(mContext);
      // 8 dp converted to pixels: at density 2.0 that is 16, giving left 32, top and bottom 8,
      // right 16.
      int padding = (int) (8 * displayMetrics.density);
      groupText.setPadding(padding * 2, padding / 2, padding, padding / 2);
      groupText.setBackgroundColor(0xFFE8E8E8);
      groupText.setTextColor(mContext.getResources().getColor(R.color.groupdetails_text_gray));
      groupText.setText(generalsTypes[groupPosition]);
      return groupText;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
      Map<String, String> childMap = getChildList(groupPosition).get(childPosition);
      View childView;
      if (groupPosition == 0) {
        // Sub-department rows show the name and member count; for example, name Sales and
        // user_count 12 give "Sales(12)". Rows are inflated fresh on each call.
        childView = inflater.inflate(R.layout.a_group_child, null);
        TextView childName = (TextView) childView.findViewById(R.id.showchildname);
        childName.setText(MapUtil.getString(childMap, "name") + "("
                + MapUtil.getString(childMap, "user_count") + ")");
      } else {
        childView = inflater.inflate(R.layout.a_group_details, null);
        ImageView avastar = (ImageView) childView.findViewById(R.id.avastar);
        TextView userName = (TextView) childView.findViewById(R.id.child_user_name);
        TextView userDetail = (TextView) childView.findViewById(R.id.child_detail);
        // The avatar comes from the contact map's avatar and gender keys; the two texts come from
        // its name and post keys.
        avastarManager.setPersonAvastar(avastar, childMap);
        userName.setText(MapUtil.getString(childMap, "name"));
        userDetail.setText(MapUtil.getString(childMap, "post"));
      }
      return childView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      // Every row is selectable, which onChildClickListener depends on.
      return true;
    }
  }
}
