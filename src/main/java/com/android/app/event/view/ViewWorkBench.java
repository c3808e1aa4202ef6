package com.android.app.event.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.android.app.ui.fragment.WorkbenchListGridlayoutFragment;
import com.jalravel.umsapp.aphone.appid1.R;

public class ViewWorkBench extends BaseView {


    public ViewWorkBench(String viewStr, Context mContext) {
        super(viewStr, mContext);
    }


    @Override
    public void render() {
        fragmentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same transaction as the other view events; only the fragment class differs, so a
                // new page needs both a target branch in EventFactory and a class like this one.
                Fragment contentFragment = mFragmentHelper.findFragment(WorkbenchListGridlayoutFragment.class);
                FragmentTransaction fragmentTransaction = fragmentActivity.getSupportFragmentManager()
                        .beginTransaction();
                fragmentTransaction.replace(R.id.f_center_content,contentFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
    }

}
