/*
 * Turns MINA callbacks into Android Handler messages: connect, disconnect, a received line and a
 * failed send each become a Message with a Result code in what. As a result, listeners run on the
 * Handler's thread rather than on the I/O thread. setHandler must be called before any callback,
 * and send needs the session that is set when the connection opens.
 */
package com.calrarix.pp.client;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calrarix.pp.constant.Result;

import org.apache.mina.core.session.IoSession;
import org.json.JSONObject;

/**
 * MINA 客户端服务器
 */
public class Client {
	
	/**
	 * 标签
	 */
	private String tag = "Client";
	
	/**
	 * ：处理器
	 */
	private Handler handler = null;
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * ：会话
	 */
	private IoSession session = null;
	public void setSession(IoSession session) {
		this.session = session;
	}
	
	/**
	 * ：是否已连接
	 */
	private boolean connect = false;
	public boolean isConnect() {
		return connect;
	}
	
	/**
	 * 连接
	 */
	public void onConnect() {
		this.connect = true;
		android.os.Message msg = handler.obtainMessage();
		msg.what = Result.CONNECT;
		handler.sendMessage(msg);
	}
	
	/**
	 * 断线
	 */
	public void onDisconnect() {
		this.connect = false;
		android.os.Message msg = handler.obtainMessage();
		msg.what = Result.DISCONNECT;
		handler.sendMessage(msg);
	}
	
	/**
	 * 接收到消息
	 */
	public void onMessage(String message) {
		Log.i(tag, "接收：" + message);
		android.os.Message msg = handler.obtainMessage();
		msg.what = Result.SUCCESS;
		msg.obj = message;
		handler.sendMessage(msg);
	}
	
	/**
	 * 发送 JSON 对象
	 */
	public void send(JSONObject json) {
		// A null JSON object is dropped without sending any message.
		if (json != null) send(json.toString());
	}

	/**
	 * 发送字符串
	 */
	public void send(String message) {
		try {
			session.write(message);
			Log.i(tag, "发送：" + message);
		} catch (Exception e) {
			// Only exceptions thrown by the write call itself are reported here, for example a
			// NullPointerException when send runs before a session has been set; the error text,
			// which may be null, goes out as Result.FAIL.
			e.printStackTrace();
			android.os.Message msg = handler.obtainMessage();
			msg.what = Result.FAIL;
			msg.obj = e.getMessage();
			handler.sendMessage(msg);
		}
	}
}
