/*
 * Maps a command string to an event object: it parses the string with BasicProtocol and, for the
 * "view" name, picks a BaseView subclass by target, giving each the raw string and the context.
 */
package com.android.app.event;

import android.content.Context;

import com.android.app.event.view.BaseView;
import com.android.app.event.view.ViewContact;
import com.android.app.event.view.ViewMe;
import com.android.app.event.view.ViewRemind;
import com.android.app.event.view.ViewRoomList;
import com.android.app.event.view.ViewWorkBench;

/**
 * 根据具体协议指令生成具体实体
 */
public class EventFactory {

	public AbstractEvent factory(String eventStr, Context mContext) {
	   BasicProtocol protocol =  new BasicProtocol(eventStr);
	   String protocolName = protocol.getName();
	   String protocolTarget = protocol.getTarget();
	   protocol.getParam();

	   // Any other name, including the empty name of an unparsable string, yields a plain
	   // AbstractEvent whose render does nothing.
	   if("view".equals(protocolName) ){
		   //显示界面
		   if("contacts".equals(protocolTarget)){
			   return new ViewContact(eventStr,mContext);
		   }else if("room-list".equals(protocolTarget)){
			   return new ViewRoomList(eventStr,mContext);
		   }else if("workbench".equals(protocolTarget)){
			   return new ViewWorkBench(eventStr,mContext);
		   }else if("me".equals(protocolTarget)){
			   return new ViewMe(eventStr,mContext);
		   }else if("alert".equals(protocolTarget)){
			   return new ViewRemind(eventStr,mContext);
		   }

		   // An unknown view target still builds a BaseView, so the context must be a
		   // FragmentActivity here too.
		   return new BaseView(eventStr,mContext);
	   }

		return  new AbstractEvent();
	}

}
