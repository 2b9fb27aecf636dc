/*
 * Forwards MINA session events to the Client: on open it hands over the session before reporting
 * the connect, so send already works when listeners hear of it. Close events and received messages
 * are passed on, and exceptions are only logged.
 */
package com.calrarix.pp.client;

import android.util.Log;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class MinaClientHandler extends IoHandlerAdapter {

	private String tag = "MinaClientHandler";

	private Client client;

	public MinaClientHandler(Client client) {
		this.client = client;
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		Log.i(tag, "sessionOpened");
		client.setSession(session);
		client.onConnect();
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		Log.i(tag, "sessionClosed");
		client.onDisconnect();
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		Log.i(tag, "messageReceived");
		client.onMessage(message.toString());
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		cause.printStackTrace();
		Log.e(tag, cause.getMessage());
	}
}
