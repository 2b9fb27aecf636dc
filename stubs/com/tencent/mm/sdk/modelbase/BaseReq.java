// Stand-in for the WeChat SDK (com.tencent.mm.sdk): base of requests sent to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	/** caller's id of this request */
	public String transaction;

	/** command type: 1 send auth, 2 send message */
	public abstract int getType();
}
