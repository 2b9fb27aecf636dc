/*
 * Android Application that stores itself in a static singleton when the process starts and builds
 * shared services in a fixed order. It reads manifest meta-data, caches the owner's fields from
 * Db, and creates a Volley queue and the MainController. It then makes four folders under external
 * storage and sets up the image loader and a Baidu LocationClient. The owner setters write to Db
 * before updating the cached field, so the getters can serve the stored values without reading Db.
 * Anything reached through getInstance is usable only after onCreate has run.
 */
package com.calrarix.pp.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.calrarix.pp.bean.GetuiConfig;
import com.calrarix.pp.controller.MainController;
import com.calrarix.pp.db.Db;
import com.calrarix.pp.listener.BaiduLocationListener;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.Map;

public class App extends Application {
	
	/**
	 * 单实例模式
	 */
	private static App app;
	
	/**
	 * 通过 getInstance() 获取 app 对象
	 */
	public static App getInstance() {
		return app;
	}
	
	private String tag = "App";
	
	/**
	 * 网络
	 */
	private RequestQueue vq;
	
	public RequestQueue getVq() {
		return vq;
	}
	
	/**
	 * 控制
	 */
	private MainController ctrl;
	
	public MainController getCtrl() {
		return ctrl;
	}
	
	/**
	 * 数据
	 */
	private Db db;
	
	/**
	 * 元数据
	 */
	private String channelId;
	private String wxAppId;
	private GetuiConfig getuiConfig;
	/**
	 * Static and filled by initMetaData, so getMetaData depends on that step having run.
	 */
	private static ApplicationInfo appInfo;
	
	public String getChannelId(){
		return this.channelId;
	}
	
	public String getWxAppId(){
		return this.wxAppId;
	}
	
	/**
	 * 百度定位
	 */
	public LocationClient locationClient;
	
	public LocationClient getLocationClient(){
		return this.locationClient;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(tag, "onCreate");

		initialize();
	}
	
	/**
	 * 初始化
	 */
	private void initialize() {
		// Assigned before every other step so that code they reach through getInstance gets this
		// instance instead of null.
		app = this;
		db = Db.getInstance();
		initMetaData();
		// Needs db from the step above, since the owner fields are read from it.
		initOwnerData();
		vq = Volley.newRequestQueue(getApplicationContext());
		ctrl = new MainController(this);
		createFolders();
		initImageLoader(getApplicationContext());
		// Must come after ctrl is created, because registration goes through it.
		initWeChatSDK();
		initBaiduLocation(getApplicationContext());
	}
	
	/**
	 * 获取元数据
	 */
	public Bundle getMetaData() {
		return appInfo.metaData;
	}
	
