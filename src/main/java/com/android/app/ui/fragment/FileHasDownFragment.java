/*
 * Lists the files stored under the app's download folder (FileUtil.CURRENT_PATH plus the app
 * name), newest day first, and opens one when it is tapped. refFileHasDown reads the folder and
 * builds one map per file with "name", "size" and "time". It sorts those maps and gives a new
 * adapter that same list, so a position in the click listener matches the row on screen. The
 * adapter is also given refreshMessage, and a message with what TYPE_MESSAGE_DEL_REF makes the
 * whole list be rebuilt from disk.
 */
package com.android.app.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.app.ui.adapter.FileHasDownListAdapter;
import com.android.custom.util.FileUtil;
import com.android.util.IoUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.baidu.mobstat.StatService;
import com.jalravel.umsapp.aphone.appid1.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class FileHasDownFragment extends MyBaseFragment {
	/** handler 消息 */
	public static final int TYPE_MESSAGE_DEL_REF = 3;
	private ListView fileDownList;// 已经下载好文件列表
	private FileHasDownListAdapter fileDownAdapter;// 已经下载好文件列表适配器
	private List<Map<String, String>> fileListData;// 文件集合

	@SuppressLint("HandlerLeak")
	private Handler refreshMessage = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TYPE_MESSAGE_DEL_REF:
				refFileHasDown();
				break;
			}
		}
	};

	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			switch (parent.getId()) {
			case R.id.file_down_list:
				ImageView fileDel = (ImageView) view.findViewById(R.id.file_del);
				TextView createTime = (TextView) view.findViewById(R.id.create_time);
				// A long press toggles the row between showing the delete icon and showing the
				// creation date; only the switch to the icon calls notifyDataSetChanged.
				if (fileDel.getVisibility() == View.GONE)
				{
					fileDel.setVisibility(View.VISIBLE);
					createTime.setVisibility(View.GONE);
					fileDownAdapter.notifyDataSetChanged();
				}
				else
				{
					fileDel.setVisibility(View.GONE);
					createTime.setVisibility(View.VISIBLE);
				}
				break;
			}
			return true;
		}
	};
	
	// 文件点击事件
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String appName = getActivity().getResources().getString(
					wd.android.framework.R.string.app_name);
			// Builds the same folder path that refFileHasDown scans; position indexes
			// fileListData, which is in the sorted order the adapter shows.
			String localPath = FileUtil.CURRENT_PATH + "/" + appName + "/";
			String mFileName = MapUtil.getString(
					fileListData.get(position), "name");
			localPath += mFileName;

			File downFile = new File(localPath);
			FileUtil.openFile(getActivity(), downFile);

		}
	};
	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		fileDownList = (ListView) rootView.findViewById(R.id.file_down_list);
		fileDownList.setOnItemLongClickListener(onItemLongClickListener);
		fileDownList.setOnItemClickListener(onItemClickListener);
	}

	@Override
	public void initData(Bundle savedInstanceState) {
		refFileHasDown();
	}

	private void refFileHasDown() {
		// Each refresh starts a new list, so a rescan replaces the earlier rows instead of adding
		// to them.
		fileListData = ObjectFactory.newArrayList();
		String appName = this.getResources().getString(
				wd.android.framework.R.string.app_name);
		String localPath = FileUtil.CURRENT_PATH + "/" + appName + "/";
		String[] fileNames = IoUtil.getAllFiles(localPath);

		for (String fileName : fileNames) {
			Map<String, String> fileDetailMap = ObjectFactory.newHashMap();
			fileDetailMap.put("name", fileName);
			// If reading the size or date throws, the map keeps only "name" and the file is still
			// listed.
			try {
				File mFile = new File(localPath + fileName);
				fileDetailMap.put(
						"size",
						(IoUtil.getFileSizes(mFile) / 1000L) + "KB");
				fileDetailMap.put("time", getFileUpdateTime(mFile
						.lastModified()));
			} catch (Exception e) {
			}
			fileListData.add(fileDetailMap);
		}
		sortFileData();
		showFileHasDown();
	}

	/**
	 * 文件排序
	 */
	private void sortFileData() {
		// Bubble sort by "time", descending: a pair is swapped only when the first date string is
		// smaller. Because dates are zero-padded "yyyy-MM-dd", string order is date order. Files
		// from the same day are never swapped, so they keep the order the folder listing gave.
		if (!fileListData.isEmpty()) {
			int msgSize = fileListData.size();
			for (int i = 0; i < msgSize - 1; i++) {
				for (int j = 0; j < msgSize - i - 1; j++) {
					String preSortTime = MapUtil.getString(
							fileListData.get(j), "time");
					String nextSortTime = MapUtil.getString(
							fileListData.get(j + 1), "time");
					if (preSortTime.compareTo(nextSortTime) < 0) {
						Map<String, String> tempMap = fileListData.get(j);
						fileListData.set(j, fileListData.get(j + 1));
						fileListData.set(j + 1, tempMap);
					}
				}
			}
		}
	}

	// 显示文件列表
	private void showFileHasDown() {
		// A new adapter is made on every refresh, bound to fileListData and to refreshMessage.
		fileDownAdapter = new FileHasDownListAdapter(getActivity(),
				fileListData, refreshMessage);
		fileDownList.setAdapter(fileDownAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@SuppressLint("SimpleDateFormat")
	private String getFileUpdateTime(long time) {
		// Gives day precision only, which is the precision the sort compares.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(new Date(time));
	}

	@Override
	public int getRootViewId() {
		return R.layout.f_file_has_down;
	}

}
