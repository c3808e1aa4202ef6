/*
 * Lets the user pick one member of a chat room, either from the room's list or by a name search,
 * and returns the chosen name to the caller. initData reads the group detail map passed in the
 * intent. On each onResume a background task loads the room's contacts from MyDataBase, and the
 * refreshGroupContact handler then fills or updates the main list. Typing in the search box
 * filters the loaded contactList through ContactsDB and swaps which list is visible. Tapping a row
 * in either list returns its "name" with result code 1 and finishes. Focus changes move the search
 * hint between centered and left padding and show or hide the keyboard.
 */
package com.android.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.app.db.ContactsDB;
import com.android.app.db.MyDataBase;
import com.android.app.ui.adapter.ContactsAdapter;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;
import java.util.Map;

/**
 * @类描述 @讨论组成员
 */
public class AtMemberActivity extends MyBaseActivity {

	private ListView contactsSearchList, groupContactList;

	/**
	 * contactList holds the room members loaded by InitGroupContactTask; searchContactsList holds
	 * the current filter result, and search-list rows index into it.
	 */
	private List<Map<String, String>> contactList, searchContactsList;

	private ContactsAdapter groupContactAdapter, searchGroupAdapter;

	private Context mContext;

	/** 输入搜索内容 **/
	private EditText searchInput;

	/** 搜索背景 **/
	private View searchBackground;

	/** 取消搜索 **/
	private TextView cancelSearch;

	/** 联系人列表刷新 **/
	private final int GROUPCONTACTREF = 1, contactSelect = 1;

	/** 发起讨论组，编辑讨论组名称传过来的信息 **/
	private Map<String, Object> groupDetail;

	/**
	 * Computed once by setSearchHintCenter and restored each time the search box loses focus, so
	 * the hint returns to the center.
	 */
	private int searchPaddingLeft = 0;

