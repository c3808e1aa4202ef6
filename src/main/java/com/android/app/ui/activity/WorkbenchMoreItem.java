/*
 * Lists the workbench's extra items read from the local database. Each onResume starts a
 * WorkbenchTask that fetches the rows on a background thread. Then, on the UI thread, it either
 * creates the ListGridLayoutAdapter on first use or hands the new rows to the existing one. The
 * only other control is a back button that closes the screen.
 */
package com.android.app.ui.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.app.db.MyDataBase;
import com.android.app.ui.adapter.ListGridLayoutAdapter;
import com.android.util.ObjectFactory;
import com.baidu.mobstat.StatService;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;
import java.util.Map;

@SuppressWarnings({ "deprecation" })
public class WorkbenchMoreItem extends MyBaseActivity {

    private Context mContext;

    private MyDataBase mDataBase;

    private ListView workListView;

    private List<Map<String, Object>> workItemList;

    private ListGridLayoutAdapter listAdapter;

    // 监听按钮的点击事件
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) { // 判断按钮的ID
            case R.id.title_back:
                finish();
                break;
            default:
                break;
            }

        }
    };

    @Override
    public int getRootViewId() {
        return R.layout.p_workbench_moreitem;
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        mContext = this;

        mDataBase = MyDataBase.getInstance(this);

        workListView = (ListView) view.findViewById(R.id.workbench_morelist);

        // A zero divider height together with a null divider removes the separators between rows.
        workListView.setDividerHeight(0);
        workListView.setDivider(null);

        view.findViewById(R.id.title_back).setOnClickListener(onClickListener);

        // 设置顶部背景
        setBackColor((RelativeLayout) view.findViewById(R.id.main_ll_boxtop_contacts));
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Starts as an empty list; the task replaces it with the database result before any
        // adapter is built.
        workItemList = ObjectFactory.newArrayList();
    }

    @Override
    public void onResume() {
        super.onResume();

        // 百度统计
        StatService.onResume(this);

        // Runs on every resume, so coming back to this screen reloads the rows from the database.
        new WorkbenchTask().execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class WorkbenchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            // Only the field is assigned here; the adapter is touched in onPostExecute, which runs
            // on the UI thread.
            workItemList = mDataBase.getWorkItemMore();
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The adapter is built once, on the first finished load, and later loads pass the
            // fresh list to it instead of replacing it.
            if (listAdapter == null) {
                listAdapter = new ListGridLayoutAdapter(mContext, workItemList);
                workListView.setAdapter(listAdapter);
            } else {
                listAdapter.setListGridData(workItemList);
            }

        }

    }

}
