/*
 * Binds a list of chat-room maps to swipeable rows: each row is a SlideView wrapping the inflated
 * a_message layout, with a ViewHolder cached in its tag. getView reads the row's map for the icon,
 * name, last message, time and unread badge. It also reads the status codes of the neighbouring
 * rows, which decide whether a section header shows and which divider is drawn. A parallel list of
 * MessageItem objects, one per map, records the SlideView last bound at each position; it is
 * rebuilt whenever the data list is replaced. Tapping a row's delete area sends a hide request,
 * drops the map from the list and the local database, and pushes the new unread total to the
 * hosting activity.
 */
package com.android.app.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.app.db.MyDataBase;
import com.android.app.global.UrlData;
import com.android.app.ui.activity.HomeActivity;
import com.android.app.ui.view.CircleImageView;
import com.android.app.ui.view.SlideView;
import com.android.common.http.HttpController;
import com.android.common.http.HttpHandler;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.custom.MyManager;
import com.android.custom.util.StringUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 聊天消息适配器
 */
public class MessageAdapter extends BaseAdapter
{
    private Context mContext;
    /**
     * Built with one MessageItem per map in messageListData and indexed by the same position in
     * getView and getItem, so both lists are expected to hold the same number of entries.
     */
    private List<MessageItem> mMessageItems = new ArrayList<MessageItem>();
    private LayoutInflater mInflater;
    /**
     * Set to true by getView when it binds a row with a nonzero unread count, and reset only when
     * the data is built or replaced. It therefore reflects the rows bound since then, not a scan
     * of the whole list.
     */
    private boolean hasUnReadMessage = false;
    /**
     * Holds the caller's list object itself, so the delete handler's remove also changes the list
     * the caller passed in.
     */
    private List<Map<String,String>> messageListData;
    
    /**
     * 消息对象
     */
    public class MessageItem
    {
        public SlideView slideView;
    }

    /**
     * 消息Adapter
     * @param context
     * @param listItems 消息列表
     * @param refreshMessage
     */
    public MessageAdapter(Context context, List<Map<String,String>> listItems, Handler refreshMessage)
    {
        mContext = context;
        messageListData = listItems;
        // The item list and inflater are built only when a context is given, and the Handler
        // argument is not stored. A null listItems throws at size().
        if(mContext != null)
        {
            int size = listItems.size();
            for(int i=0;i<size;i++){
                MessageItem mItem = new MessageItem();
                mMessageItems.add(mItem);
            }
            mInflater = LayoutInflater.from(mContext);
            hasUnReadMessage = false;
        }
    }
    
    @Override
    public int getCount()
    {
        // The count comes from the map list, not from mMessageItems; null data yields zero rows.
        return messageListData == null ? 0 : messageListData.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the per-position MessageItem holder rather than the room map.
        return mMessageItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @SuppressWarnings("Incorrect Article")
    public void setMessageListData(List<Map<String,String>> listItems){
        // Replaces the data, then rebuilds mMessageItems to match the new size and clears the
        // unread flag. A null list throws at size().
        messageListData = listItems;
        this.notifyDataSetChanged();
        mMessageItems.clear();
        int size = listItems.size();
        for(int i=0;i<size;i++){
            MessageItem mItem = new MessageItem();
            mMessageItems.add(mItem);
        }
        
        hasUnReadMessage = false;
        
    }

    /**
     * Caches the row's child views so that a recycled row skips the findViewById lookups.
     */
    static class ViewHolder
    {
        RelativeLayout section;//用来显示置顶标签的容器
        RelativeLayout slide_section;
        ImageView group_icon;
        CircleImageView conversation_icon;
        TextView converName;
        TextView conversation_content;
        View room_divide;
        View converstion_divide;
        TextView converstion_time;
        ViewGroup conversation_del_Leyout;
        TextView conversation_unread;
        
        public ViewHolder(View view){
            this.section = (RelativeLayout) view.findViewById(R.id.section);
            this.slide_section = (RelativeLayout) view.findViewById(R.id.slide_section);
            this.conversation_icon = (CircleImageView) view.findViewById(R.id.conversation_icon);
            this.group_icon = (ImageView) view.findViewById(R.id.group_icon);
            this.converName = (TextView) view.findViewById(R.id.conversation_name);
            this.conversation_content = (TextView) view.findViewById(R.id.conversation_content);
            this.conversation_unread = (TextView) view.findViewById(R.id.conversation_unread);
            this.converstion_time = (TextView) view.findViewById(R.id.converstion_time);
            this.conversation_del_Leyout = (ViewGroup) view.findViewById(R.id.holder);
            this.converstion_divide = view.findViewById(R.id.converstion_divide);
            this.room_divide = view.findViewById(R.id.room_divide);
            
        }
    }

    /**
     * The one row currently swiped open, shared across all rows so that opening another row can
     * close it.
     */
    private SlideView mLastSlideViewWithStatusOn;
    @SuppressWarnings("Incorrect Article")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        
        // convertView is either null or a SlideView recycled from an earlier call. A new SlideView
        // wraps the inflated layout and carries its ViewHolder as its tag.
        SlideView slideView = (SlideView) convertView;
        ViewHolder viewHolder;
        if (slideView == null) {
            View itemView = mInflater.inflate(R.layout.a_message, null);
            slideView = new SlideView(mContext);
            slideView.setContentView(itemView);
            viewHolder = new ViewHolder(slideView);
            slideView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) slideView.getTag();
        }
        MessageItem item = mMessageItems.get(position);
        item.slideView = slideView;
        // A recycled row may have been left open, so each bound row starts collapsed.
        item.slideView.shrink();
        
