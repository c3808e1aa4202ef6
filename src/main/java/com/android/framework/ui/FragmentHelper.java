package com.android.framework.ui;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * <B>description : Fragment辅助类</B>
 * <li>Finds fragments by their class name as tag and shows dialogs on one FragmentManager.</li>
 */
public class FragmentHelper
{
    private FragmentManager mFragmentManager;

    public FragmentHelper(FragmentManager fragmentManager)
    {
        mFragmentManager = fragmentManager;
    }

    /**
     * Returns the fragment added under the class name as tag, else a new instance built through
     * the public no-arg constructor.
     */
    public Fragment findFragment(Class<? extends Fragment> clazz)
    {
        Fragment fragment = mFragmentManager.findFragmentByTag(clazz.getName());
        if (fragment == null)
        {
            try
            {
                fragment = clazz.newInstance();
            }
            catch (Exception e)
            {
                throw new RuntimeException("cannot create fragment " + clazz.getName(), e);
            }
        }
        return fragment;
    }

    public void showDialog(String tag, DialogFragment dialog)
    {
        dialog.show(mFragmentManager, tag);
    }
}