	@Override
	public int getRootViewId() {
		return R.layout.p_at_member;
	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {

		mContext = this;

		groupContactList = (ListView) rootView.findViewById(R.id.at_member_list);
		groupContactList.setDividerHeight(0);

		searchInput = (EditText) rootView.findViewById(R.id.et_search_keyword);
		contactsSearchList = (ListView) rootView.findViewById(R.id.myListView_contactSearch);
		searchBackground = rootView.findViewById(R.id.search_background);
		searchBackground.setOnClickListener(onClickListener);
		cancelSearch = (TextView) rootView.findViewById(R.id.cancel_search);
		cancelSearch.setFocusableInTouchMode(true);

		rootView.findViewById(R.id.back_layout).setOnClickListener(onClickListener);

		groupContactList.setOnItemClickListener(onItemClickListener);// 组联系人
		contactsSearchList.setOnItemClickListener(onItemClickListener);// 搜索的联系人

		searchInput.addTextChangedListener(searchTextWatcher);
		searchInput.setOnFocusChangeListener(onFocusChangeListener);

		setBackColor((RelativeLayout) rootView.findViewById(R.id.top_layout));// 设置背景颜色
	}

	@Override
	public void initData(Bundle savedInstanceState) {

		setSearchHintCenter();

		// The caller must pass a non-null map through IntentUtil, since put is called on it; its
		// group_id is copied under the key guid.
		groupDetail = (Map<String, Object>) IntentUtil.getData(getIntent());

		final String groupId = MapUtil.getString(groupDetail, "group_id");
		groupDetail.put("guid", groupId);

	}

	/**
	 * 重写TextChanged事件
	 */
	private TextWatcher searchTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			searchContactsList = ObjectFactory.newArrayList();
			// The filter runs over contactList, the room members already loaded, rather than
			// querying all contacts; each keystroke builds a fresh adapter.
			searchContactsList = ContactsDB.getInstance(mContext).selectAtContactByString(contactList,
					s.toString());

			if (searchContactsList.size() == 0) {
				contactsSearchList.setVisibility(View.GONE);
			} else {
				contactsSearchList.setVisibility(View.VISIBLE);
			}

			searchGroupAdapter = new ContactsAdapter(mContext, searchContactsList);
			contactsSearchList.setAdapter(searchGroupAdapter);
			contactsSearchList.setDividerHeight(0);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// afterTextChanged runs after onTextChanged for the same edit. Non-empty text hides
			// the background overlay and the room list; empty text brings back the room list and
			// sets the search list INVISIBLE rather than GONE.
			if (s.length() > 0) {
				searchBackground.setVisibility(View.GONE);// 连接人的搜索背景消失
				contactsSearchList.setVisibility(View.VISIBLE);// 连接人搜索列表显示
				contactsSearchList.setFocusableInTouchMode(true);
				groupContactList.setVisibility(View.GONE);
			} else {
				searchBackground.setVisibility(View.VISIBLE);
				contactsSearchList.setVisibility(View.INVISIBLE);
				groupContactList.setVisibility(View.VISIBLE);
				groupContactList.setFocusableInTouchMode(true);
			}
		}
	};

	/**
	 * 搜索框获得焦点事件回调
	 */
	private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View editView, boolean focusFlag) {
			// With focus, the left padding drops to 15 px so the text starts at the left. Without
			// focus, the centered padding is restored and the text is cleared.
			if (focusFlag) {
				cancelSearch.setVisibility(View.VISIBLE);
				searchInput.setPadding(15, searchInput.getPaddingTop(), searchInput.getPaddingRight(),
						searchInput.getPaddingTop());// 获得焦点时左内边距设为15像素
				searchBackground.setVisibility(View.VISIBLE);// 显示搜索背景
				// 打开键盘
				showKeyboard(mContext, editView);
			} else {
				cancelSearch.setVisibility(View.GONE);
				searchInput.setPadding(searchPaddingLeft, searchInput.getPaddingTop(),
						searchInput.getPaddingRight(), searchInput.getPaddingTop());
				// Clearing the text fires the TextWatcher with empty text, which shows the room
				// list again.
				searchInput.setText("");
				// 隐藏键盘
				hideKeyboard(mContext, editView);
				searchBackground.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * 编辑页面键盘隐藏
	 */
	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // 隐藏键盘
	}

	/**
	 * 编辑页面键盘显示
	 */
	public static void showKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this screen reloads the members from the database.
		new InitGroupContactTask().execute();
	}

	/**
	 * 点击事件回调
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View mView) {
			switch (mView.getId()) {
			case R.id.search_background:
				// Hiding the keyboard and then clearing focus sends the search box through the
				// focus listener's unfocused branch, which resets padding and text.
				keyBoardCancle();
				searchInput.clearFocus();
				break;
			case R.id.back_layout:
				// 返回按钮
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 刷新讨论组异步任务
	 */
	private class InitGroupContactTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The room is looked up by the map's "roomId" key, not by group_id or guid.
			final String roomId = MapUtil.getString(groupDetail, "roomId");
			contactList = MyDataBase.getInstance(mContext).getRoomContacts(roomId);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// onPostExecute runs on the main thread, after contactList has been assigned in
			// doInBackground.
			refreshGroupContact.sendEmptyMessage(GROUPCONTACTREF);
		}
	}

	/**
	 * 刷新讨论组面板
	 */
	@SuppressLint("HandlerLeak")
	private Handler refreshGroupContact = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GROUPCONTACTREF:
				// The first load creates the adapter. Later resumes reuse it, pass the new list
				// through setContactData, and notify it.
				if (groupContactAdapter == null) {
					groupContactAdapter = new ContactsAdapter(mContext, contactList);
					groupContactList.setAdapter(groupContactAdapter);
				} else {

					groupContactAdapter.setContactData(contactList);
					groupContactAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}

		}
	};

	/**
	 * 联系人列表点击事件
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (parent.getId()) {
			case R.id.myListView_contactSearch:

				// position indexes whichever list backs the clicked view: searchContactsList for
				// search rows, contactList for room rows. Both paths return the "name" extra with
				// result code contactSelect (1).
				final String contactUserName = MapUtil.getString(searchContactsList.get(position), "name");

				Intent intent = new Intent();
				intent.putExtra("name", contactUserName);
				setResult(contactSelect, intent);
				finish();
				break;
			case R.id.at_member_list:
				final String userName = MapUtil.getString(contactList.get(position), "name");
				Intent mIntent = new Intent();
				mIntent.putExtra("name", userName);
				setResult(contactSelect, mIntent);
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 把文本框的文字设置到框的中间
	 */
	private void setSearchHintCenter() {
		RelativeLayout.LayoutParams layoutParmas = (RelativeLayout.LayoutParams) searchInput
				.getLayoutParams();
		final int marginLeft = layoutParmas.leftMargin;
		final int marginRight = layoutParmas.rightMargin;
		// Example: widthPixels 1080 with margins 20 and 20 gives 1040, so the left padding is 1040
		// / 4 = 260 px, which pushes the hint toward the middle.
		int searchInputWidth = displayMetrics.widthPixels - marginLeft - marginRight;
		searchPaddingLeft = searchInputWidth / 4;
		searchInput.setPadding(searchPaddingLeft, searchInput.getPaddingTop(), searchInput.getPaddingRight(),
				searchInput.getPaddingTop());
	}

	/**
	 * 隐藏键盘
	 */
	protected void keyBoardCancle() {
		// 隐藏软键盘
		View view = getWindow().peekDecorView();
		// peekDecorView returns null if the window has no decor view yet, and then nothing is
		// hidden.
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

}
