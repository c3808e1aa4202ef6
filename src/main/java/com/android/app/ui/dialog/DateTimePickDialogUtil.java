/*
 * Shows an AlertDialog holding a date picker and a 24-hour time picker, both preset from the
 * initial text, and on the positive button writes the picked moment into the given EditText
 * through TimeUtil.getDateTime. The constructor only stores the activity and the initial text.
 * Each dateTimePicKDialog call inflates a fresh layout and replaces the picker fields, so the
 * click listener reads the pickers from the latest call. The negative button leaves the EditText
 * unchanged.
 */
package com.android.app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.android.custom.util.TimeUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.Calendar;

/**
 * 日期时间选择对话框：确定后按 TimeUtil.getDateTime 的格式写入输入框
 */
public class DateTimePickDialogUtil {
	private Activity activity;
	private String initDateTime;
	private DatePicker datePicker;
	private TimePicker timePicker;

	/**
	 * @param initDateTime
	 *            初始时间，TimeUtil.getDateTime 格式
	 */
	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	/**
	 * 弹出日期时间选择框
	 * 
	 * @param inputDate
	 *            选择结果写入的输入框
	 */
	public AlertDialog dateTimePicKDialog(final EditText inputDate) {
		View dateTimeLayout = activity.getLayoutInflater().inflate(R.layout.d_common_datetime, null);
		datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datepicker);
		timePicker = (TimePicker) dateTimeLayout.findViewById(R.id.timepicker);

		// Parsing is left to TimeUtil. The Calendar month is 0-based, like the DatePicker month,
		// so it passes through with no adjustment.
		Calendar calendar = TimeUtil.getCalendarByInintData(initDateTime);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		AlertDialog dialog = new AlertDialog.Builder(activity).setView(dateTimeLayout)
				.setPositiveButton(R.string.dialog_positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Seconds are fixed at 0 so no leftover seconds from the current time
						// reach the text; this set call does not reset the milliseconds.
						Calendar selected = Calendar.getInstance();
						selected.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
						inputDate.setText(TimeUtil.getDateTime(selected.getTime()));
					}
				}).setNegativeButton(R.string.dialog_negative, null).show();
		// show() was already called in the builder chain, so the returned dialog is on screen.
		return dialog;
	}
}
