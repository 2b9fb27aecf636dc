/*
 * Keeps at most one MinaThread in a static field. connect disposes the previous thread, builds a
 * Client whose Handler routes Result codes to the listener and the IMController, gives the Client
 * to the IMController, and starts a new thread. The connect flag follows the last connect or
 * disconnect event and is also cleared by disconnect.
 */
package com.calrarix.pp.client;

import android.os.Handler;
import android.os.Message;

import com.calrarix.pp.constant.Result;
import com.calrarix.pp.controller.IMController;

/**
 * Socket 管理器
 */
public class SocketManager {

	// 连接器
	private static MinaThread mThread = null;

	private static boolean connect = false;
	
	public static void connect(final IMController im, final OnConnectListener listener) {
		// socket
		// 重置更新
		if (mThread != null) mThread.dispose();
		final Client client = new Client();
		// new Handler() binds to the calling thread's Looper, so connect must run on a thread that
		// has one.
		client.setHandler(new Handler() {
			/**
			 * 错误
			 * -1 : socket 抛出异常
			 * 10 : 连接
			 * 11 ： 断线
			 * 
			 * 消息
			 * 1 : 收到消息
			 */
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Result.FAIL:
					String error = (String) msg.obj;
					listener.onError(error);
					break;
				case Result.CONNECT:
					SocketManager.connect = true;
					listener.onConnect();
					im.onConnect();
					break;
				case Result.DISCONNECT:
					SocketManager.connect = false;
					listener.onDisconnect();
					im.onDisconnect();
					break;
				// Received lines go to im.execute; codes without a case are ignored.
				case Result.SUCCESS:
					String message = (String) msg.obj;
					im.execute(message);
					break;
				}
			}
		});
		// 客户端绑定聊天控制器
		im.setClient(client);
		// 启动 SOCKET 器线程
		mThread = new MinaThread();
		// 线程绑定客户端
		mThread.setClient(client);
		// 运行
		mThread.start();
	}
	
	/**
	 * 销毁
	 */
	public static void disconnect() {
		if (mThread != null) mThread.dispose();
		connect = false;
	}
	
	/**
	 * 获取状态
	 */
	public static boolean isConnect() {
		return connect;
	}
	
	/**
	 * 连接监听
	 */
	public interface OnConnectListener {
		public void onConnect();
		public void onDisconnect();
		public void onError(String error);
	}
}
