/*
 * Shows one reminder passed in the intent and the people who have and have not confirmed it.
 * initData fills the header from the intent map, shows any cached detail from GlobalDB, then
 * always asks the server through api_0041 and caches a successful answer before showing it.
 * setDetailData turns the answer into three typed rows for RemindDetailAdapter and recomputes the
 * bottom bar from the number of unconfirmed members. The bottom bar can be clicked only in its
 * revoke state; a successful api_0043 call broadcasts a cancel and a list refresh, then finishes.
 */
package com.android.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.android.app.db.GlobalDB;
import com.android.app.global.UrlData;
import com.android.app.manager.MessageManager;
import com.android.app.manager.UserInfoManager;
import com.android.app.ui.adapter.RemindDetailAdapter;
import com.android.common.http.HttpController;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.custom.util.TimeUtil;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.android.util.UIUtils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;
import java.util.Map;

/**
 * 提醒详情：提醒内容和未收到/未确认/已确认的人员。发送人在提醒到期前可以撤销。
 */
public class RemindDetail extends MyBaseActivity {
    /**
     * Kept for the handler callbacks, where this refers to the anonymous handler.
     */
    private Context mContext;
    /**
     * Intent data; setRemindEnd reads dateAlert and senderId from it on every call.
     */
    private Map<String, String> remindItem;
    private String alertId;
    /**
     * The current user's id: sent with the detail request and compared with senderId to allow
     * revoking.
     */
    private String memberId;
    private RemindDetailAdapter remindDetailAdapter;
    /**
     * Enabled only in the revoke state, so clicks in the other states never reach revokeRemind.
     */
    private View remindEnd;
    private TextView remindEndText;

    /**
     * 详情中的人员分类，顺序即显示顺序
     */
    private static final String[] MEMBER_TYPES = {"unreceivedMembers", "unconfirmedMembers",
            "confirmedMembers"};

