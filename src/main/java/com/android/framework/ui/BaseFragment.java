package com.android.framework.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * <B>description : Fragment基类</B>
 * <li>onCreateView: getRootViewId() first, then the inflated root goes to initView and
 * initData.</li>
 */
public abstract class BaseFragment extends Fragment
{
    /** The host activity, set in onAttach. */
    protected Activity mActivity;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        int rootViewId = getRootViewId();
        View rootView = inflater.inflate(rootViewId, container, false);
        initView(rootView, savedInstanceState);
        initData(savedInstanceState);
        return rootView;
    }

    public abstract int getRootViewId();

    public abstract void initView(View rootView, Bundle savedInstanceState);

    public abstract void initData(Bundle savedInstanceState);
}
