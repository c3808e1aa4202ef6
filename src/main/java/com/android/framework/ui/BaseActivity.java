package com.android.framework.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.android.util.ActivityStack;

/**
 * <B>description : Activity基类</B>
 * <li>onCreate: the activity stack, mFragmentHelper, then getRootViewId() (before the layout is
 * inflated), setContentView(root), initView(root, saved) and initData(saved).</li>
 */
public abstract class BaseActivity extends FragmentActivity
{
    protected FragmentHelper mFragmentHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        mFragmentHelper = new FragmentHelper(getSupportFragmentManager());
        int rootViewId = getRootViewId();
        View rootView = LayoutInflater.from(this).inflate(rootViewId, null);
        setContentView(rootView);
        initView(rootView, savedInstanceState);
        initData(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    public void showDialog(String tag, DialogFragment dialog)
    {
        mFragmentHelper.showDialog(tag, dialog);
    }

    /** 布局id; runs first in onCreate */
    public abstract int getRootViewId();

    public abstract void initView(View rootView, Bundle savedInstanceState);

    public abstract void initData(Bundle savedInstanceState);
}
