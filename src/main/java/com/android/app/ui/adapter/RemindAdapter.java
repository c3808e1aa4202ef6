/*
 * Binds a list of reminder maps to swipeable rows, each a RemindSlideView wrapping the a_remind
 * layout with a cached ViewHolder. getRemindConfirm classifies each reminder as expired, fully
 * confirmed or partly confirmed. getView uses that class to pick colours and confirmation labels
 * and to decide whether revoking is allowed. Revoke and hide share the same steps: a cancel
 * broadcast carrying the reminder as JSON, removal from the list, a redraw, then a server request
 * to an endpoint looked up in the URL table. A parallel MessageItem list, one per map, remembers
 * the slide view last bound at each position.
 */
package com.android.app.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.app.db.ContactsDB;
import com.android.app.global.UrlData;
import com.android.app.manager.UserInfoManager;
import com.android.app.ui.view.CircleImageView;
import com.android.app.ui.view.RemindSlideView;
import com.android.common.http.HttpController;
import com.android.common.http.HttpHandler;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.custom.util.TimeUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 提醒消息适配器
 */
public class RemindAdapter extends BaseAdapter{
    private Context mContext;
    /**
     * Built with one entry per map in remindListData and indexed by the same position in getView
     * and getItem.
     */
    private List<MessageItem> mMessageItems = new ArrayList<MessageItem>();
    private LayoutInflater mInflater;
    /**
     * The caller's list object itself; revoke and hide remove entries from it directly.
     */
    private List<Map<String,String>> remindListData;
    
    /**
     * 消息对象
     */
    public class MessageItem{
        public RemindSlideView remindSlideView;
    }
    
    /**
     * 消息Adapter
     * @param context
     * @param listItems 消息列表
     */
    public RemindAdapter(Context context, List<Map<String,String>> listItems)
    {
        mContext = context;
        remindListData = listItems;
        if(mContext != null)
        {
            int size = listItems.size();
            for(int i=0;i<size;i++){
                MessageItem mItem = new MessageItem();
                mMessageItems.add(mItem);
            }
            mInflater = LayoutInflater.from(mContext);
        }
    }
    
