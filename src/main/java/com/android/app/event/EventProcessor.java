/*
 * Turns commands containing "view" into events, queues them in the shared views list and renders
 * them in batches on a Handler. doAction posts one TYPE_MSG message unless one is already pending,
 * and the handler then renders everything queued so far.
 */
package com.android.app.event;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;

/**
 * 事件处理器，处理指令消息和指令缓存解析,并执行
 */
public class EventProcessor {


    private Context mContext;

    //单例对象
    private static EventProcessor instance;

    private final int TYPE_MSG = 1;

    /**
     * 缓存待被执行的单位推送消息
     */
    LinkedList<AbstractEvent> views = new  LinkedList<>();

    /**
     * 事件对象工厂，用来生成指令对应的具体事件对象
     */
    EventFactory eventFactory = new EventFactory();

    public EventProcessor(Context context){
        super();
        mContext = context;


    }

    /**
     * 初始化处理器
     */
    public static EventProcessor getInstance(Context context) {

        // Lazy and unsynchronized; only the first call's context is kept.
        if(instance==null) {
            instance=new EventProcessor(context);
        }
        return instance;
    }


    @SuppressLint("HandlerLeak")
	private Handler sendMessageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TYPE_MSG:
                    if(views.size() != 0){
                        // Removing the copied batch first keeps later messages from rendering it
                        // again.
                        LinkedList<AbstractEvent> tempList = (LinkedList<AbstractEvent>) views.clone();
                        views.removeAll(tempList);
                        for(AbstractEvent view : tempList){
                            view.render();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

	public void addAction(String mgs, Context currentContext) {

        // Other commands are dropped, but doAction still runs.
        if (mgs.contains("view")) {
            AbstractEvent event = eventFactory.factory(mgs,currentContext);
            views.add(event);
        }

        doAction();

    }

    public void doAction(){

        if (views.size() > 0) {
            // Several addAction calls made before the handler runs share one message.
            if (!sendMessageHandler.hasMessages(TYPE_MSG)){
                sendMessageHandler.sendEmptyMessage(TYPE_MSG);
            }

        }
    }


}