        slideView.setOnSlideListener(new SlideView.OnSlideListener() {

            @Override
            public void onSlide(View view, int status) {
                // When a different row slides, the previously opened row is closed first. The new
                // row is recorded only if it is now open; a row that closes leaves the field
                // unchanged.
                if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
                    mLastSlideViewWithStatusOn.shrink();
                }
                
                if (status == SlideView.SLIDE_STATUS_ON) {
                    mLastSlideViewWithStatusOn = (SlideView) view;
                }
            }
        });
        
        
        final Map<String,String> messageItem = messageListData.get(position);
        
        String icon = MapUtil.getString(messageItem, "icon");
        String roomType = MapUtil.getString(messageItem, "roomType");
        String membersCount = MapUtil.getString(messageItem, "numMembers");

        // Group rooms with exactly one member use the round avatar, and other group sizes use the
        // square group icon; non-group rooms also use the round avatar. An empty icon string falls
        // back to the default head drawable; otherwise the image is loaded asynchronously into
        // whichever view is visible.
        if ("group".equals(roomType)) {
            if ("1".equals(membersCount)) {
                viewHolder.conversation_icon.setVisibility(View.VISIBLE);
                viewHolder.group_icon.setVisibility(View.GONE);
                if("".equals(icon)){
                    viewHolder.conversation_icon.setImageResource(R.drawable.head_human);
                }else{
                    MyManager.getAsyncImageManager().loadImage(icon, viewHolder.conversation_icon);
                }
            } else {
                viewHolder.conversation_icon.setVisibility(View.GONE);
                viewHolder.group_icon.setVisibility(View.VISIBLE);
                if("".equals(icon)){
                    viewHolder.group_icon.setImageResource(R.drawable.head_human);
                }else{
                    MyManager.getAsyncImageManager().loadImage(icon, viewHolder.group_icon);
                }
            }
        } else {
            viewHolder.conversation_icon.setVisibility(View.VISIBLE);
            viewHolder.group_icon.setVisibility(View.GONE);
            if("".equals(icon)){
                viewHolder.conversation_icon.setImageResource(R.drawable.head_human);
            }else{
                MyManager.getAsyncImageManager().loadImage(icon, viewHolder.conversation_icon);
            }
        }
        
        viewHolder.converName.setText(MapUtil.getString(messageItem, "name"));
        viewHolder.conversation_content.setText(MapUtil.getString(messageItem, "message"));
        // sentTime must be a decimal string, because Long.parseLong throws NumberFormatException
        // on empty or non-numeric text.
        String mSendTime = StringUtil.getStringFromTD(Long.parseLong(MapUtil.getString(messageItem, "sentTime")));
        viewHolder.converstion_time.setText(mSendTime);
        
        viewHolder.conversation_del_Leyout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Deletion runs in this order: the server hide request, removal from the list and
                // a redraw, the local database delete, then a recount. The unread total is
                // recomputed from the remaining maps, so the removed room's count drops out.
                final String roomId = MapUtil.getString(messageItem, "roomId");
                
                hideRoom(roomId);
                messageListData.remove(messageItem);
                MessageAdapter.this.notifyDataSetChanged();
                MyDataBase.getInstance(mContext).delChatRoom(roomId);
                int mCount = getUnreadCount();
                String unReadCount;
                // Totals above 99 show as 99+; for example 120 becomes 99+ while 99 stays 99.
                if(mCount>99){
                    unReadCount = "99+";
                }else{
                    unReadCount = String.valueOf(mCount);
                }
                ((HomeActivity)mContext).setMessageUnreadCount(unReadCount);
            }
        });
        
        String unRead = MapUtil.getString(messageItem, "unread");
        // Zero or empty hides the badge with INVISIBLE, which keeps its space in the layout. Any
        // other value must be numeric, or parseInt below throws.
        if("0".equals(unRead)||"".equals(unRead)){
            viewHolder.conversation_unread.setVisibility(View.INVISIBLE);
        }else{
            hasUnReadMessage = true;
            viewHolder.conversation_unread.setVisibility(View.VISIBLE);
            viewHolder.conversation_unread.setText(unRead);
          
            // The raw count is set first, then replaced with 99+ for counts above 99, such as 150.
            if(Integer.parseInt(unRead)>99){
                viewHolder.conversation_unread.setText("99+");
            }
        }
        
        //显示"会话分区"的逻辑
        if (position != 0) {
            // A header shows on a row whose status is N or Y when the row above has status T. For
            // example, statuses T, T, N put it on the third row only.
            String topRoomStatus =  MapUtil.getString(messageListData.get(position - 1),"status");
            String roomStatus = MapUtil.getString(messageItem,"status");

            if ((roomStatus.equals("N") || roomStatus.equals("Y")) && (topRoomStatus.equals("T"))) {
                viewHolder.section.setVisibility(View.VISIBLE);
                viewHolder.slide_section.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.section.setVisibility(View.GONE);
                viewHolder.slide_section.setVisibility(View.GONE);
            }            
        } else {
            // Row 0 never gets a header, since no row precedes it.
            viewHolder.section.setVisibility(View.GONE);
            viewHolder.slide_section.setVisibility(View.GONE);
        }
        // 把最后一条消息的分割线隐藏
        if (position == messageListData.size() - 1) {
            // The last row swaps the conversation divider for the room divider.
            viewHolder.converstion_divide.setVisibility(View.GONE);
            viewHolder.room_divide.setVisibility(View.VISIBLE);
        } else {
            viewHolder.converstion_divide.setVisibility(View.VISIBLE);
            viewHolder.room_divide.setVisibility(View.GONE);
        }
        
        // 把置顶下面的分割线隐藏
        if (position != messageListData.size() - 1) {
            // For every row but the last, the divider set above is hidden when this row is T and
            // the next row is N or Y. This way no divider sits directly above a section header;
            // for example, T followed by N hides it on the T row.
            String topRoomStatus =  MapUtil.getString(messageItem,"status");
            String roomStatus = MapUtil.getString(messageListData.get(position + 1),"status");

            if ((roomStatus.equals("N") || roomStatus.equals("Y")) && (topRoomStatus.equals("T"))) {
                viewHolder.converstion_divide.setVisibility(View.GONE);
            }
            else {
                viewHolder.converstion_divide.setVisibility(View.VISIBLE);
            }            
        }
        return slideView;
    }
    
    
    /**
     * The response handler only defers to the base HttpHandler, so the result of the hide request
     * is not acted on here.
     */
    private HttpHandler hideRoomHandler = new HttpHandler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }    
    };
    
    /**
     * 隐藏聊天室
     */
    private void hideRoom(String roomId){
        final Map<String, String> paramsMap = ObjectFactory.newHashMap();
        paramsMap.put("roomId", roomId);
        // The endpoint is looked up by the key api_0029 in the shared URL table and cast to
        // String. The request carries only roomId and runs through the shared HttpController.
        String hideRoomURL = (String) UrlData.getUrlData().get("api_0029");
        HttpAsyncTask task = TaskFactory.createTask(hideRoomHandler,hideRoomURL, paramsMap);
        HttpController.getInstance().execute(task);
    }
    
    
    /**
     * Sums the unread field over every remaining map via MapUtil.getInt; for example, rooms with
     * 3, 0 and 120 give 123.
     */
    private int getUnreadCount(){
        int mCount = 0;
        for(Map<String,String> map:messageListData){
            mCount += MapUtil.getInt(map, "unread");
        }
        return mCount;
    }
    
    /**
     * Returns the flag set during binding, so it is only meaningful after rows have been drawn.
     */
    public boolean hasUnReadMessage(){
        return hasUnReadMessage;
    }
    
}
