/*
 * Binds the entries of one work group as tiles that ListGridLayoutAdapter places into a GridLayout
 * by calling getView directly. Each entry map supplies "status", "businessId", "name", "icon" and
 * the boolean "message". A long press shakes the tile and toggles its edit button, which is the
 * delete button when status is "Y" and the add button otherwise. A tap opens WorkDeskItemActivity
 * only while that button is hidden. Delete and add both remove the map from this adapter's list,
 * notify the parent adapter, show a toast and set the item's workbench flag in MyDataBase to N or
 * Y.
 */
package com.android.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.app.db.MyDataBase;
import com.android.app.ui.activity.WorkDeskItemActivity;
import com.android.app.ui.view.RoundRectImageView;
import com.android.custom.MyManager;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.UIUtils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;
import java.util.Map;

public class GridLayoutAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private List<Map<String, String>> mListData;

	private Context mcontext;
	private MyDataBase mDataBase;

	/**
	 * The parent adapter is told to redraw after an item is removed. If it is null, the removal
	 * still happens and the database is still updated, but nothing redraws.
	 */
	private ListGridLayoutAdapter listGridAdapter;

	public GridLayoutAdapter(ListGridLayoutAdapter listGridAdapter, Context context, List<Map<String, String>> mListData) {
		this.listGridAdapter = listGridAdapter;
		inflater = LayoutInflater.from(context);
		this.mListData = mListData;
		mcontext = context;
		mDataBase = MyDataBase.getInstance(context);
	}

	@Override
	public int getCount() {
		return mListData == null ? 0 : mListData.size();
	}

	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        // The listeners below capture this exact map; delete and add later remove it from
        // mListData with List.remove, which compares by map equality.
        final Map<String, String> gridMap = this.mListData.get(position);
        // "Y" 显示删除按钮，否则显示添加按钮
        String state = MapUtil.getString(gridMap, "status");
        final String itemid = MapUtil.getString(gridMap, "businessId");
        final String name = MapUtil.getString(gridMap, "name");
        final String icon = MapUtil.getString(gridMap, "icon");
        // 是否显示消息图标
        boolean hasUnread = MapUtil.getBoolean(gridMap, "message");

		final ViewHolder viewHolder;
		// A recycled view with no tag is treated like a missing view and inflated fresh.
		if (convertView == null || convertView.getTag() == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.a_work_grid_item, null);
			viewHolder.workItemImage = (RoundRectImageView) convertView.findViewById(R.id.work_item_image);
			viewHolder.workItemName = (TextView) convertView.findViewById(R.id.work_item_name);
			viewHolder.workItemUnread = (TextView) convertView.findViewById(R.id.work_item_unread);

			viewHolder.delItem = (ImageView) convertView.findViewById(R.id.del_item);
			viewHolder.addItem = (ImageView) convertView.findViewById(R.id.add_item);
			viewHolder.workGridItemLayout = (RelativeLayout) convertView.findViewById(R.id.work_grid_item);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The unread badge is only ever made visible here; it is left as the layout or the
		// previous bind set it when there are no unread messages.
		if (hasUnread) {
            viewHolder.workItemUnread.setVisibility(View.VISIBLE);
        }
		viewHolder.workItemName.setText(name);
        // Image loading is skipped when the icon URL is empty or no async image manager has been
        // set up.
        if (!"".equals(icon) && MyManager.getAsyncImageManager() != null) {
            MyManager.getAsyncImageManager().loadImage(icon, viewHolder.workItemImage);
        }

		// 长按动画
		final Animation myshake = AnimationUtils.loadAnimation(mcontext, R.anim.shake);
		final ImageView editButton;

		// Any status other than exactly "Y", including a missing one, selects the add button. Both
		// buttons still get click listeners below, so only their visibility decides which one can
		// be tapped.
		if ("Y".equals(state)) {
			editButton = (ImageView) convertView.findViewById(R.id.del_item);
		} else {
			editButton = (ImageView) convertView.findViewById(R.id.add_item);
		}
		
		// 长按切换删除/添加按钮的显示
		viewHolder.workGridItemLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				v.startAnimation(myshake);
				// Toggles between VISIBLE and GONE. A button in any other state, such as
				// INVISIBLE, becomes VISIBLE on the first long press.
				if (editButton.getVisibility() == View.VISIBLE) {
					editButton.setVisibility(View.GONE);
				} else {
					editButton.setVisibility(View.VISIBLE);
				}
				return true;
			}
		});

		// 点击进入详情
		viewHolder.workGridItemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Navigation needs the edit button to be exactly GONE, so a button that is VISIBLE
				// or INVISIBLE blocks opening the details.
				if (editButton.getVisibility() == View.GONE) {
					IntentUtil.startActivity(mcontext, WorkDeskItemActivity.class, gridMap);
				}
			}
		});
		
		// 删除
		viewHolder.delItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list change comes first so the parent's redraw reflects it. The database
				// flag is then set to N, where the add path sets it to Y.
				mListData.remove(gridMap);
				if (null != listGridAdapter) {
					listGridAdapter.notifyDataSetChanged();
				}
				String alreadyDelete = mcontext.getResources().getString(R.string.already_delete);
				UIUtils.showToast(mcontext, name + alreadyDelete);
				mDataBase.updateWorkbenchItemToN(itemid);
			}
		});
		
		// 添加
		viewHolder.addItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListData.remove(gridMap);
				if (null != listGridAdapter) {
					listGridAdapter.notifyDataSetChanged();
				}
				String alreadyAdd = mcontext.getResources().getString(R.string.already_add);
				UIUtils.showToast(mcontext, name + alreadyAdd);
				mDataBase.updateWorkbenchItemToY(itemid);
			}
		});
		
		return convertView;
	}

	static class ViewHolder {
		public TextView workItemName;
		public ImageView workItemImage;
		public TextView workItemUnread;
		public ImageView delItem;
		public ImageView addItem;
		public RelativeLayout workGridItemLayout;
	}

}
