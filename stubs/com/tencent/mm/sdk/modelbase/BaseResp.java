// Stand-in for the WeChat SDK (com.tencent.mm.sdk): base of responses WeChat hands back in an intent's extras.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
	/** extra keys of a response intent */
	public static final String KEY_TYPE = "_wxapi_command_type";
	public static final String KEY_ERR_CODE = "_wxapi_baseresp_errcode";

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;

	/** command type: 1 send auth, 2 send message */
	public abstract int getType();

	public void fromBundle(Bundle bundle) {
		// Only errCode is read here, unlike the SDK.
		errCode = bundle.getInt(KEY_ERR_CODE);
	}
}
