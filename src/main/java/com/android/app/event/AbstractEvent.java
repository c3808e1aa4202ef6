package com.android.app.event;

/**
 * 模拟webview  js 交互协议  处理 类似 view://workbench 协议
 */
public class AbstractEvent {

    /**
     * 响应协议消息，直接处理
     */
    public void render() {

    }

}
