/*
 * Loads the workbench's grouped business items from the server, stores them in the local database
 * and shows the stored rows in a pull-to-refresh list. The first load goes through
 * requestWorkItemFirst and workbenchHandler, and a pull-down goes through requestWorkItem and
 * workitemHandler. Both pass a successful response to SaveWorkItemtTask, which replaces the stored
 * items while keeping each item's earlier status, then starts WorkbenchTask. WorkbenchTask reads
 * the table back, puts an empty header row first, fills the adapter and ends the refresh. onResume
 * also runs WorkbenchTask, so stored items appear before the first reply arrives.
 */
package com.android.app.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.app.db.MyDataBase;
import com.android.app.global.UrlData;
import com.android.app.ui.activity.WorkbenchMoreItem;
import com.android.app.ui.adapter.ListGridLayoutAdapter;
import com.android.common.http.HttpController;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.custom.http.BaseHttpHandler;
import com.android.framework.ui.view.pulltorefresh.PullToRefreshBase;
import com.android.framework.ui.view.pulltorefresh.PullToRefreshListView;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.baidu.mobstat.StatService;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的工作台列表页
 */
public class WorkbenchListGridlayoutFragment extends MyBaseFragment {
	/**
	 * Only a pull-down starts a request; a pull-up is ended at once.
	 */
	private PullToRefreshListView mPullRefreshScrollView;
	private ListView workListView;

	/**
	 * Created by the first WorkbenchTask to finish, then reused through setListGridData.
	 */
	private ListGridLayoutAdapter listAdapter;
	private List<Map<String, Object>> workItemList;
	private List<Map<String, Object>> temWorkItemList;

	private Context mContext;

	private MyDataBase mDataBase;

