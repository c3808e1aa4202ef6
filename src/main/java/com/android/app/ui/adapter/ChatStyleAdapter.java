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

    private Integer[] imgeIDc = { R.drawable.icon_image, };

    private int[] goodsNamec = { R.string.images, };

    private String[] goodsDetailc = {"0", };

    private Integer[] groupImgeIDc = { 
            R.drawable.icon_image, 
            R.drawable.icon_at_sel,
            };

    private int[] groupGoodsNamec = {
            R.string.images, 
            R.string.remind, 
            };

    private String[] groupGoodsDetailc = {"0", "0", };

    public ChatStyleAdapter(Context context, String chatType) {
        mInflater = LayoutInflater.from(context);
        if (ChatManager.ChatTypeEnum.SINGLE.getValue().equals(chatType)) {
            chatStyleData = getChatListItemc();
        } else if (ChatManager.ChatTypeEnum.GROUP.getValue().equals(chatType)) {
            chatStyleData = getGroupListItemc();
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

        holder.chatStyleIcon.setImageResource(MapUtil.getInt(item, "url"));
        holder.chatStyleName.setText(MapUtil.getInt(item, "name"));

        return convertView;
    }

    static class ViewHolder {
        ImageView chatStyleIcon;
        TextView chatStyleName;

    }

    private List<Map<String, Object>> getChatListItemc() {
        List<Map<String, Object>> ListItem = new ArrayList<Map<String, Object>>();
        Map<String, Object> map;
        for (int i = 0; i < goodsNamec.length; i++) {
            map = new HashMap<String, Object>();
            map.put("url", imgeIDc[i]);
            map.put("name", goodsNamec[i]);
            map.put("detail", goodsDetailc[i]);
            ListItem.add(map);
        }
        return ListItem;
    }

    private List<Map<String, Object>> getGroupListItemc() {
        List<Map<String, Object>> ListItem = new ArrayList<Map<String, Object>>();
        Map<String, Object> map;
        for (int i = 0; i < groupGoodsNamec.length; i++) {
            map = new HashMap<String, Object>();
            map.put("url", groupImgeIDc[i]);
            map.put("name", groupGoodsNamec[i]);
            map.put("detail", groupGoodsDetailc[i]);
            ListItem.add(map);
        }
        return ListItem;
    }

}
