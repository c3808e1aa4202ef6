/*
 * Shows introduction pages in a ViewFlipper that advance by themselves every five seconds or on a
 * horizontal swipe, then sends the user on to a login screen or the home screen. Swipes and timers
 * both become messages for autoFlipingHandler, which sets slide animations and then flips the
 * page, or opens login from the page tagged "2". The enter button instead posts a delayed message
 * to handlerDelay. toNextPage picks the target from the saved version name and user info, and the
 * home path can first download contacts once a day, with results coming back through downCallBack
 * and refreshHandler.
 */
package com.android.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ViewFlipper;

import cn.jpush.android.api.JPushInterface;

import com.android.app.global.UrlData;
import com.android.app.manager.ContactDownloadManager;
import com.android.app.manager.UserInfoManager;
import com.android.custom.MainApp;
import com.android.custom.MyManager;
import com.android.custom.util.StringUtil;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.android.util.Utils;
import com.android.util.net.NetworkUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;
import java.util.Map;

/**应用程序功能说明**/
public class DemonstrateActivity extends MyBaseActivity{
	public static final int DEMOSTRATE = 1;	//应用程序功能说明
	public static final int OPERATE_EXPLAIN = 2; // 操作说明
	
	public static final int TYPE_FIRST_DEMOSTATE = 1;	//第一次启动时显示
	public static final int TYPE_HELP_DEMOSTATE = 2;	//帮助时显示

	private Context mContext;
	private ViewFlipper mFlipper;
	private Button enterBtn;//进入按钮
	
	/**
	 * A fling counts as a page swipe only if it travels more than this many pixels along x and its
	 * x velocity, in pixels per second, is above FLING_MIN_VELOCITY.
	 */
	private static final int FLING_MIN_DISTANCE = 120;   //移动最小距离
	private static final int FLING_MIN_VELOCITY = 240;
	
	private GestureDetector mGestureDetector;
	
