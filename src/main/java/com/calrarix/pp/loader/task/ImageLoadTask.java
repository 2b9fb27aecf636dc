/*
 * Downloads a bitmap off the main thread with Http.getBitmap. Then, on the UI thread, it shows the
 * bitmap and optionally stores it in ImageCache, or shows defResId when the result is null.
 */
package com.calrarix.pp.loader.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.calrarix.pp.loader.cache.ImageCache;
import com.calrarix.pp.util.Http;

public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {

	private ImageView imageView=null;
	private String url=null;
	private int defResId=0;
	private boolean cache=false;

	public ImageLoadTask(ImageView imageView, String url, int defResId, boolean cache) {
		super();
		this.imageView = imageView;
		this.url = url;
		this.defResId = defResId;
		this.cache = cache;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// The url comes from the constructor; execute arguments are ignored.
		return Http.getBitmap(url);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if(result!=null) {
			if(cache) ImageCache.set(url, result);
			if(imageView!=null) imageView.setImageBitmap(result);
		}else if(imageView!=null) {
			imageView.setImageResource(defResId);
		}
	}
}
