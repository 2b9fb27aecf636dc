/*
 * Runs the socket connection on its own thread. connect builds a MINA NIO connector for UTF-8
 * newline-delimited text with a heartbeat and a reconnect filter, then retries every 3 seconds
 * until one connect succeeds or active is cleared. The reconnect filter, first in the chain,
 * reports each close to the Client and keeps reconnecting while active is set and MainController
 * reports the network up. dispose clears active before disposing the connector, so both loops
 * stop. setClient must be called before start.
 */
package com.calrarix.pp.client;

import android.util.Log;

import com.calrarix.pp.application.App;
import com.calrarix.pp.controller.MainController;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class MinaThread extends Thread {

	private String tag = "MinaThread";

	private Client client;

	private App app;
	private MainController ctrl;

	/**
	 * Reads the App singleton, so this thread must be created after App.onCreate.
	 */
	public MinaThread() {
		this.app = App.getInstance();
		this.ctrl = app.getCtrl();
	}

	/**
	 * 主机地址
	 */
	public final static String HOST = System.getProperty("pp.im", "203.0.113.10");

	/**
	 * 端口号
	 */
	public final static int PORT = 9001;
	
	// 是否激活，用于手动关闭自动重连
	private volatile boolean active;

	// 连接器
	private IoConnector connector = null;

	public void setClient(Client client) {
		this.client = client;
	}

	@Override
	public void run() {
		connect();
	}

	public void connect() {
		Log.i(tag, "connect");

		active = true;

		connector = new NioSocketConnector();
		// 日志过虑器
		connector.getFilterChain().addLast("logger", new LoggingFilter());
		// 编码过滤器
		TextLineCodecFactory lineCodec = new TextLineCodecFactory(Charset.forName("UTF-8"));
		// 1048576 = 1024 × 1024, the longest line the codec accepts in each direction.
		lineCodec.setDecoderMaxLineLength(1048576); // 1M
		lineCodec.setEncoderMaxLineLength(1048576); // 1M
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(lineCodec));
		// 远程地址
		final InetSocketAddress isa = new InetSocketAddress(HOST, PORT);
		connector.setDefaultRemoteAddress(isa);
		// 处理器
		connector.setHandler(new MinaClientHandler(client));
		// 超时
		connector.setConnectTimeoutMillis(30000);
		// 心跳机制
		KeepAliveMessageFactory keepAliveFactory = new KeepAliveMessageFactoryImpl();
		final KeepAliveFilter keepAliveFilter = new KeepAliveFilter(keepAliveFactory, IdleStatus.BOTH_IDLE);
		keepAliveFilter.setForwardEvent(true); // 转发事件
		// The interval is in seconds: after 10 seconds with neither reads nor writes, the filter
		// sends the "{}" from getRequest.
		keepAliveFilter.setRequestInterval(10); // 间隔时间
		connector.getFilterChain().addLast("heartbeat", keepAliveFilter);
		// 设断线重连处理过滤器, 尽量放在第一个, 来最先截获sessionClosed事件, 不让客户端的message处理器截获到该事件
		connector.getFilterChain().addFirst("reconnection", new IoFilterAdapter() {
			// Does not call nextFilter.sessionClosed, so MinaClientHandler never sees the close
			// and the disconnect is reported here instead. The loop runs inside this callback, so
			// the thread delivering the event blocks until a reconnect succeeds or active turns
			// false.
			@Override
			public void sessionClosed(IoFilter.NextFilter nextFilter, IoSession session) throws Exception {
				// 通知客户端断线
				client.onDisconnect();
				// 设定时间间隔为3秒，进行循环。如果连接成功，退出循环；如果连接失败，3秒后再次连接。
				// 判断活动的属性，如果手动执行了断开连接，则不再执行重连动作
				while (active) {
					try {
						Thread.sleep(3000);
						// When offline the attempt is skipped, but the 3-second sleep has already
						// passed, so the network is checked again every 3 seconds.
						if (!ctrl.isNetworkConnected()) {
							Log.i(tag, "网络不通，稍后再试");
							continue;
						}
						ConnectFuture future = connector.connect();
						future.awaitUninterruptibly();// 等待连接创建成功
						// getSession throws when the attempt failed, which lands in the catch
						// below and leads to another try.
						IoSession session1 = future.getSession();// 获取会话
						if (session1.isConnected()) {
							Log.i(tag, "断线重连成功");
							return;
						}
					} catch (Exception ex) {
						// 如果失败就再次重连
						Log.i(tag, "重连失败, 3 秒后再次连接");
						Log.i(tag, ex.getMessage());
					}
				}
				Log.i(tag, "主动关闭，不再重连");
			}
		});
		while (active) {
			try {
				ConnectFuture future = connector.connect();
				future.awaitUninterruptibly();// 等待连接创建成功
				// Called only for that exception: on failure it throws, so the break is reached
				// only after a successful connect.
				future.getSession();
				Log.i(tag, "连接创建成功");
				break;
			} catch (Exception ex) {
				Log.i(tag, "连接失败, 3 秒后重试");
				try {
					Thread.sleep(3000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 释放连接器
	 */
	public void dispose() {
		// Cleared before dispose so that the reconnect loop started by the resulting close exits
		// instead of reconnecting.
		active = false;
		if (connector != null) {
			connector.dispose();
			Log.i(tag, "dispose");
		}
	}

	/**
	 * 心跳
	 */
	class KeepAliveMessageFactoryImpl implements KeepAliveMessageFactory {
		/**
		 * isRequest always returns false, so the filter never treats incoming data as a ping to
		 * answer and getResponse is not consulted.
		 */
		public KeepAliveMessageFactoryImpl() {}
		/**
		 * 是否是心跳请求
		 */
		@Override
		public boolean isRequest(IoSession session, Object message) { return false; }
		
		/**
		 * 是否是心跳应答
		 */
		@Override
		public boolean isResponse(IoSession session, Object message) {
			// Only a received message exactly equal to "{}" counts as the heartbeat reply.
			boolean isPong = message.equals("{}");
			if (isPong) Log.i(tag, "心跳包：" + message);
			return isPong;
		}
		
		/**
		 * 获取心跳请求
		 */
		@Override
		public Object getRequest(IoSession session) { return "{}"; }
		
		/**
		 * 获取心跳应答
		 */
		@Override
		public Object getResponse(IoSession session, Object request) { return "{}"; }
	}
}