    @Override
    public int getRootViewId() {
        return R.layout.p_remind_detail;
    }

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        mContext = this;
        remindEnd = rootView.findViewById(R.id.remind_end);
        remindEndText = (TextView) rootView.findViewById(R.id.remind_end_text);
        ListView detailList = (ListView) rootView.findViewById(R.id.remind_detail_list);
        // Starts with no data; rows arrive through setDetailData.
        remindDetailAdapter = new RemindDetailAdapter(mContext, null);
        detailList.setAdapter(remindDetailAdapter);
        rootView.findViewById(R.id.back_layout).setOnClickListener(onClickListener);
        remindEnd.setOnClickListener(onClickListener);
        setBackColor((RelativeLayout) rootView.findViewById(R.id.top_layout));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initData(Bundle savedInstanceState) {
        remindItem = (Map<String, String>) IntentUtil.getData(getIntent());
        alertId = MapUtil.getString(remindItem, "alertId");
        memberId = MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), "memberId");

        ((TextView) findViewById(R.id.remind_out_content_title)).setText(
                MapUtil.getString(remindItem, "title"));
        ((TextView) findViewById(R.id.remind_out_content_text)).setText(
                MapUtil.getString(remindItem, "content"));
        ((TextView) findViewById(R.id.remind_out_sent_name)).setText(
                MapUtil.getString(remindItem, "senderName"));
        ((TextView) findViewById(R.id.remind_out_content_time)).setText(
                TimeUtil.utc2Time(MapUtil.getLong(remindItem, "dateAlert")));
        // The first bar state uses the count from the intent; it is replaced once detail arrives.
        setRemindEnd(MapUtil.getInt(remindItem, "countUnconfirmed"));

        // 先显示缓存的详情，再向服务器请求
        Map<String, String> detailMap = GlobalDB.getInstance(mContext).getRemindDetail(alertId);
        if (!detailMap.isEmpty()) {
            setDetailData(detailMap);
        }
        // The request runs even when cached detail was shown, so the screen ends on server data
        // when the call succeeds.
        requestRemindDetail();
    }

    /**
     * 底部状态：已过期显示提醒已结束，发送人可撤销，全部确认时显示已全部确认
     */
    private void setRemindEnd(int unconfirmedCount) {
        // Each call resets the bar to visible and disabled first. Checks run in order: expiry,
        // sender, then all confirmed. An expired reminder shows the ended text even to its sender.
        remindEnd.setVisibility(View.VISIBLE);
        remindEnd.setEnabled(false);
        if (TimeUtil.getCurrentUtcTime() > MapUtil.getLong(remindItem, "dateAlert")) {
            remindEndText.setText(R.string.remind_end);
        } else if (memberId.equals(MapUtil.getString(remindItem, "senderId"))) {
            remindEndText.setText(R.string.revoke);
            remindEnd.setEnabled(true);
        } else if (unconfirmedCount == 0) {
            remindEndText.setText(R.string.all_confirm);
        } else {
            remindEnd.setVisibility(View.GONE);
        }
    }

    /**
     * Always builds three rows in MEMBER_TYPES order; each row holds that group's raw JSON string
     * under "members", which may be empty.
     */
    private void setDetailData(Map<String, String> detailMap) {
        List<Map<String, String>> detailList = ObjectFactory.newArrayList();
        for (String type : MEMBER_TYPES) {
            Map<String, String> typeMap = ObjectFactory.newHashMap();
            typeMap.put("type", type);
            typeMap.put("members", MapUtil.getString(detailMap, type));
            detailList.add(typeMap);
        }
        remindDetailAdapter.setListGridData(detailList);
        // When parsing gives null, the unconfirmed count is taken as 0, which can show the
        // all-confirmed state.
        JSONArray unconfirmed = JSON.parseArray(MapUtil.getString(detailMap, "unconfirmedMembers"));
        setRemindEnd(unconfirmed == null ? 0 : unconfirmed.size());
    }

    private void requestRemindDetail() {
        Map<String, String> paramsMap = ObjectFactory.newHashMap();
        paramsMap.put("alertId", alertId);
        paramsMap.put("memberId", memberId);
        String remindDetailUrl = (String) UrlData.getUrlData().get("api_0041");
        HttpAsyncTask task = TaskFactory.createTask(remindDetailHandler, remindDetailUrl, paramsMap);
        HttpController.getInstance().execute(task);
    }

    private MyBaseHttpHandler remindDetailHandler = new MyBaseHttpHandler() {
        @Override
        protected void onMessageHandle(Message msg) {
            // Every value is turned into a string, and alertId and corpId are added, before the
            // map is saved and shown.
            Map<String, Object> resultMap = (Map<String, Object>) msg.obj;
            if ("0".equals(MapUtil.getString(resultMap, "errcode"))) {
                Map<String, String> detailMap = ObjectFactory.newHashMap();
                for (String key : resultMap.keySet()) {
                    detailMap.put(key, MapUtil.getString(resultMap, key));
                }
                detailMap.put("alertId", alertId);
                detailMap.put("corpId", MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), "corpId"));
                // Saved before it is shown, so the next visit can show this detail from the cache
                // at once.
                GlobalDB.getInstance(mContext).saveRemindDetail(detailMap);
                setDetailData(detailMap);
            } else {
                // Any errcode other than "0" shows errmsg and leaves the current display as it is.
                UIUtils.showToast(mContext, MapUtil.getString(resultMap, "errmsg"));
            }
        }
    };

    /**
     * 撤销提醒
     */
    private void revokeRemind() {
        Map<String, String> paramsMap = ObjectFactory.newHashMap();
        paramsMap.put("alertId", alertId);
        String revokeUrl = (String) UrlData.getUrlData().get("api_0043");
        HttpAsyncTask task = TaskFactory.createTask(revokeHandler, revokeUrl, paramsMap);
        HttpController.getInstance().execute(task);
    }

    private MyBaseHttpHandler revokeHandler = new MyBaseHttpHandler() {
        @Override
        protected void onMessageHandle(Message msg) {
            Map<String, Object> resultMap = (Map<String, Object>) msg.obj;
            if ("0".equals(MapUtil.getString(resultMap, "errcode"))) {
                // 取消该提醒的闹钟，并刷新提醒列表
                Intent cancelIntent = new Intent();
                cancelIntent.setAction(MessageManager.REMINDCANCLE);
                // The cancel broadcast carries the whole reminder map as JSON under "Msg".
                cancelIntent.putExtra("Msg", JSON.toJSONString(remindItem));
                sendBroadcast(cancelIntent);
                Intent refreshIntent = new Intent();
                refreshIntent.setAction(MessageManager.ALERTFRAGMENTACTION);
                sendBroadcast(refreshIntent);
                // The screen closes only after the server accepts the revoke; on failure it stays
                // open with a toast.
                finish();
            } else {
                UIUtils.showToast(mContext, MapUtil.getString(resultMap, "errmsg"));
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the back area and the bottom bar use this listener.
            switch (v.getId()) {
                case R.id.back_layout:
                    finish();
                    break;
                case R.id.remind_end:
                    revokeRemind();
                    break;
            }
        }
    };
}
