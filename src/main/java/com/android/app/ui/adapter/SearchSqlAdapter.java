/*
 * Shows contact search results straight from a database Cursor. The Cursor must supply "_id",
 * "name" and "mobile" columns. newView inflates the layout id passed to the constructor, and
 * bindView fills it from the current cursor row. bindView also looks the contact up again by
 * mobile number to load its avatar. Tapping a row opens ContactDetailActivity with that contact's
 * map plus an "enterdetail" value of "contact".
 */
package com.android.app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.app.db.ContactsDB;
import com.android.app.manager.AvastarManager;
import com.android.app.ui.activity.ContactDetailActivity;
import com.android.framework.util.IntentUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.Map;

public class SearchSqlAdapter extends CursorAdapter
{
    private AvastarManager avastarManager;

    /** 上下文 **/
    private Context mContext;

    /** 按手机号查到的联系人 **/
    private Map<String, String> contactMap;

    /**
     * Layout resource inflated for each new row by newView.
     */
    int res_layout;

    public SearchSqlAdapter(Context context, Cursor c, int layout)
    {
        super(context, c);
        mContext = context;
        res_layout = layout;
        avastarManager = new AvastarManager();
    }

    /**
     * 安卓原生数据类型-------cursor（游标）
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {

        LinearLayout header = (LinearLayout) view.findViewById(R.id.section);
        RelativeLayout contactLayout = (RelativeLayout) view.findViewById(R.id.rl_main_cons);
        ImageView searthImageView = (ImageView) view.findViewById(R.id.contact_avastar);
        final TextView accountTextName = (TextView) view.findViewById(R.id.account_name);
        final TextView accountIdText = (TextView) view.findViewById(R.id.account_id);
        final TextView accountTextPhone = (TextView) view.findViewById(R.id.account_tel);
        CheckBox checknox = (CheckBox) view.findViewById(R.id.lvitem_cb);

        // The shared row layout also carries a checkbox and a section header, but search results
        // show neither.
        checknox.setVisibility(View.INVISIBLE);
        // 设置部分标题为空隐藏
        header.setVisibility(View.GONE);
        accountIdText.setText(cursor.getString(cursor.getColumnIndex("_id")));
        accountTextName.setText(cursor.getString(cursor.getColumnIndex("name")));
        accountTextPhone.setText(cursor.getString(cursor.getColumnIndex("mobile")));

        // Finds the full contact map by the mobile number just shown, so AvastarManager can choose
        // that contact's picture.
        contactMap = ContactsDB.getInstance(mContext).selectContactByMobile(accountTextPhone.getText().toString());

        avastarManager.setPersonAvastar(searthImageView, contactMap);

        contactLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // contactMap is a single field overwritten by every bindView call. The click
                // therefore queries again using this row's displayed number instead of reading the
                // field, which may by then belong to another row.
                contactMap = ContactsDB.getInstance(mContext).selectContactByMobile(accountTextPhone.getText().toString());
                contactMap.put("enterdetail", "contact");
                IntentUtil.startActivity(mContext, ContactDetailActivity.class, contactMap);
            }
        });

    }

    /**
     * 加载列表项布局
     */
    @Override
    public View newView(Context context, Cursor c, ViewGroup parent)
    {

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return li.inflate(res_layout, parent, false);
    }

}
