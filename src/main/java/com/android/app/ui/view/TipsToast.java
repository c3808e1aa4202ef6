/*
 * Builds a centered toast from an inflated layout with a message and an icon. setIcon and setText
 * look up their views inside the view that makeText sets, so they only work on a toast made
 * through makeText.
 */
package com.android.app.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalravel.umsapp.aphone.appid1.R;

/**
 * 屏幕中间的图标加文字提示（d_message_tips），如“录音时间太短”。
 */
public class TipsToast extends Toast {

    public TipsToast(Context context) {
        super(context);
    }

    public static TipsToast makeText(Context context, int resId, int duration) {
        TipsToast tipsToast = new TipsToast(context);
        // With no parent, the root of d_message_tips keeps its own sizes instead of being fitted
        // to a container.
        View tipsView = LayoutInflater.from(context).inflate(R.layout.d_message_tips, null);
        ((TextView) tipsView.findViewById(R.id.tips_msg)).setText(resId);
        tipsToast.setView(tipsView);
        // Zero offsets keep the tip exactly in the screen's center.
        tipsToast.setGravity(Gravity.CENTER, 0, 0);
        tipsToast.setDuration(duration);
        return tipsToast;
    }

    public void setIcon(int iconResId) {
        ((ImageView) getView().findViewById(R.id.tips_icon)).setImageResource(iconResId);
    }

    /**
     * Toast 自带的 setText 只认 Toast.makeText 建的提示，这里改写 tips_msg
     */
    @Override
    public void setText(int resId) {
        ((TextView) getView().findViewById(R.id.tips_msg)).setText(resId);
    }
}
