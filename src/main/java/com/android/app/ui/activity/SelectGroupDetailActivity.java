/*
 * Shows one department from the contacts database: the intent data supplies its name and deptId. A
 * background task loads and sorts the child departments and member contacts, then triggers the
 * list build. The list build runs on a handler and binds an ExpandableListView whose groups are
 * all expanded and cannot be collapsed. The public select methods edit the static
 * selectContactList and cannotSelectContactList held by CreateGroupChatActivity, which are shared
 * across screens.
 */
package com.android.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.app.db.ContactsDB;
import com.android.app.ui.adapter.SelectDepartmentTypeAdapter;
import com.android.custom.util.SortClassgroup;
import com.android.custom.util.SortContactBeanClass;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.MyLog;
import com.android.util.ObjectFactory;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SelectGroupDetailActivity extends MyBaseActivity {
  private Context mContext;
  private LinearLayout groupDetailBack;
  private TextView groupName;
  private ExpandableListView expandableListView;
  private Map<String, Object> groupDetailMap;

  /**
   * Written on the background thread by InitChildGroupTask and read by the handler when it builds
   * the adapter.
   */
  private List<Map<String, String>> childGroups;
  private List<Map<String, String>> childContacts;

  @Override
  public int getRootViewId() {
    return R.layout.p_select_group_detail;
  }

  @Override
  public void initView(View inflateView, Bundle savedInstanceState) {
    mContext = this;
    groupDetailBack = (LinearLayout) inflateView.findViewById(R.id.back_layout);
    groupName = (TextView) inflateView.findViewById(R.id.group_name);
    inflateView.findViewById(R.id.contact).setOnClickListener(onClickListener);
    // The list is looked up on the activity, not on inflateView.
    expandableListView = (ExpandableListView) findViewById(R.id.list);
    groupDetailBack.setOnClickListener(onClickListener);
    setBackColor((RelativeLayout) inflateView.findViewById(R.id.top_layout));
  }

  @SuppressWarnings("unchecked")
  @Override
  public void initData(Bundle savedInstanceState) {
    groupDetailMap = (Map<String, Object>) IntentUtil.getData(getIntent());
    setGroupDetailData();
    // The lists are filled off the main thread, and onPostExecute then rebuilds the list.
    new InitChildGroupTask().execute();
  }

  private void setGroupDetailData() {
    String strGroupName = MapUtil.getString(groupDetailMap, "name");
    groupName.setText(strGroupName);
  }

  public void refreshContact() {
    refreshGroupDetail.sendEmptyMessage(TYPE_GROUPCHILD_REF);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Rebuilds the adapter on every resume so selection changes made elsewhere show up; before the
    // task finishes, the lists passed in may still be null.
    refreshGroupDetail.sendEmptyMessage(TYPE_GROUPCHILD_REF);
  }

  public void selectAdd(Map<String, String> contactDetail) {
    // Duplicates are skipped using the maps' equals, so each contact appears at most once in the
    // shared list.
    if (!(CreateGroupChatActivity.selectContactList.contains(contactDetail))) {
      CreateGroupChatActivity.selectContactList.add(contactDetail);
    }
  }

  public void selectAddAll(List<Map<String, String>> contactList) {
    for (Map<String, String> contactDetail : contactList) {
      if (!(CreateGroupChatActivity.selectContactList.contains(contactDetail))) {
        CreateGroupChatActivity.selectContactList.add(contactDetail);
      }
    }
  }

  public void selectRemove(Map<String, String> contactDetail) {
    // Contacts listed in cannotSelectContactList are never removed, so they stay selected.
    if (!(CreateGroupChatActivity.cannotSelectContactList.contains(contactDetail))) {
      CreateGroupChatActivity.selectContactList.remove(contactDetail);
    }
  }

  public void selectRemoveAll(List<Map<String, String>> contactList) {
    for (Map<String, String> contactDetail : contactList) {
      if (!(CreateGroupChatActivity.cannotSelectContactList.contains(contactDetail))) {
        CreateGroupChatActivity.selectContactList.remove(contactDetail);
      }
    }
  }

  public void cannotSelectAdd(Map<String, String> contactDetail) {
    // Adds a contact to the shared list of locked entries at most once.
    if (!(CreateGroupChatActivity.cannotSelectContactList.contains(contactDetail))) {
      CreateGroupChatActivity.cannotSelectContactList.add(contactDetail);
    }
  }

  private class InitChildGroupTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      // Both queries use the department's deptId from the intent data, and size() below requires
      // that neither returns null.
      String departId = MapUtil.getString(groupDetailMap, "deptId");
      childGroups = ContactsDB.getInstance(mContext).selectChildGroup(departId);
      childContacts =
              ContactsDB.getInstance(mContext).selectGroupContactNotNullById(departId);
      MyLog.d("WWW==childGroups=111=" + childGroups);
      MyLog.d("WWW==childContacts=111=" + childContacts);
      // Each list is sorted with its own comparator only when it has entries.
      if (childGroups.size() > 0) {
        SortClassgroup sort = new SortClassgroup();
        Collections.sort(childGroups, sort);
      }
      if (childContacts.size() > 0) {
        SortContactBeanClass sort = new SortContactBeanClass();
        Collections.sort(childContacts, sort);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // Runs on the main thread, so the handler message rebuilds the view after the data is ready.
      refreshGroupDetail.sendEmptyMessage(TYPE_GROUPCHILD_REF);
    }
  }

  /**
   * Message code for rebuilding the list; onResume, refreshContact and the task all send it.
   */
  private final int TYPE_GROUPCHILD_REF = 1;

  @SuppressLint("HandlerLeak")
  private Handler refreshGroupDetail = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case TYPE_GROUPCHILD_REF:
          // The department_type string array supplies the group headers; the child groups and
          // contacts fill the rows.
          String[] generalsTypes = mContext.getResources().getStringArray(R.array.department_type);
          SelectDepartmentTypeAdapter departTypeAdapter = new SelectDepartmentTypeAdapter(mContext, generalsTypes, childGroups, childContacts);
          expandableListView.setAdapter(departTypeAdapter);
          // Each group is expanded at build time, and the listener below returns true to consume
          // group clicks, so groups stay open.
          for (int i = 0; i < expandableListView.getCount(); i++) {
            expandableListView.expandGroup(i);
          }
          // 分组不可折叠
          expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                    long id) {
              return true;
            }
          });
          break;
      }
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
          // HomeActivity receives menu_index "2" in its data map.
          mContactMap.put("menu_index", "2");
          IntentUtil.startActivity(mContext, HomeActivity.class, mContactMap);
          break;
      }
    }
  };
}