    @Override
    public int getCount()
    {
        // The count comes from the map list; null data yields zero rows.
        return remindListData == null ? 0 : remindListData.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mMessageItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    /**
     * Result codes returned by getRemindConfirm and compared in getView.
     */
    private final int TIMEOUT = 0;
    private final int ALLCONFIRM = 1;
    private final int NOTALLCONFIRM = 2;
    
    /**
     * The expiry check comes first: once the current UTC time is past dateAlert, the result is
     * TIMEOUT regardless of confirmations. Otherwise zero unconfirmed gives ALLCONFIRM and any
     * other count gives NOTALLCONFIRM; for example, a future alert with 2 unconfirmed yields
     * NOTALLCONFIRM.
     */
    public int getRemindConfirm(Map<String,String> listItem){
        long dateAlert = MapUtil.getLong(listItem, "dateAlert");//提醒日期
        long currentTime = TimeUtil.getCurrentUtcTime();//当前日期
        int countUnconfirmed = MapUtil.getInt(listItem, "countUnconfirmed");//未确认总数
        return currentTime>dateAlert?TIMEOUT:countUnconfirmed==0?ALLCONFIRM:NOTALLCONFIRM;
    
    }
    
    @SuppressWarnings("Incorrect Article")
    public void setRemindListData(List<Map<String,String>> listItems){
        // Replaces the data, then rebuilds one MessageItem per new map. A null list throws at
        // size().
        remindListData = listItems;
        this.notifyDataSetChanged();
        mMessageItems.clear();
        int size = listItems.size();
        for(int i=0;i<size;i++){
            MessageItem mItem = new MessageItem();
            mMessageItems.add(mItem);
        }
        
    }

    /**
     * Caches child views looked up once per inflated row. holder_revoke and holder_hide are cast
     * to RelativeLayout and stored as ViewGroup.
     */
    static class ViewHolder
    {
        RelativeLayout remind_item;
        View remind_content_view_top;
        CircleImageView remind_content_icon;
        TextView sent_name;
        TextView remind_title;
        TextView remind_text;
        TextView remind_time;
        TextView remind_persons;//当前提醒只有部分人确认
        RelativeLayout remind_all_persons;
        ViewGroup holder_revoke;//撤销群发提醒
        ViewGroup holder_hide;//隐藏提醒
        
        public ViewHolder(View view){
            this.remind_item = (RelativeLayout) view.findViewById(R.id.remind_item);
            this.remind_content_view_top = view.findViewById(R.id.remind_content_view_top);
            this.remind_content_icon = (CircleImageView) view.findViewById(R.id.remind_content_icon);
            this.sent_name = (TextView) view.findViewById(R.id.remind_sent_name);
            this.remind_title = (TextView) view.findViewById(R.id.remind_content_title);
            this.remind_text = (TextView) view.findViewById(R.id.remind_content_text);
            this.remind_time = (TextView) view.findViewById(R.id.remind_content_time);
            this.remind_persons = (TextView) view.findViewById(R.id.remind_persons);
            this.remind_all_persons = (RelativeLayout) view.findViewById(R.id.remind_all_persons);
            this.holder_revoke = (RelativeLayout) view.findViewById(R.id.holder_revoke);
            this.holder_hide = (RelativeLayout) view.findViewById(R.id.holder_hide);
        }
    }

    /**
     * Shared across all rows so that opening one row closes the row opened before it.
     */
    private RemindSlideView mLastSlideViewWithStatusOn;
    @SuppressWarnings("Incorrect Article")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // These values are captured as finals by the click listeners below. memberId is the
        // signed-in user's id taken from UserInfoManager.
        final Map<String,String> remindItem = remindListData.get(position);
        final String alertId = MapUtil.getString(remindItem,"alertId");
        final String senderId = MapUtil.getString(remindItem,"senderId");
        final String memberId = MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), "memberId");
        // The state is computed at bind time, and revoke checks this captured value rather than
        // recomputing it on click.
        final int currentType = getRemindConfirm(remindItem);
        
        // convertView is null or a recycled RemindSlideView whose tag already holds its
        // ViewHolder.
        RemindSlideView remindSlideView = (RemindSlideView)convertView;
        ViewHolder viewHolder;
        if (remindSlideView == null) {
            View itemView = mInflater.inflate(R.layout.a_remind, null);
            remindSlideView = new RemindSlideView(mContext);
            remindSlideView.setContentView(itemView);
            viewHolder = new ViewHolder(remindSlideView);
            remindSlideView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) remindSlideView.getTag();
        }
        
        // Only the first row turns the top spacer view visible.
        if (position == 0) {
            viewHolder.remind_content_view_top.setVisibility(View.VISIBLE);
        }
        
        MessageItem item = mMessageItems.get(position);
        item.remindSlideView = remindSlideView;
        // A row reused from an open state starts collapsed.
        item.remindSlideView.shrink();
        
        remindSlideView.setOnSlideListener(new RemindSlideView.OnSlideListener() {
            @Override
            public void onSlide(View view, int status) {
                // Closes the previously opened row when a different one slides, and records the
                // new row only if it is now open.
                if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
                    mLastSlideViewWithStatusOn.shrink();
                }
                if (status == RemindSlideView.SLIDE_STATUS_ON) {
                    mLastSlideViewWithStatusOn = (RemindSlideView) view;
                }
            }
        });
        viewHolder.holder_revoke.setOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View v) {
                // Revoke does nothing unless the current user sent the reminder and it has not
                // expired at bind time.
                if(!memberId.equals(senderId)||currentType == TIMEOUT){
                    return;
                }
                Intent intent = new Intent();
                // Delivers the full reminder, serialized to JSON under the extra Msg, to any
                // receiver registered for this action. The row is then removed and the server is
                // told through the api_0043 endpoint.
                intent.setAction("com.service.AlertService.cancle");
                intent.putExtra("Msg", JSON.toJSONString(remindItem));
                mContext.sendBroadcast(intent);
                remindListData.remove(remindItem);
                RemindAdapter.this.notifyDataSetChanged();
                revokeremind(alertId);
            }
        });
        viewHolder.holder_hide.setOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View v) {
                // Follows the same steps as revoke but has no sender or expiry check, and calls
                // the api_0044 endpoint.
                Intent intent = new Intent();
                intent.setAction("com.service.AlertService.cancle");
                intent.putExtra("Msg", JSON.toJSONString(remindItem));
                mContext.sendBroadcast(intent);
                remindListData.remove(remindItem);
                RemindAdapter.this.notifyDataSetChanged();
                hideRemind(alertId);
            }
        });
        // The label shows 我 when senderName equals the name stored for the current member in the
        // contacts database, so the match is by name rather than by id; otherwise it shows the
        // sender's name.
        Map<String,String> map = ContactsDB.getInstance(mContext).getAvatarInfo(memberId);
        String userName = MapUtil.getString(map, "name");
        String sentName = MapUtil.getString(remindItem, "senderName");
        
        if(sentName.equals(userName)){
          viewHolder.sent_name.setText("我");
        }else{
          viewHolder.sent_name.setText(sentName);
        }
        
        String remindTitle = MapUtil.getString(remindItem, "title");
        String remindText = MapUtil.getString(remindItem, "content");
        // dateAlert must be a decimal string, because Long.parseLong throws on empty or
        // non-numeric text; TimeUtil.utc2Time turns it into the displayed time.
        String remindTime = TimeUtil.utc2Time(Long.parseLong(MapUtil.getString(remindItem, "dateAlert")));
        viewHolder.remind_title.setText(remindTitle);
        viewHolder.remind_text.setText(remindText);
        viewHolder.remind_time.setText(remindTime);
        // Expired reminders get the greyed colours and hide both confirmation labels. Other states
        // set the normal colours again, because a recycled row may last have shown an expired
        // reminder.
        if(currentType == TIMEOUT){
           viewHolder.remind_item.setBackgroundDrawable(mContext.getResources().getDrawable(R.color.remind_out_back));
           viewHolder.remind_content_icon.setImageResource(R.color.remind_icon);
           viewHolder.remind_title.setTextColor(mContext.getResources().getColor(R.color.remind_out));
           viewHolder.remind_time.setTextColor(mContext.getResources().getColor(R.color.remind_out));
           viewHolder.remind_text.setTextColor(mContext.getResources().getColor(R.color.remind_out));
           viewHolder.remind_persons.setVisibility(View.GONE);
           viewHolder.remind_all_persons.setVisibility(View.GONE);
        }else{
           viewHolder.remind_item.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.conversation_list_sel));
           viewHolder.remind_content_icon.setImageResource(R.color.remind_use_icon);
           viewHolder.remind_title.setTextColor(mContext.getResources().getColor(R.color.all_remind));
           viewHolder.remind_time.setTextColor(mContext.getResources().getColor(R.color.remind_content_time));
           viewHolder.remind_text.setTextColor(mContext.getResources().getColor(R.color.remind_content_text));
        }
        // A partly confirmed reminder shows the unconfirmed count followed by the part_confirm
        // string, for example 3 plus that text; a fully confirmed one shows the all-confirmed
        // label instead. TIMEOUT matches neither branch, so both labels stay hidden from the block
        // above.
        if(currentType ==  NOTALLCONFIRM){
           viewHolder.remind_persons.setVisibility(View.VISIBLE);
           viewHolder.remind_all_persons.setVisibility(View.GONE);
           int notConfirmPersons = MapUtil.getInt(remindItem, "countUnconfirmed");
           String notRemindPersons = String.valueOf(notConfirmPersons) + mContext.getResources().getString(R.string.part_confirm);
           viewHolder.remind_persons.setText(notRemindPersons);
        }else if (currentType == ALLCONFIRM){
           viewHolder.remind_persons.setVisibility(View.GONE);
           viewHolder.remind_all_persons.setVisibility(View.VISIBLE);
        }
        return remindSlideView;
    }
    
    /**
     * The handler only defers to the base HttpHandler, so the hide response is not acted on here.
     */
    private HttpHandler hideRemindHandler = new HttpHandler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }    
    };
    
    /**
     * 隐藏提醒通知
     * @param alertId
     */
    private void hideRemind(String alertId){
        final Map<String, String> paramsMap = ObjectFactory.newHashMap();
        paramsMap.put("alertId", alertId);
        // The endpoint key is api_0044, and alertId is the only request parameter.
        String hideRemindURL = (String) UrlData.getUrlData().get("api_0044");
        HttpAsyncTask task = TaskFactory.createTask(hideRemindHandler,hideRemindURL, paramsMap);
        HttpController.getInstance().execute(task);
    }
    
    /**
     * The handler only defers to the base HttpHandler, so the revoke response is not acted on
     * here.
     */
    private HttpHandler revokeRemindHandler = new HttpHandler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }    
    };
    /**
     * 撤销提醒通知
     * @param alertId
     * 
     */
    private void revokeremind(String alertId){
        final Map<String, String> paramsMap = ObjectFactory.newHashMap();
        paramsMap.put("alertId", alertId);
        // The endpoint key is api_0043, with alertId as the only parameter, run through the shared
        // HttpController.
        String revokeRemindURL = (String) UrlData.getUrlData().get("api_0043");
        HttpAsyncTask task = TaskFactory.createTask(revokeRemindHandler,revokeRemindURL, paramsMap);
        HttpController.getInstance().execute(task);
    }
   
}
