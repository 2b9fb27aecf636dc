/*
 * Hosts a web game in a WebView and connects the page's script to the app's account, sharing and
 * feed features. onCreate first fetches game info, and only its success callback runs initWebView,
 * because gameurl is assigned in that response. The page calls back through the PengPengJS bridge.
 * Most bridge methods first check isGameCenterPage, which compares the host of the page currently
 * loading with the host of gameurl. A score the page submits is handled according to source:
 * returned to a chat, posted as a feed, or posted as a challenge comment.
 */
package com.calrarix.pp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.bean.Role;
import com.calrarix.pp.constant.FeedType;
import com.calrarix.pp.constant.Result;
import com.calrarix.pp.constant.Source;
import com.calrarix.pp.fragment.ShareDialogFragment;
import com.calrarix.pp.interfaces.Callback;
import com.calrarix.pp.ui.TitleBar;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;

import org.json.JSONObject;

public class GamePlayActivity extends BaseActivity
	implements TitleBar.OnBackClickListener, TitleBar.OnActionClickListener {

	/**
	 * gameurl stays null until the first game-info response, so isGameCenterPage returns false
	 * until then; onInitGame can later replace gameid.
	 */
	private String gameid, gameurl;
	private String gamename, gameicon;
	
	/**
	 * source is read from the launching intent and selects the branch in onAutoSubmit; roleId and
	 * pkRole are stored here but are not read again in this class.
	 */
	private int source;
	private int roleId;
	private int feedId;
	private int pkRole;
	private int talker;

	private TitleBar titleBar;
	private WebView webView;
	
	/**
	 * Share payload supplied by the page; once set, it replaces the default built from the game
	 * fields.
	 */
	private JSONObject mShareData = null;

	/**
	 * Set once the page switches to a different gameid; from then on the challenge auto-comment in
	 * onAutoSubmit is skipped.
	 */
	private boolean isGameChange = false;

	/**
	 * Written on the UI thread in onPageStarted and read by bridge methods on a WebView background
	 * thread, hence volatile.
	 */
	private volatile String pageUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_play);

		Intent intent = getIntent();
		gameid = intent.getStringExtra("gameid");
		source = intent.getIntExtra("source", 0);
		roleId = intent.getIntExtra("roleId", app.getRoleId());
		feedId = intent.getIntExtra("feedId", 0);
		pkRole = intent.getIntExtra("pkRole", 0);
		talker = intent.getIntExtra("talker", 0);
		
		Log.i(tag, "gameid = " + gameid + ", source = " + source);

		titleBar = (TitleBar) findViewById(R.id.titleBar);
		titleBar.setTitle("9G游戏");
		titleBar.setOnActionClickListener(this);
		titleBar.setOnBackClickListener(this);

		webView = (WebView) findViewById(R.id.webView);
		
		// If the info request fails, the callback never runs and the WebView is never configured
		// or loaded.
		loadGameInfo(new Callback() {
			public void call(Object... args) {
				initWebView();
			}
		});

	}

	/**
	 * Queues the game-info request; on success it fills gamename, gameurl and gameicon, then calls
	 * the callback if one was given (onInitGame passes null to only refresh the fields).
	 */
	private void loadGameInfo(final Callback callback) {
		String url = Api.appGameInfo(gameid);
		vq.add(new JsonObjectRequest(url, null, 
		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				gamename = Json.getString(json, "gameName");
				// The URL is built from gameid rather than taken from the response, so its host
				// stays the same when the game changes.
				gameurl = "https://gamecenter.example/gamecenter.html?gameid=" + gameid;
				gameicon = Json.getString(json, "gameIcon");

				if(callback != null) {
					callback.call();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ctrl.tip("网络不给力");
			}
		}));
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void initWebView() {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportMultipleWindows(false);
		settings.setAllowFileAccess(true);

		// 设置cache允许
		String devDir;
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// devDir is reused: first it holds the app-private cache directory path, and later the
		// database directory path.
		devDir = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		settings.setAppCacheEnabled(true);
		// 8 * 1024 * 1024 bytes is an 8 MiB application cache limit.
		settings.setAppCacheMaxSize(8 * 1024 * 1024);
		settings.setAppCachePath(devDir);

		// 设置DOM storage API为允许
		settings.setDomStorageEnabled(true);

		// 设置database api为允许
		devDir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		settings.setDatabaseEnabled(true);
		settings.setDatabasePath(devDir);

		// Appends the app's version name to the default user agent so pages can identify this
		// client.
		settings.setUserAgentString(settings.getUserAgentString() + " PengPeng/" + ctrl.getVersionName());

		webView.requestFocusFromTouch();
		
		// 下载监听
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads are handed to whichever app handles ACTION_VIEW for the URL instead of
				// being saved here.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			
			// 标题更改
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}
			
			// 数据库配额更改
			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
				// Grants twice the size the page estimates; for example, an estimate of 3,000,000
				// bytes gets a quota of 6,000,000.
				quotaUpdater.updateQuota(estimatedSize * 2);
			}

		});
		webView.setWebViewClient(new WebViewClient() {
			// 不使用系统浏览器，重定向打开
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is loaded in this same WebView; returning true tells the
				// WebView that the app has handled the URL.
				webView.loadUrl(url);
				return true;
			}
			
			// 页面开始加载
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Updated as soon as each navigation starts, so the bridge's host check follows
				// the page being loaded, not the previous one.
				pageUrl = url;
				titleBar.setTitle("正在加载..");
			}
			
			// 页面载入完成
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				titleBar.setTitle(webView.getTitle());
			}
			
		});
		// Exposes the bridge to page scripts as "pengpeng"; it is added before loadUrl so the
		// first page can see it.
		webView.addJavascriptInterface(new PengPengJS(this), "pengpeng");
		webView.loadUrl(gameurl);
	}
	
	/**
	 * 按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// The back key steps back through web history first and only leaves the activity when
		// there is no history left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	// 点击返回按钮
	public void onBackClick() {
		// The title-bar back button finishes at once with RESULT_OK and an empty intent, ignoring
		// web history.
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	// 点击更多菜单
	public void onActionClick(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		Menu menu = popup.getMenu();
		// The item IDs 0–3 are the cases in the switch below.
		menu.add(Menu.NONE, 0, 0, "分享");
		menu.add(Menu.NONE, 1, 1, "刷新");
		menu.add(Menu.NONE, 2, 2, "复制链接");
		menu.add(Menu.NONE, 3, 3, "在浏览器中打开");

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case 0:
						// Passing null keeps any share data the page has already set.
						share(null);
						break;
					case 1:
						webView.reload();
						break;
					case 2:
						ctrl.copy(webView.getUrl());
						ctrl.tip("已复制网页地址：\n" + webView.getUrl()); 
						break;
					case 3:
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(webView.getUrl()));
						startActivity(intent);
						break;
				}
				return true;
			}
		});
		popup.show();
	}

	// 清除缓存
	private void clearCache() {
		// Deletes the files in the app-private "webview" directory through ctrl and shows a tip.
		String devDir = getApplicationContext().getDir("webview", Context.MODE_PRIVATE).getPath();
		ctrl.deleteFiles(devDir);
		ctrl.tip("已清除缓存");
	}
	
	/**
	 * 设置分享内容
	 * @param json
	 */
	public void setShareData(JSONObject json) {
		// A null argument is ignored, so the last non-null payload stays in effect.
		if(json != null) {
			mShareData = json;
		}
	}
	
	/**
	 * 获取分享内容
	 * @return
	 */
	public JSONObject getShareData() {
		// The default is built fresh on each call, so it reflects the latest values from
		// loadGameInfo.
		if (mShareData == null) {
			JSONObject json = new JSONObject();
			Json.put(json, "title", gamename);
			Json.put(json, "content", gamename);
			Json.put(json, "link", gameurl);
			Json.put(json, "imgurl", gameicon);
			return json;
		}
		return mShareData;
	}

	/**
	 * 分享
	 */
	private void share(JSONObject json) {
		setShareData(json);
		final JSONObject shareData = getShareData();

		// 分享菜单
		ShareDialogFragment sharefragment = ShareDialogFragment.newInstance(this);
		sharefragment.setShareData(shareData);
		sharefragment.setOnSharePengPengListener(new ShareDialogFragment.OnSharePengPengListener() {
			public void onSharePengPeng() {
				// The share title is also used as the text of the posted feed.
				String text = Json.getString(shareData, "title");
				addFeed(text, new Callback() {
					@Override
					public void call(Object... args) {
						// args[0] is the Result code that addFeed passes to its callback.
						if((int) args[0] == Result.SUCCESS) {
							ctrl.alert(GamePlayActivity.this, "分享到怦怦", "动态发布成功");
						}
					}
				});
			}
		});
		sharefragment.open();
	}
	
	class PengPengJS {
		private Context context;

		public PengPengJS(Context context) {
			this.context = context;
		}

		/**
		 * 获取客户端版本号(int)
		 * @return
		 */
		@JavascriptInterface
		public int getVersionCode() {
			return ctrl.getVersionCode();
		}

		/**
		 * 获取客户端版本名称(String)
		 * @return
		 */
		@JavascriptInterface
		public String getVersionName() {
			return ctrl.getVersionName();
		}

		/**
		 * 获取用户登录token
		 * @return
		 */
		@JavascriptInterface
		public String getToken() {
			// The login token is returned only while the page's host matches the game URL's host;
			// otherwise the page gets null.
			if (!isGameCenterPage()) {
				return null;
			}
			return app.getToken();
		}

		/**
		 * 登录成功回调
		 * @param jsonStr
		 */
		@JavascriptInterface
		public void onLoginSuccess(String jsonStr) {
			// This callback has no host check and only logs the parsed JSON.
			JSONObject json = Json.toJSONObject(jsonStr);
			Log.i(tag, "onLoginSuccess: json = " + json);
		}
		
		/**
		 * 登录失败回调, 退出登录
		 */
		@JavascriptInterface
		public void onLoginFail() {
			if (!isGameCenterPage()) {
				return;
			}
			Log.i(tag, "onLoginFail");
			// After the host check, ctrl.forceOffline is called.
			ctrl.forceOffline();
		}
		
		/**
		 * 显示提示
		 */
		@JavascriptInterface
		public void showTip(final String content) {
			// Toasts must be shown from the UI thread, not the bridge thread.
			runOnUiThread(new Runnable() {
				public void run() {
					ctrl.tip(content);
				}
			});
		}

		/**
		 * 进入游戏
		 * 
		 * @param gameid
		 */
		@JavascriptInterface
		public void onInitGame(String gameid) {
			if (!isGameCenterPage()) {
				return;
			}
			Log.i(tag, "onInitGame: gameid = " + gameid);
			// Delegates directly on the bridge thread; the outer method only updates fields and
			// queues a request.
			GamePlayActivity.this.onInitGame(gameid);
		}

		/**
		 * 设置分享内容
		 * 
		 * @param jsonStr
		 */
		@JavascriptInterface
		public void setShareData(String jsonStr) {
			if (!isGameCenterPage()) {
				return;
			}
			JSONObject json = Json.toJSONObject(jsonStr);
			Log.i(tag, "setShareData: json = " + json);
			GamePlayActivity.this.setShareData(json);
		}

		/**
		 * 分享
		 * 
		 * @param jsonStr
		 */
		@JavascriptInterface
		public void share(String jsonStr) {
			if (!isGameCenterPage()) {
				return;
			}
			JSONObject json = Json.toJSONObject(jsonStr);
			Log.i(tag, "share: json = " + json);
			GamePlayActivity.this.share(json);
		}

		/**
		 * 自动提交
		 * 
		 * @param jsonStr 含 score, scoreName, title
		 */
		@JavascriptInterface
		public void onAutoSubmit(String jsonStr) {
			if (!isGameCenterPage()) {
				return;
			}
			final JSONObject json = Json.toJSONObject(jsonStr);
			Log.i(tag, "onAutoSubmit : json = " + json);
			// The outer onAutoSubmit builds dialogs, so it is run on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					GamePlayActivity.this.onAutoSubmit(json);
				}
			});
		}
	}
	
	/**
	 * Reads pageUrl once into a local so that the null check and the comparison use the same
	 * value. Hosts are compared without regard to case; a page with no host, such as about:blank,
	 * returns false because equalsIgnoreCase(null) is false.
	 */
	private boolean isGameCenterPage() {
		String current = pageUrl;
		String base = gameurl;
		if (current == null || base == null) {
			return false;
		}
		String baseHost = Uri.parse(base).getHost();
		return baseHost != null && baseHost.equalsIgnoreCase(Uri.parse(current).getHost());
	}

	public void onInitGame(String gameid) {
		// An empty id, or the same id, is ignored. A new id refreshes the game info without
		// reloading the WebView and marks the game as changed.
		if(!Fn.isEmpty(gameid) && !this.gameid.equals(gameid)) {
			this.gameid = gameid;
			loadGameInfo(null);
			isGameChange = true;
		}
	}
	
	/**
	 * PengPengJS-onAutoSubmit
	 * 
	 * @param json
	 */
	public void onAutoSubmit(JSONObject json) {
		// The page sends score, scoreName and title; title is the text shown and posted.
		final int score = Json.getInt(json, "score");
		final String scorename = Json.getString(json, "scoreName");
		final String title = Json.getString(json, "title");
		
		switch (source) {
			// The friend's nickname comes from the local role lookup by talker and falls back to a
			// generic label.
			case Source.CHAT:
				String nickname = "好友";
				Role role = db.getRole(talker);
				if (role != null) {
					nickname = role.getNickname();
				}
				(new AlertDialog.Builder(this)).setMessage(title)
					.setNegativeButton("分享给" + nickname, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.putExtra("gameid", gameid);
							intent.putExtra("score", score);
							intent.putExtra("scorename", scorename);
							intent.putExtra("title", title);
							// Returns the score details to the caller in the result intent and
							// closes the activity.
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
					})
					.setPositiveButton("返回游戏", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.i(tag, "返回游戏");
						}
					}).show();
				break;
			case Source.FEED:
				(new AlertDialog.Builder(this))
					.setTitle(gamename)
					.setMessage(title)
					.setNegativeButton("发布到动态", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Posts the title as a game feed; the activity closes with RESULT_OK
							// only if addFeed reports SUCCESS.
							addFeed(title, new Callback() {
								@Override
								public void call(Object... args) {
									if((int) args[0] == Result.SUCCESS) {
										setResult(Activity.RESULT_OK);
										finish();
									}
								}
							});
						}
					})
					.setPositiveButton("返回游戏", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.i(tag, "返回游戏");
						}
					}).show();
				break;
			case Source.FEED_PK:
				// 提交好友圈挑战评论
				if (!isGameChange) {
					String url = Api.imAddFeedComment(app.getToken(), feedId, title);
					vq.add(new JsonObjectRequest(url, null, 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject json) {
							Log.i(tag, "自动评论：" + json);
						}
					}, null));
				}
				break;
		}
	}
	
	/**
	 * 添加动态
	 * 
	 * @param text
	 * @param callback
	 */
	private void addFeed(String text, final Callback callback) {
		// The game fields and text are serialised into one JSON string that is sent as a single
		// request parameter.
		JSONObject details = new JSONObject();
		Json.put(details, "gameid", gameid);
        Json.put(details, "gamename", gamename);
        Json.put(details, "gameurl", gameurl);
        Json.put(details, "gameicon", gameicon);
		Json.put(details, "text", text);
		String url = Api.imAddFeed(app.getToken(), FeedType.GAME, gamename, details.toString(), ctrl.getLocation());
		Log.i(tag, url);
		vq.add(new JsonObjectRequest(url, null, 
		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				int result = Result.FAIL;
				// Success is decided only by a non-zero "id" in the response; a zero id shows the
				// raw response as an error tip.
				int feedid = Json.getInt(json, "id");
				if (feedid != 0) {
					result = Result.SUCCESS;
					ctrl.tip("动态发布成功");
				} else {
					ctrl.tip("ERROR: " + json.toString());
				}
				// The callback receives exactly one argument, either Result.SUCCESS or
				// Result.FAIL.
				if (callback != null)
					callback.call(result);
			}
		}, null));
	}
	
}
