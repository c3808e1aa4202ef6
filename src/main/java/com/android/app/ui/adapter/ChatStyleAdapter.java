/*
 * Supplies the option rows for a chat's style menu: one row for a single chat and two for a group
 * chat. The constructor picks a row set by comparing the chat type with ChatManager.ChatTypeEnum
 * values. It builds maps from parallel arrays of icon, name and detail values. getView then draws
 * each map's icon and name into a recycled row.
 */
package com.android.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.app.manager.ChatManager;
import com.android.util.MapUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatStyleAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private List<Map<String, Object>> chatStyleData;

    /**
     * Parallel arrays for single chats: index i of iconIds, nameIds and details together form row
     * i.
     */
    private Integer[] iconIds = { R.drawable.icon_image, };

    private int[] nameIds = { R.string.images, };

    private String[] details = {"0", };

    /**
     * Group-chat counterparts of the arrays above, giving two rows: images and remind.
     */
    private Integer[] groupIconIds = { 
            R.drawable.icon_image, 
            R.drawable.icon_at_sel,
            };

    private int[] groupNameIds = {
            R.string.images, 
            R.string.remind, 
            };

    private String[] groupDetails = {"0", "0", };

    public ChatStyleAdapter(Context context, String chatType) {
        mInflater = LayoutInflater.from(context);
        // A chat type that matches neither value leaves chatStyleData null, and getCount then
        // reports zero rows.
        if (ChatManager.ChatTypeEnum.SINGLE.getValue().equals(chatType)) {
            chatStyleData = getChatListItems();
        } else if (ChatManager.ChatTypeEnum.GROUP.getValue().equals(chatType)) {
            chatStyleData = getGroupListItems();
        }

    }

    @Override
    public int getCount() {
        return chatStyleData == null ? 0 : chatStyleData.size();
    }

    @Override
    public Object getItem(int position) {
        return chatStyleData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated once and its views are cached in a ViewHolder tag, and recycled
        // rows reuse that holder instead of searching the layout again.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.a_chat_style, null);
            holder.chatStyleIcon = (ImageView) convertView.findViewById(R.id.chat_style_icon);

            holder.chatStyleName = (TextView) convertView.findViewById(R.id.chat_style_name);

            convertView.setTag(holder); // 给convertView添加一个tag

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Map<String, Object> item = chatStyleData.get(position);

        // "url" holds a drawable id and "name" holds a string resource id, both integers, so the
        // name goes to the setText overload that takes a resource id.
        holder.chatStyleIcon.setImageResource(MapUtil.getInt(item, "url"));
        holder.chatStyleName.setText(MapUtil.getInt(item, "name"));

        return convertView;
    }

    static class ViewHolder {
        ImageView chatStyleIcon;
        TextView chatStyleName;

    }

    private List<Map<String, Object>> getChatListItems() {
        List<Map<String, Object>> ListItem = new ArrayList<Map<String, Object>>();
        Map<String, Object> map;
        // The loop length comes from nameIds, so iconIds and details need at least as many entries
        // or the lookup throws an index exception.
        for (int i = 0; i < nameIds.length; i++) {
            map = new HashMap<String, Object>();
            map.put("url", iconIds[i]);
            map.put("name", nameIds[i]);
            map.put("detail", details[i]);
            ListItem.add(map);
        }
        return ListItem;
    }

    private List<Map<String, Object>> getGroupListItems() {
        List<Map<String, Object>> ListItem = new ArrayList<Map<String, Object>>();
        Map<String, Object> map;
        // Same construction for groups, driven by groupNameIds: two maps, the first with the image
        // icon and the second with the remind icon.
        for (int i = 0; i < groupNameIds.length; i++) {
            map = new HashMap<String, Object>();
            map.put("url", groupIconIds[i]);
            map.put("name", groupNameIds[i]);
            map.put("detail", groupDetails[i]);
            ListItem.add(map);
        }
        return ListItem;
    }

}
