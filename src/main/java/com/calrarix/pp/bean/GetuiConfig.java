/*
 * Holds three push configuration strings (app id, secret and key), and the class exposes setters
 * only.
 */
package com.calrarix.pp.bean;

/**
 * 个推配置（manifest meta-data 的 PUSH_APPID / PUSH_APPSECRET / PUSH_APPKEY）
 */
public class GetuiConfig {
	private String appId;
	private String appSecret;
	private String appKey;

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
}
