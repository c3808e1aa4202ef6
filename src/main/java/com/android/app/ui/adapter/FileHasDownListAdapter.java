/*
 * Lists downloaded files in a list view. Each entry is a map read for "name", "size" and "time",
 * and each row picks an icon from the extension in the name. Tapping a row's delete icon removes
 * that file from the app folder under FileUtil.CURRENT_PATH. It then posts TYPE_MESSAGE_DEL_REF to
 * the Handler given at construction, because the adapter never drops the entry from its own list.
 * The owner decides how to refresh, for example through setFileHasDownListData followed by
 * notifyDataSetChanged.
 */
package com.android.app.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.app.ui.fragment.FileHasDownFragment;
import com.android.custom.util.FileUtil;
import com.android.util.IoUtil;
import com.android.util.MapUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;
import java.util.Map;

/** 
 * 已下载文件
 */
public class FileHasDownListAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * A null list counts as empty in getCount, but getItem and getView index it directly, so they
	 * must only be called for positions getCount has reported.
	 */
	private List<Map<String, String>> fileListData;
	private Handler refreshMessage;
	private LayoutInflater mInflater;

	public FileHasDownListAdapter(Context context,
			List<Map<String, String>> listItems, Handler refreshMessage) {
		mContext = context;
		fileListData = listItems;
		this.refreshMessage = refreshMessage;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return fileListData == null ? 0 : fileListData.size();
	}

	@Override
	public Object getItem(int position) {
		return fileListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Only swaps the list reference and does not call notifyDataSetChanged, so the caller must
	 * notify for the rows to redraw.
	 */
	public void setFileHasDownListData(List<Map<String, String>> listItems) {
		this.fileListData = listItems;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;

		// The row is inflated and its holder cached only when there is no recycled view; a
		// recycled view reuses the holder stored in its tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.a_file_has_down, null);
			viewHolder.fileIcon = (ImageView) convertView
					.findViewById(R.id.file_icon);
			viewHolder.fileName = (TextView) convertView
					.findViewById(R.id.file_name);
			viewHolder.fileSize = (TextView) convertView
					.findViewById(R.id.file_size);
			viewHolder.fileCreateTime = (TextView) convertView
					.findViewById(R.id.create_time);
			viewHolder.fileDel = (ImageView) convertView
					.findViewById(R.id.file_del);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Map<String, String> fileDetail = fileListData.get(position);
		String mFileName = MapUtil.getString(fileDetail, "name");

		// The type is the text after the last dot: "report.final.docx" gives "docx". A name with
		// no dot gives -1, so substring(0) returns the whole name and the row falls back to the
		// generic icon.
		int lastIndex = mFileName.lastIndexOf(".");
		String fileType = mFileName.substring(lastIndex + 1);

		viewHolder.fileName.setText(mFileName);
		showFileIcon(viewHolder.fileIcon, fileType);
		viewHolder.fileSize.setText(MapUtil.getString(fileDetail, "size"));
		viewHolder.fileCreateTime.setText(MapUtil.getString(fileDetail, "time"));
		// The listener is set again on every bind, so a recycled row always acts on the position
		// it currently shows.
		viewHolder.fileDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String appName = mContext.getResources().getString(wd.android.framework.R.string.app_name);
				// 文件的保存路径
				String localPath = FileUtil.CURRENT_PATH + "/" + appName + "/";
				// The name is read from the list again at click time, so the path is
				// CURRENT_PATH/appName/name for whatever entry sits at that position when tapped.
				String mFileName = MapUtil.getString(fileListData.get(position), "name");
				IoUtil.deleteFile(localPath + mFileName);
				// The entry stays in the list; this message is the only signal the owner gets that
				// a file was removed.
				Message msg = refreshMessage.obtainMessage();
				msg.what = FileHasDownFragment.TYPE_MESSAGE_DEL_REF;
				refreshMessage.sendMessage(msg);
			}
		});
		return convertView;
	}

	static class ViewHolder {
		TextView fileName;
		TextView fileSize;
		TextView fileCreateTime;
		ImageView fileDel;
		ImageView fileIcon;
	}

	/**
	 * 根据类型显示文件图标
	 */
	private void showFileIcon(ImageView fileIcon, String fileType) {
		// Matching is exact and case-sensitive, so "PDF" or "Docx" gets the generic icon. Icons
		// are set as the background rather than the image source.
		if ("doc".equals(fileType) || "docx".equals(fileType)) {
			fileIcon.setBackgroundResource(R.drawable.ico_s_doc);
		} else if ("xls".equals(fileType) || "xlsx".equals(fileType)) {
			fileIcon.setBackgroundResource(R.drawable.ico_s_xls);
		} else if ("ppt".equals(fileType) || "pptx".equals(fileType)) {
			fileIcon.setBackgroundResource(R.drawable.ico_s_ppt);
		}  else if ("ppt".equals(fileType) || "pptx".equals(fileType)) {
			fileIcon.setBackgroundResource(R.drawable.ico_s_ppt);
		}  else if ("pdf".equals(fileType)) {
			fileIcon.setBackgroundResource(R.drawable.ico_s_pdf);
		}  else if ("zip".equals(fileType)) {
			fileIcon.setBackgroundResource(R.drawable.ico_s_zip);
		}  else if ("apk".equals(fileType)) {
			fileIcon.setBackgroundResource(R.drawable.ico_s_apk);
		}  else if ("rar".equals(fileType)) {
			fileIcon.setBackgroundResource(R.drawable.ico_s_rar);
		} else if ("3gp".equals(fileType) || "avi".equals(fileType)
		        || "mp4".equals(fileType)) {
		    fileIcon.setBackgroundResource(R.drawable.ico_s_mov);
		} else if ("mp3".equals(fileType)) {
            fileIcon.setBackgroundResource(R.drawable.ico_s_mp3);
        } else {
		    fileIcon.setBackgroundResource(R.drawable.ico_s_file);
		} 
	}
}
