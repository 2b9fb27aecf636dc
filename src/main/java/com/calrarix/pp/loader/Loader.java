/*
 * Fetches remote images and files into local caches. loadImage shows a cached bitmap at once, or
 * else starts an ImageLoadTask; input that fails Fn.isURL gets the default resource. Both loadFile
 * variants download to a random temp path and, on success, move the file into FileCache under the
 * url.
 */
package com.calrarix.pp.loader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.calrarix.pp.application.App;
import com.calrarix.pp.constant.Result;
import com.calrarix.pp.loader.cache.FileCache;
import com.calrarix.pp.loader.cache.ImageCache;
import com.calrarix.pp.loader.task.ImageLoadTask;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Http;

public class Loader {
	private static String tag="Loader";

	/**
	 * 加载图片
	 * @param imgView
	 * @param url
	 * @param defResId
	 */
	public static void loadImage(ImageView imgView, String url, int defResId) {
		if (Fn.isURL(url)) {
			Bitmap bitmap=ImageCache.get(url);
			if(bitmap==null) {
				// If the download yields no bitmap, the task shows defResId; true makes it store a
				// bitmap it gets in ImageCache.
				new ImageLoadTask(imgView,url,defResId, true).execute();
			}else {
				imgView.setImageBitmap(bitmap);
			}
		} else {
			imgView.setImageResource(defResId);
		}
	}

	/**
	 * 加载文件
	 * @param url 文件地址
	 */
	public static void loadFile(final String url) {
		if (Fn.isURL(url)) {
			// Downloads only when no cached file exists; nothing happens for input that fails
			// Fn.isURL.
			boolean ret=FileCache.get(url)==null;
			if(ret) {
				final String tempPath=App.getInstance().getTempPath()+"/"+Fn.getRandomString(16);
				Http.download(url,tempPath,new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch(msg.what) {
						case Result.SUCCESS:
							FileCache.set(url, tempPath);
							break;
						case Result.FAIL:
							Log.i(tag, "文件下载失败");
							break;
						}
					}
				});
			}
		}
	}

	/**
	 * 加载文件
	 * @param url 文件地址
	 * @param handler 下载完成后的回调函数
	 */
	public static void loadFile(final String url,final Handler handler) {
		if (Fn.isURL(url)) {
			// Skips the cache check and always downloads; the handler gets no message for input
			// that fails Fn.isURL.
			final String tempPath=App.getInstance().getTempPath()+"/"+Fn.getRandomString(16);
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean ret=Http.download(url,tempPath);
					Message msg=handler.obtainMessage();
					if(ret) {
						FileCache.set(url, tempPath);
						msg.what=Result.SUCCESS;
					}else {
						msg.what=Result.FAIL;
					}
					handler.sendMessage(msg);
				}
			}).start();
		}
	}
}
