/*
 * Shows chat images full screen, pages through them with horizontal swipes, and can save the shown
 * image to external storage. initData reads the image list and the tapped URL, moves the tapped
 * URL to the front, and adds one ImageView per URL to a ViewFlipper, setting each view's id to its
 * position. Flings post next or previous messages to a handler that sets slide animations, moves
 * the 1-based currentIndex, rebinds the save button to the new URL and updates the "n/total"
 * title. The save icon toggles a notice panel whose collect button downloads the bound image on a
 * background thread and writes it as a PNG named by the URL's MD5.
 */
package com.android.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.app.manager.image.AsyncImageLoaderUpload;
import com.android.custom.MyManager;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.Md5Util;
import com.android.util.UIUtils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;
import java.util.Map;

public class ShowChatPictureActivity extends MyBaseActivity {

	/**
	 * 画面详情
	 */
	public static final int DEMOSTRATE = 1;
	/**
	 * 操作说明
	 */
	public static final int OPERATE_EXPLAIN = 2;
	public static final int TYPE_FIRST_DEMOSTATE = 1;
	public static final int TYPE_HELP_DEMOSTATE = 2;
	
	private ViewFlipper mPicFlipper;
	private LinearLayout titleBackLayout;
	private ImageView rightPicButton;
	private TextView chatPicTitle;
	private LinearLayout dialogLayoutNotice;
	private static Button btnSetCollect;
	private static Button btnSetCancel;
	private String currentUrl;
	private Context context;
	
	/**
	 * 1-based position of the shown image, so its URL is imageUrls.get(currentIndex - 1) and the
	 * title reads currentIndex/size.
	 */
	private int currentIndex;
	private List<String> imageUrls;

	/**
	 * Minimum horizontal travel in pixels and speed in pixels per second before a fling counts as
	 * a page turn.
	 */
	private static final int FLING_MIN_DISTANCE = 120;
	private static final int FLING_MIN_VELOCITY = 240;

	/**
	 * Message codes for paging forward and backward.
	 */
	private static final int TYPE_MSG_NEXT = 1;
	private static final int TYPE_MSG_PRE = 2;

	private GestureDetector mGestureDetector;

	@SuppressLint("HandlerLeak")
	private Handler autoFlipingHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mPicFlipper.getCurrentView() != null) {
				// 当用户点击频率过快的情况下，移除之前的而只显示最后的
				autoFlipingHandler.removeMessages(TYPE_MSG_NEXT);
				autoFlipingHandler.removeMessages(TYPE_MSG_PRE);
				switch (msg.what) {
				case TYPE_MSG_NEXT:
					mPicFlipper.setInAnimation(inFromRightAnimation());
					mPicFlipper.setOutAnimation(outToLeftAnimation());
					// View ids equal list positions, so this stops paging past the last child.
					// With 3 images, from view 1 the index goes from 2 to 3, URL 2 is bound and
					// the title becomes "3/3".
					if (mPicFlipper.getCurrentView().getId() != mPicFlipper
							.getChildCount() - 1) {
						currentIndex++;
						String imageUrl =imageUrls.get(currentIndex - 1);
						bindSaveButton(imageUrl);
						chatPicTitle.setText(currentIndex+"/"+imageUrls.size());
						mPicFlipper.showNext();
					}
					break;

				case TYPE_MSG_PRE:

					mPicFlipper.setInAnimation(inFromLeftAnimation());
					mPicFlipper.setOutAnimation(outToRightAnimation());

					View currentView = mPicFlipper.getCurrentView();
					// Id 0 is the first image, so paging back stops there. From view 2 the index
					// goes from 3 to 2 and URL 1 is bound.
					if (currentView != null && currentView.getId() != 0) {
						currentIndex--;
						String imageUrl =imageUrls.get(currentIndex - 1);
						bindSaveButton(imageUrl);
						chatPicTitle.setText(currentIndex+"/"+imageUrls.size());
						mPicFlipper.showPrevious();
					}
					break;
				default:
					break;
				}
			}
		};
	};
	
