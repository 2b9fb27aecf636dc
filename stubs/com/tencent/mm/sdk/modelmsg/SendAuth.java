// Stand-in for the WeChat SDK (com.tencent.mm.sdk): sign-in (OAuth) request and response.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {
	public static final int TYPE = 1;

	public static class Req extends BaseReq {
		public String scope;
		public String state;

		@Override
		public int getType() {
			return TYPE;
		}
	}

	public static class Resp extends BaseResp {
		/** extra key of the auth code */
		public static final String KEY_CODE = "_wxapi_sendauth_resp_code";

		public String code;

		@Override
		public int getType() {
			return TYPE;
		}

		@Override
		public void fromBundle(Bundle bundle) {
			super.fromBundle(bundle);
			// Only code is read; the SDK also fills state.
			code = bundle.getString(KEY_CODE);
		}
	}
}