	@Override
	public int getRootViewId() {
		// mContext is captured here, before initView and initData, because the adapter and the
		// click listener use it.
		mContext = getActivity();
		return R.layout.f_workbench_listviewgridlayout;
	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		// The database is opened before initData sends its request, since the save and reload
		// tasks use it.
		mDataBase = MyDataBase.getInstance(getActivity());
		corporationLogo = (ImageView) rootView
				.findViewById(R.id.corporation_logo);
		mPullRefreshScrollView = (PullToRefreshListView) rootView
				.findViewById(R.id.workbench_list);
		rootView.findViewById(R.id.add_work_item)
				.setOnClickListener(onClickListener);

		workListView = mPullRefreshScrollView.getRefreshableView();

		this.getResources().getDrawable(
				R.drawable.spinner_nomall);

		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down sends the same request as the first load, but through
						// workitemHandler, which also ends the refresh when errcode is not "0"
						// or the request fails.
						requestWorkItem();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A pull-up has nothing to load, so the gesture is closed right away.
						mPullRefreshScrollView.onRefreshComplete();
					}
				});

		setBackColor((RelativeLayout) rootView
				.findViewById(R.id.main_ll_boxtop_contacts));

	}

	@Override
	public void initData(Bundle savedInstanceState) {
		workItemList = ObjectFactory.newArrayList();
		temWorkItemList = ObjectFactory.newArrayList();
		initCorpLogo(corporationLogo);
		// The first load does not touch the refresh state when a request fails; WorkbenchTask ends
		// it only after a successful save.
		requestWorkItemFirst();
	}

	private void requestWorkItemFirst() {
		String requestWorkURL = (String) UrlData.getUrlData()
				.get("api_0015");
		HttpAsyncTask task = TaskFactory
				.createTask(workbenchHandler, requestWorkURL);
		HttpController.getInstance().execute(task);
	}

	private void requestWorkItem() {
		String requestWorkURL = (String) UrlData.getUrlData()
				.get("api_0015");
		HttpAsyncTask task = TaskFactory
				.createTask(workitemHandler, requestWorkURL);
		HttpController.getInstance().execute(task);
	}

	/**
	 * If errcode does not match HTTP_OK, or the request fails, nothing is saved and the list keeps
	 * the rows onResume loaded.
	 */
	private BaseHttpHandler workbenchHandler = new BaseHttpHandler() {

		@Override
		protected void onMessageHandle(Message msg) {
			Map<String, Object> workBenchMap = (Map<String, Object>) msg.obj;
			String returnCode = MapUtil.getString(workBenchMap, "errcode");
			if (HTTP_OK.equals(returnCode)) {
				List<Map<String, Object>> workItemListFromNet = MapUtil.getList(
						workBenchMap, "bizGroups");
				new SaveWorkItemtTask(workItemListFromNet).execute();
			}
		}

		@Override
		protected void onExceptionHandle(Message msg) {
			super.onExceptionHandle(msg);
		}
	};
	private BaseHttpHandler workitemHandler = new BaseHttpHandler() {

		@Override
		protected void onMessageHandle(Message msg) {
			Map<String, Object> workBenchMap = (Map<String, Object>) msg.obj;
			String returnCode = MapUtil.getString(workBenchMap, "errcode");
			if (HTTP_OK.equals(returnCode)) {
				List<Map<String, Object>> workItemListFromNet = MapUtil.getList(
						workBenchMap, "bizGroups");
				new SaveWorkItemtTask(workItemListFromNet).execute();
			} else {
				mPullRefreshScrollView.onRefreshComplete();
			}
		}

		@Override
		protected void onExceptionHandle(Message msg) {
			super.onExceptionHandle(msg);
			// A failed request, e.g. with no network, ends the pull-down as well.
			mPullRefreshScrollView.onRefreshComplete();
		}
	};

	private class SaveWorkItemtTask extends AsyncTask<Void, Void, Void> {

		private List<Map<String, Object>> workList;
		/**
		 * Set when the table was empty before the save; the per-item status lookup is then
		 * skipped.
		 */
		private boolean isDBEmpty = false;

		public SaveWorkItemtTask(List<Map<String, Object>> workList) {
			this.workList = workList;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The old rows are read before the delete below, so their statuses can be copied onto
			// the new items.
			List<Map<String, String>> workItemFromDB = mDataBase
					.getAllWorkItem();
			if (workItemFromDB.size() == 0 || workItemFromDB.isEmpty()) {
				isDBEmpty = true;
			}
			// The stored items are cleared, so the server's bizGroups fully replace them.
			mDataBase.delWorkBenchItem();
			int groupSort = 0;
			// itemSort is never reset per group: group A with 2 items and group B with 1 item give
			// itemsort 0, 1, 2.
			int itemSort = 0;
			for (Map<String, Object> groupMap : workList) {
				// Empty group maps save nothing but still advance groupSort.
				if (groupMap.size() != 0) {
					String gropname = MapUtil.getString(groupMap, "groupName");
					String groupsort = MapUtil.getString(groupMap, "groupsort");
					List<Map<String, String>> workitem = MapUtil.getList(
							groupMap, "businesses");

					for (Map<String, String> item : workitem) {
						if (!isDBEmpty) {
							String itemid = MapUtil.getString(item,
									"businessId");
							// Keeps the status stored for the same businessId, overriding the
							// server's status when one is found.
							String state = getWorkStatus(workItemFromDB, itemid);
							if (state != "" && state != null) {
								item.put("status", state);
							}
						}
						item.put("groupsort", String.valueOf(groupSort));
						item.put("itemsort", String.valueOf(itemSort));
						item.put("groupName", gropname);
						// This later put replaces the counter value, so the saved groupsort is the
						// server's value from the group map.
						item.put("groupsort", groupsort);
						mDataBase.saveWorkbenchItem(item);
						itemSort++;
					}
				}
				groupSort++;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread after the save finishes, so the reload sees the new rows.
			new WorkbenchTask().execute();
		}
	}

	/**
	 * Scans every stored row; if a businessId appears twice, the last match wins, and "" is
	 * returned when nothing matches.
	 */
	private String getWorkStatus(List<Map<String, String>> workItemFromDB,
			String itemid) {
		String state = "";
		for (Map<String, String> item : workItemFromDB) {
			if (MapUtil.getString(item, "businessId").equals(itemid)) {
				state = MapUtil.getString(item, "status");
			}
		}
		return state;
	}

	private class WorkbenchTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			temWorkItemList.clear();
			temWorkItemList = mDataBase.getWorkItem();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			workItemList = mDataBase.getWorkItem();
			Map<String, Object> titleMap = new HashMap<String, Object>();
			// The empty map at index 0 is a header row for the adapter, so the list has one more
			// entry than the table has rows.
			workItemList.add(0, titleMap);
			if (listAdapter == null) {
				listAdapter = new ListGridLayoutAdapter(mContext,
						workItemList);
				workListView.setAdapter(listAdapter);
			} else {
				listAdapter.setListGridData(workItemList);
			}
			// Ends the pull-down spinner after both the first load and a refresh.
			mPullRefreshScrollView.onRefreshComplete();
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.add_work_item:
				// Opens WorkbenchMoreItem with no extras.
				IntentUtil.startActivity(mContext, WorkbenchMoreItem.class,
						null);
				break;
			default:
				break;
			}
		}
	};

	private ImageView corporationLogo;

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Reloads from the database each time the fragment resumes.
		new WorkbenchTask().execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