public  View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Hands every touch to the gesture detector. setLongClickable in initView keeps the
			// flipper receiving the move and up events after the initial down.
			return mGestureDetector.onTouchEvent(event);
		}
	};
	
	
	public View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ShowChatPictureActivity.this.finish();
		}
	};
	
	public View.OnClickListener saveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(dialogLayoutNotice.getVisibility() == View.VISIBLE){
				dialogLayoutNotice.setVisibility(View.GONE);
			}else{
				dialogLayoutNotice.setVisibility(View.VISIBLE);
			}	
		}
	};
	
	@Override
	public int getRootViewId() {
		return R.layout.p_show_chat_pic;
	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		context = this;
		titleBackLayout = (LinearLayout) rootView.findViewById(R.id.back_layout);
		
		mPicFlipper = (ViewFlipper) rootView.findViewById(R.id.pic_flipper);
		
		chatPicTitle = (TextView) rootView.findViewById(R.id.chat_pic_title);
		dialogLayoutNotice = (LinearLayout)rootView.findViewById(R.id.dialog_layout_notice);
		btnSetCollect = (Button) findViewById(R.id.btn_setFav);
		btnSetCancel = (Button) findViewById(R.id.btn_cancel_set);
		
		rightPicButton = (ImageView) rootView.findViewById(R.id.chat_pic_save);
		mGestureDetector = new GestureDetector(new MySimpleGesture());
		mPicFlipper.setOnTouchListener(mOnTouchListener);
		mPicFlipper.setLongClickable(true);
		titleBackLayout.setOnClickListener(mOnClickListener);
		rightPicButton.setOnClickListener(saveClickListener);
		btnSetCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(dialogLayoutNotice.getVisibility() == View.VISIBLE){
					dialogLayoutNotice.setVisibility(View.GONE);
				}
			}
		});
		RelativeLayout topLayout = (RelativeLayout) rootView.findViewById(R.id.top_layout);		
		setBackColor(topLayout);
	}
	
	/**
	 * Replaces the collect button's listener each time the shown image changes, so the button
	 * saves the image on screen. The toast appears as soon as the save thread starts, not after it
	 * finishes.
	 */
	public void bindSaveButton(final String imageUrl) { 
		btnSetCollect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveImage(imageUrl);
				String localPath = Environment.getExternalStorageDirectory()+"/CorpUMSApp/image/";
				UIUtils.showToast(context, "图片已保存至"+localPath+"文件夹");
				dialogLayoutNotice.setVisibility(View.GONE);
			}
		});
    }  	
	
	@Override
	public void initData(Bundle savedInstanceState) {
		Map<String,Object> propertyMap = (Map<String, Object>) IntentUtil.getData(getIntent());
		
		imageUrls = MapUtil.getList(propertyMap, "imageList");
		currentUrl = MapUtil.getString(propertyMap, "url");

		// The list must be reordered before the flipper is filled, so that view ids match list
		// positions.
		initImageUrl();
		initViewFlipperItems();
	}

	/** 将当前图片移到列表首位并显示序号 */
	private void initImageUrl() {
		// If the tapped URL is found it is moved to the front and the rest keep their order:
		// [a,b,c] with c tapped becomes [c,a,b], titled "1/3". If it is not found the list is
		// unchanged, but that URL is still bound to the save button. An empty list leaves the
		// title unset.
		currentIndex = imageUrls.indexOf(currentUrl);
		if (currentIndex != -1) {
			imageUrls.remove(currentUrl);
			imageUrls.add(0, currentUrl);
		}
		currentIndex = 1;
		if (imageUrls.size() > 0) {
			chatPicTitle.setText(currentIndex+"/"+imageUrls.size());
		}
		bindSaveButton(currentUrl);
    }
	
	private void initViewFlipperItems() {
	
		for (int i = 0; i < imageUrls.size(); i++) {
			String imageUrl = imageUrls.get(i);
			ImageView imageView = new ImageView(this);
			// The position id is what the paging handler checks to find the first and last views.
			imageView.setId(i);			
			MyManager.getAsyncImageManager().loadImage(imageUrl, imageView);
			mPicFlipper.addView(imageView, i, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
		}
	}

	protected Animation inFromRightAnimation() {

		// Slides in from one parent width to the right to its resting place over 500 ms, speeding
		// up; the other three animations mirror this for the remaining directions.
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				+1.0f, Animation.RELATIVE_TO_PARENT, +0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	protected Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				+0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(500);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;

	}

	protected Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(500);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	protected Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				+0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(500);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}
	
	/**
	 * Runs on its own thread so the download does not block the UI. It writes only when external
	 * storage is present, and hashing the URL means saving the same image again reuses one file
	 * name.
	 */
	private static void saveImage(final String imgUrl) {
	
		new Thread(new Runnable() {
			@Override
			public void run() {
				Drawable drawable = AsyncImageLoaderUpload
						.GetDrawableByUrl(imgUrl);

				if (AsyncImageLoaderUpload.isSdPresent()) {
					Md5Util md5Util = new Md5Util();
					String localURL = md5Util.md5CodeCommon(imgUrl);
					String localPath = Environment.getExternalStorageDirectory()+"/CorpUMSApp/image/";
					String localFilename = localURL+".png";
					AsyncImageLoaderUpload.saveBitmap(drawable,localPath,localFilename);
				}
			}
		}).start();
	}

	class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) { // 按下的是时候执行
			return super.onDown(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) { // 抬起的时候执行
			// A finger moving left shows the next image. Down at x=400 and up at x=250 is 150 px,
			// which is more than 120, so with |velocityX| above 240 it pages forward; the reverse
			// direction pages back.
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) { // 向左滑动
				autoFlipingHandler.sendEmptyMessage(TYPE_MSG_NEXT);
			} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				autoFlipingHandler.sendEmptyMessage(TYPE_MSG_PRE);
			}

			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

}