	/**
	 * 初始化元数据
	 */
	private void initMetaData() {
		// 获取AndroidManifest中的meta-data节点中的数据
		try {
			appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// 初始化渠道
		channelId = appInfo.metaData.getString("UMENG_CHANNEL");
		// Only the channel becomes an empty string when absent; the other meta-data values stay
		// null if missing.
		if (channelId == null) channelId = "";
		// 初始化微信APPID
		wxAppId = appInfo.metaData.getString("WX_APP_ID");
		// 初始化个推
		getuiConfig = new GetuiConfig();
		getuiConfig.setAppId(appInfo.metaData.getString("PUSH_APPID"));
		getuiConfig.setAppSecret(appInfo.metaData.getString("PUSH_APPSECRET"));
		// Read with get and toString rather than getString, because getString returns null for a
		// value the manifest stored as a non-string, such as a number; a missing key still gives
		// null.
		getuiConfig.setAppKey(appInfo.metaData.get("PUSH_APPKEY")!=null?appInfo.metaData.get("PUSH_APPKEY").toString():null);
	}
	
	/**
	 * 初始化 UIL
	 */
	private void initImageLoader(Context context) {
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		// Thread.NORM_PRIORITY is 5, so loader threads run at priority 3.
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(100 * 1024 * 1024); // 100MB
		// LIFO makes the most recently requested image load first.
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.writeDebugLogs(); // Remove for release app
		ImageLoader.getInstance().init(config.build());
	}
	
	/**
	 * 初始化微信 SDK
	 */
	private void initWeChatSDK() {
		ctrl.regToWx(this);
	}
	
	/**
	 * 初始化百度定位
	 */
	private void initBaiduLocation(Context context) {
		locationClient = new LocationClient(context); // 声明LocationClient类
		LocationClientOption locOpt = new LocationClientOption();
		locOpt.setCoorType("bd09ll");
		locOpt.setIsNeedAddress(true); // GPS到的街道地址
		locOpt.setProdName("PengPeng");
		locationClient.setLocOption(locOpt);
		// The client is only configured and given a listener here; nothing in this method starts
		// it, and callers reach it through getLocationClient.
		locationClient.registerLocationListener(new BaiduLocationListener());
	}
	
	//--------------------------- 拥有者的数据 ---------------------------
	
	/**
	 * 拥有者
	 */
	private int uid;
	private int roleId;
	private String token;
	private String clientId;
	private String phone;
	
	/**
	 * 初始化自己数据
	 */
	private void initOwnerData() {
		Map<String, Object> owner = db.getOwner();
		// Casts and then unboxes, so Db.getOwner must supply Integer values under uid and role_id;
		// a missing key gives null and unboxing throws NullPointerException.
		uid = (Integer) owner.get("uid");
		roleId = (Integer) owner.get("role_id");
		
		token = (String) owner.get("token");
		clientId = (String) owner.get("client_id");
		phone = (String) owner.get("phone");
	}
	
	/**
	 * 获取和设置 uid
	 */
	public int getUid() {
		return uid;
	}
	/**
	 * Each setter saves to Db first and only then updates the cached field, so an exception from
	 * Db leaves the in-memory value unchanged.
	 */
	public void setUid(int uid) {
		db.saveUid(uid);
		this.uid = uid;
	}
	
	/**
	 * 获取和设置 roleId
	 */
	public int getRoleId() {
		return roleId;
	}
	public void setRoleId(int roleId) {
		db.saveRoleId(roleId);
		this.roleId = roleId;
	}
	
	/**
	 * 获取和设置 token
	 */
	public String getToken() {
		return token;
	}
	
	public void setToken(String token) {
		db.saveToken(token);
		this.token = token;
	}
	
	/**
	 * 获取和设置 clientId
	 */
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		db.saveClientId(clientId);
		this.clientId = clientId;
	}
	
	/**
	 * 获取和设置 phone
	 */
	public String getPhone() {
		return phone;
	}
	
	public void setPhone(String phone) {
		db.savePhone(phone);
		this.phone = phone;
	}
	
	/**
	 * 清除拥有者数据
	 */
	public void clearOwner() {
		// The cached numbers go to 0 and token and phone to empty strings, while the cached
		// clientId is left as it is.
		db.clearOwner();
		uid = 0;
		roleId = 0;
		token = "";
		phone = "";
	}
	
	//----------------------- 文件夹 -----------------------
	private String path;
	
	private void createFolders() {
		// 文件夹路径
		path = Environment.getExternalStorageDirectory() + "/9g.pengpeng";
		// 创建文件夹
		// temp
		File tf = new File(path + "/temp");
		// mkdirs also creates missing parents, so the first call creates the base folder too; its
		// boolean result is not checked.
		if (!tf.exists()) tf.mkdirs();
		// cache
		File cf = new File(path + "/cache");
		if (!cf.exists()) cf.mkdirs();
		// recording
		File rf = new File(path + "/record");
		if (!rf.exists()) rf.mkdirs();
		// photo
		File pf = new File(path + "/photo");
		if (!pf.exists()) pf.mkdirs();
	}
	
	/**
	 * 获取文件夹路径
	 */
	public String getTempPath() { return path + "/temp"; }
	/**
	 * These getters only concatenate strings; before createFolders has run, path is null and Java
	 * concatenation gives paths that begin with "null".
	 */
	public String getCachePath() { return path + "/cache"; }
	public String getRecordPath() { return path + "/record"; }
	public String getPhotoPath() { return path + "/photo"; }
}