	/**想要自动flip到下一页，发送此消息即可*/
	private static final int TYPE_MSG_NEXT = 1;
	/**
	 * Both codes go to the same handler. NEXT is also what the five-second timer posts, while PRE
	 * comes only from a right swipe.
	 */
	private static final int TYPE_MSG_PRE = 2;
	@SuppressLint("HandlerLeak")
	private Handler autoFlipingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both pending codes are removed before handling, so at most one timed NEXT stays
			// queued and a swipe restarts the five-second countdown instead of adding a second
			// one.
			if (mFlipper.getCurrentView() != null) {
				autoFlipingHandler.removeMessages(TYPE_MSG_NEXT);
				autoFlipingHandler.removeMessages(TYPE_MSG_PRE);
				
				Animation inAni,outAni;
				switch (msg.what) {
				case TYPE_MSG_NEXT:
					inAni = inFromRightAnimation();
					mFlipper.setInAnimation(inAni);
					
					outAni = outToLeftAnimation();
					mFlipper.setOutAnimation(outAni);
					
					// Pages are identified by their view tag. A forward flip from the page tagged
					// "2" opens login instead of calling showNext, so the pages play through once
					// rather than wrapping.
					if ("2".equals(mFlipper.getCurrentView().getTag())) {
						startLoginActivity();
					} else {
						mFlipper.showNext();
						startFlipingDelayed();
					}
					break;
				case TYPE_MSG_PRE:
					inAni = inFromLeftAnimation();
					mFlipper.setInAnimation(inAni);
					
					outAni = outToRightAnimation();
					mFlipper.setOutAnimation(outAni);
					
					View view = mFlipper.getCurrentView();
					// A right swipe on the page tagged "0" does not move back, so the ViewFlipper
					// never wraps from the first page to the last. The timer is restarted either
					// way.
					if (view != null && !"0".equals(view.getTag())) {
						mFlipper.showPrevious();
					}
					//设置完上一页后应该重新开启自动播放
					autoFlipingHandler.sendEmptyMessageDelayed(TYPE_MSG_NEXT,5000);
					break;
				}
			}
		};
	};
	
	/** 初始化并填充ViewFlipper */
	private void initViewFlipperItems() {
		List<Integer> list = ObjectFactory.newArrayList();
		list.add(R.drawable.img1);
		list.add(R.drawable.img2);
		list.add(R.drawable.img3);
		
		int size = list.size();
		
		// With no child views there is nothing to show, so it goes straight on to login or home
		// and finishes. Otherwise the first flip is scheduled five seconds out.
		if (mFlipper.getChildCount() == 0) {
			//没有功能说明页时直接进入下一页面

				accessNextPage();
		} else {
			//开启自动翻页
			startFlipingDelayed();
		}
	}
	
	/**
	 * Slides the incoming page in from one parent width to the right over 500 ms, speeding up as
	 * it goes. It is paired with outToLeftAnimation for a forward flip.
	 */
	protected Animation inFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  +1.0f, 
				Animation.RELATIVE_TO_PARENT,  0.0f,  
				Animation.RELATIVE_TO_PARENT,  0.0f, 
				Animation.RELATIVE_TO_PARENT,  0.0f); 
		inFromRight.setDuration(500); 
		inFromRight.setInterpolator(new AccelerateInterpolator()); 
		return inFromRight; 
	} 
	
	protected Animation outToLeftAnimation() { 
		Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  0.0f, 
				Animation.RELATIVE_TO_PARENT, -1.0f,  
				Animation.RELATIVE_TO_PARENT,  0.0f, 
				Animation.RELATIVE_TO_PARENT,  0.0f); 
		outtoLeft.setDuration(500); 
		outtoLeft.setInterpolator(new AccelerateInterpolator()); 
		return outtoLeft; 
	}
	
	/**
	 * The mirror pair for a backward flip: the incoming page comes from one width to the left, and
	 * outToRightAnimation moves the outgoing page one width to the right, with the same 500 ms
	 * accelerating curve.
	 */
	protected Animation inFromLeftAnimation() { 
		Animation inFromLeft = new TranslateAnimation( Animation.RELATIVE_TO_PARENT,  -1.0f, 
				Animation.RELATIVE_TO_PARENT,  0.0f,  
				Animation.RELATIVE_TO_PARENT,  0.0f, 
				Animation.RELATIVE_TO_PARENT,  0.0f); 
		inFromLeft.setDuration(500); 
		inFromLeft.setInterpolator(new AccelerateInterpolator()); 
		return inFromLeft; 
	} 
	protected Animation outToRightAnimation() { 
		Animation outtoRight = new TranslateAnimation( Animation.RELATIVE_TO_PARENT,  0.0f, 
				Animation.RELATIVE_TO_PARENT, +1.0f,  
				Animation.RELATIVE_TO_PARENT,  0.0f, 
				Animation.RELATIVE_TO_PARENT,  0.0f); 
		outtoRight.setDuration(500); 
		outtoRight.setInterpolator(new AccelerateInterpolator()); 
		return outtoRight; 
	} 
	/** 设置延时后自动flip到下一页 */
	private void startFlipingDelayed() {
		// Each NEXT that is handled without leaving schedules another one, which forms the chain
		// that keeps the pages turning.
		autoFlipingHandler.sendEmptyMessageDelayed(TYPE_MSG_NEXT, 5 * 1000);
	}
	
	/** 跳转到下一页面并结束功能说明页面 */
	private void accessNextPage() {
		toNextPage();
		finish();
	}
	
	@Override
	public void initView(View view, Bundle savedInstanceState) {
		mFlipper = (ViewFlipper)findViewById(R.id.flipper);
		enterBtn = (Button)findViewById(R.id.enter_btn);
		// 初始化手势识别
		mGestureDetector = new GestureDetector(new MySimpleGesture());
		// Touches reach mGestureDetector through mOnTouchListener. Because the long-clickable flag
		// lets the view take the down event, the flipper keeps receiving the moves and the up that
		// make up a fling.
		mFlipper.setOnTouchListener(mOnTouchListener);
		// 设置可点击
		mFlipper.setLongClickable(true);
		
		view.findViewById(R.id.enter_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Compares the version saved under "versionName" with the installed one. Every
				// branch below posts SARTLOGIN, so a tap opens login two seconds later.
				String preVersionName = MyManager.getMyPreference().read("versionName", "");
				String currVersionName = Utils.getVersionName(mContext);
				if (!preVersionName.equals(currVersionName)) {
					// 跳转到登陆界面
					handlerDelay.sendEmptyMessageDelayed(SARTLOGIN, 2 * 1000);
				} else {
					Map<String, String> map = UserInfoManager.getInstance().getUserInfo();
					if (map.isEmpty()) { // 未登录
						// 跳转到登陆界面
						handlerDelay.sendEmptyMessageDelayed(SARTLOGIN, 2 * 1000);
					} else {
						handlerDelay.sendEmptyMessageDelayed(SARTLOGIN, 2 * 1000);
					}
				}
			}
		});
	}

	@Override
	public void initData(Bundle savedInstanceState) {
		initViewFlipperItems();
	}
	
	@Override
	public int getRootViewId() {
		// Besides returning the layout, this sets mContext, which later calls use for reading the
		// version and starting activities. It also runs the app initialisation and resets
		// "isLogin" and "hasGetDesk" to false.
		mContext = this;
		
		// 先执行初始化App方法
		MainApp.getApp().initApp();
		
		MyManager.getMyPreference().write("isLogin", false);
		MyManager.getMyPreference().write("hasGetDesk", false);
		return R.layout.p_demostrate;
	}
	
	/** 根据版本和登录信息，去登录页面或主页 */
	public void toNextPage() {
		// A saved version that differs from the installed one leads to login, and so does the
		// empty default when none is saved. Empty user info also leads to login, as does a "check"
		// value that is not exactly "true". Only a matching version with check "true" goes home.
		String preVersionName = MyManager.getMyPreference().read("versionName", "");
		String currVersionName = Utils.getVersionName(mContext);
		if (!preVersionName.equals(currVersionName)) {
			// 跳转到登陆界面
			startLoginActivity();
		} else {
			Map<String, String> map = UserInfoManager.getInstance().getUserInfo();
			if (map.isEmpty()) {// 未登录
				// 跳转到登陆界面
				startLoginActivity();
			} else {
				String check = MapUtil.getString(map, "check");
				if ("true".equals(check)) {
					//跳转到首页
					startHomeActivity();
				} else {
					// 跳转到登陆界面
					startLoginActivity();
				}
			}
		}
	}
	
	private void startLoginActivity() {
		// Exactly "AUTH_CODE" opens LoginSmsActivity. Any other value, including a missing one
		// cast to null, opens LoginActivity, and both paths finish this screen.
		String type = (String) UrlData.getUrlData().get("loginType");
		if ("AUTH_CODE".equals(type)) {
			IntentUtil.startActivity(mContext, LoginSmsActivity.class, null);
			finish();
		} else {
			IntentUtil.startActivity(mContext, LoginActivity.class, null);
			finish();
		}
	}
	
	/** 进入主页，当天第一次使用且联网时先更新通讯录 */
	private void initFirstUseInDay() {
		// When offline it goes straight home. When online, the date saved under "loginDay" is
		// compared with today's; only when they differ are contacts downloaded first, and home is
		// then opened from refreshHandler.
		if(!NetworkUtil.isConnected(mContext)) {
			startHomeActivity();
		} else {
			storeDay = MyManager.getMyPreference().read("loginDay", "");
			currentDay = StringUtil.getCurrentDate();
			if (storeDay.equals(currentDay)) {
				startHomeActivity();
			} else {
				downContact();
			}
		}
	}
	
	/**当天第一次登录，更新通讯录*/
	private void downContact() {
		String is_update_contact = getResources().getString(R.string.is_update_contact);
		setLoadingMsg(is_update_contact);
		// 显示"正在加载"的对话框
		showLoadingHandler.sendEmptyMessage(17);
		
		Map<String, String> map = UserInfoManager.getInstance().getUserInfo();
		// The download uses the saved user info and reports through downCallBack.
		ContactDownloadManager downManager = new ContactDownloadManager(map, downCallBack);
		downManager.downloadContact();
	}
	
	private String storeDay;
	private String currentDay;
	
	/**
	 * These are msg.what codes for handlerDelay: SARTLOGIN opens login, and SARTHOME runs the
	 * once-a-day contact check before going home.
	 */
	private final int SARTLOGIN = 0;
	private final int SARTHOME = 1;
	@SuppressLint("HandlerLeak")
	private Handler handlerDelay = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SARTLOGIN:
				startLoginActivity();
				break;
			case SARTHOME:
				initFirstUseInDay();
				break;
			default:
				break;
			}
		};
	};
	
	private final int REF_CONTACT_SUCCESS = 1;
	private final int REF_CONTACT_FAIL = 2;
	private ContactDownloadManager.DownContactCallBack downCallBack = new ContactDownloadManager.DownContactCallBack() {
		@Override
		public void downSuccess() {
			// Today's date is written to "loginDay" only on success, so after a failure the next
			// pass through initFirstUseInDay downloads again.
			String currDate = StringUtil.getCurrentDate();
			MyManager.getMyPreference().write("loginDay", currDate);
			refreshHandler.sendEmptyMessage(REF_CONTACT_SUCCESS);
		}
		
		@Override
		public void downException(String str) {
			// Results are posted to refreshHandler, whose handleMessage runs on the thread that
			// created this activity, rather than touching views here.
			refreshHandler.sendEmptyMessage(REF_CONTACT_FAIL);
			//关闭"正在加载"的对话框
			showLoadingHandler.sendEmptyMessage(18);
		}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REF_CONTACT_SUCCESS:
				String updateContactSuccess = getResources().getString(R.string.update_contact_success);
				setLoadingMsg(updateContactSuccess);
				
				startHomeActivity();
				break;
			case REF_CONTACT_FAIL:
				// On failure home still opens, but it reuses this activity's own intent with only
				// the target class changed, so its action, extras and flags carry over.
				Intent intent = getIntent();
				intent.setClass(mContext, HomeActivity.class);
				startActivity(intent);
				finish();
				break;
			default:
				break;
			}
		};
	};
	
	private void startHomeActivity() {
		Intent intent = new Intent(mContext, HomeActivity.class);
		// Only the action of the incoming intent is passed on; the extras are not copied to
		// HomeActivity.
		String action = getIntent().getAction();
		intent.setAction(action);
		startActivity(intent);
		
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	public String getLocalMacAddress() {   
	     WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);   
	     WifiInfo info = wifi.getConnectionInfo();
	     return info.getMacAddress();   
	}
	/**将触摸事件交给手势识别处理*/
	public View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return mGestureDetector.onTouchEvent(event);
		}
	};
	
	/**
	 * Turns horizontal flings into flip messages; e1 is the down event and e2 the up. A swipe from
	 * x=400 to x=200 at -800 px/s gives 200 > 120 and 800 > 240, so NEXT is sent. A 100-pixel
	 * swipe is ignored whatever its speed.
	 */
	class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {
		// 按下
		@Override
		public boolean onDown(MotionEvent e) {
			return super.onDown(e);
		}
		// 滑动
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// 向左滑动
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				autoFlipingHandler.sendEmptyMessage(TYPE_MSG_NEXT);
			} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				// 向右滑动
				autoFlipingHandler.sendEmptyMessage(TYPE_MSG_PRE);
			}
			// The flip is posted rather than run inline, and the superclass returns false, so the
			// fling is not reported as consumed.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// JPush is told when this screen pauses and resumes, matching the activity lifecycle.
		JPushInterface.onPause(mContext);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(mContext);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 离开功能说明页后不再自动翻页，也不再打开登录页
		autoFlipingHandler.removeCallbacksAndMessages(null);
		handlerDelay.removeCallbacksAndMessages(null);
	}
}
