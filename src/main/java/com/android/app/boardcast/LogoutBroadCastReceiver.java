/*
 * Handles the force-logout broadcast. When the action is "com.activity.forcelogout", it starts
 * AlertForceLogoutActivity as a MAIN/LAUNCHER intent in a new task, which a receiver's
 * non-Activity context requires. Any other action is ignored.
 */
package com.android.app.boardcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.app.ui.activity.AlertForceLogoutActivity;

public class LogoutBroadCastReceiver extends BroadcastReceiver {

    @Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.activity.forcelogout".equals(action)) {
			String category = "android.intent.category.LAUNCHER";
			String MyAction = "android.intent.action.MAIN";

			Intent i = new Intent(context, AlertForceLogoutActivity.class);

			i.setAction(MyAction);
			i.addCategory(category);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(i);
		}
	}

}
