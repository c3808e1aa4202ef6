/*
 * Non-cancelable recording overlay that switches between a volume view and a cancel hint.
 * showCancel and showSound store the wanted mode in the showCancel field even before the views
 * exist. setupView replays that flag once the layout is inflated, so calls made before display are
 * not lost. setVoiceSize does nothing until the views have been found.
 */
package com.android.app.ui.fragment.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalravel.umsapp.aphone.appid1.R;

/**
 * 录音对话框：录音时显示音量和时长，手指移到取消区域时显示取消提示。
 * 显示是异步的，下面的方法可能在界面创建前就被调用，所以都先判断控件是否存在。
 */
public class VoiceRecordDialog extends MyBaseDialog {

	/** 音量图片，按音量从小到大 **/
	private static final int[] SOUNDS = { R.drawable.sound1, R.drawable.sound2, R.drawable.sound3,
			R.drawable.sound4, R.drawable.sound5, R.drawable.sound6, R.drawable.sound7 };
	/** 最大音量（MediaRecorder.getMaxAmplitude 的上限） **/
	private static final double MAX_AMPLITUDE = 32767;

	private View soundsLayout;
	private View cancelLayout;
	private ImageView voiceImage;
	private TextView audioTime;
	private boolean showCancel = false;

	public VoiceRecordDialog() {
		super();
	}

	@Override
	public void setupView(View rootView, Bundle bundle) {
		soundsLayout = rootView.findViewById(R.id.dialog_sounds);
		cancelLayout = rootView.findViewById(R.id.dialog_cancle);
		voiceImage = (ImageView) rootView.findViewById(R.id.voice_dialog_img);
		audioTime = (TextView) rootView.findViewById(R.id.audio_time);
		if (showCancel) {
			showCancel();
		} else {
			showSound();
		}
	}

	@Override
	public void setupData(Bundle bundle) {
	}

	/**
	 * 刷新音量和录音时长
	 * 
	 * @param amplitude
	 *            音量 0..32767
	 * @param recordSeconds
	 *            已录音秒数
	 */
	public void setVoiceSize(double amplitude, float recordSeconds) {
		if (voiceImage == null) {
			return;
		}
		// Maps the amplitude to one of the seven images. Dividing by MAX_AMPLITUDE + 1 keeps the
		// top value below 7: 32767 * 7 / 32768 = 6.99 gives index 6, and 16000 gives 3.42, which
		// is index 3.
		int index = (int) (amplitude * SOUNDS.length / (MAX_AMPLITUDE + 1));
		// The clamp keeps negative or over-range amplitudes from indexing outside the array.
		voiceImage.setImageResource(SOUNDS[Math.max(0, Math.min(index, SOUNDS.length - 1))]);
		// Seconds are truncated, so 2.9 shows as 2.
		audioTime.setText((int) recordSeconds + "″");
	}

	/**
	 * 显示取消发送提示
	 */
	public void showCancel() {
		showCancel = true;
		// Both layouts are looked up together in setupView, so checking one stands for both.
		if (soundsLayout != null) {
			soundsLayout.setVisibility(View.GONE);
			cancelLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 显示音量
	 */
	public void showSound() {
		showCancel = false;
		if (soundsLayout != null) {
			soundsLayout.setVisibility(View.VISIBLE);
			cancelLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public int getConvertViewId() {
		return R.layout.d_voice_record;
	}

	@Override
	public int getTheme() {
		return MYTHEME1;
	}

	@Override
	public boolean cancelable() {
		return false;
	}
}
