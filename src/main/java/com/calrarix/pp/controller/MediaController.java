/*
 * Drives image and video capture for one host Activity. Each start method fires a system intent
 * with startActivityForResult, and the host's onActivityResult is expected to call the matching
 * handle method. Images move through imagePath: taking or choosing one writes a downscaled JPEG
 * there, cropping reads it and points imagePath at the crop output, and uploadImage sends whatever
 * file imagePath names at that moment. Video uses videoPath the same way, and uploads report back
 * through a Callback on the calling thread.
 */
package com.calrarix.pp.controller;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.calrarix.pp.application.App;
import com.calrarix.pp.constant.Result;
import com.calrarix.pp.interfaces.Callback;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONArray;

/**
 * 拍照、相册、裁剪、录像及上传。结果回到宿主 Activity 的 onActivityResult，
 * 当前图片保存在临时目录的 imagePath。
 */
public class MediaController {

	private static final int MAX_SIZE = 1280;		// 图片长边上限（像素）

	private Activity activity;
	private String imagePath;
	private Bitmap imageBitmap;
	private String videoPath;

	public MediaController(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Builds a name from the current time in milliseconds plus the extension, inside the app temp
	 * directory, giving a path like <temp>/<millis>.jpg.
	 */
	private String newTempFile(String ext) {
		return App.getInstance().getTempPath() + "/" + System.currentTimeMillis() + ext;
	}

	/**
	 * imagePath is set before the camera starts because the camera writes straight to that file,
	 * and handleTakePhoto later reads it from there.
	 */
	public void takePhoto(int requestCode) {
		imagePath = newTempFile(".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imagePath)));
		activity.startActivityForResult(intent, requestCode);
	}

	public void chooseImage(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, requestCode);
	}

	// 裁剪当前图片为正方形，结果写入新的 imagePath
	public void cropImage(int requestCode) {
		// The source Uri is taken before imagePath is replaced; swapping these two lines would
		// hand the cropper the new, empty output file.
		Uri source = Uri.fromFile(new File(imagePath));
		imagePath = newTempFile(".jpg");
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(source, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// Output is a 640 by 640 square, below MAX_SIZE. With return-data false, the cropper
		// writes to EXTRA_OUTPUT instead of returning a bitmap in the Intent.
		intent.putExtra("outputX", 640);
		intent.putExtra("outputY", 640);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imagePath)));
		activity.startActivityForResult(intent, requestCode);
	}

	public void videoRecord(int requestCode) {
		videoPath = newTempFile(".mp4");
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(videoPath)));
		activity.startActivityForResult(intent, requestCode);
	}

	// 相机已写入 imagePath（EXTRA_OUTPUT），data 可能为 null
	public boolean handleTakePhoto(Intent data) {
		return loadImage(Uri.fromFile(new File(imagePath)));
	}

	public boolean handleChooseImage(Intent data) {
		if (data == null || data.getData() == null) {
			return false;
		}
		// A fresh temp file receives the re-encoded copy; the picked image is only read, through
		// its content Uri.
		imagePath = newTempFile(".jpg");
		return loadImage(data.getData());
	}

	/**
	 * 读入图片（长边缩小到 MAX_SIZE 以内）并存为 imagePath 的 JPEG，供预览、裁剪和上传
	 */
	private boolean loadImage(Uri uri) {
		try {
			ContentResolver cr = activity.getContentResolver();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// First pass: reads only the image size without allocating pixels.
			opts.inJustDecodeBounds = true;
			InputStream in = cr.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();

			opts.inSampleSize = 1;
			// Doubles the sample size until the long side fits. For a 4000 by 3000 image the long
			// side goes 4000, 2000, then 1000 at inSampleSize 4, which is within 1280, so it
			// decodes at about 1000 by 750.
			while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIZE) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
			in = cr.openInputStream(uri);
			imageBitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			if (imageBitmap == null) {
				return false;
			}

			// For a camera photo the source Uri and imagePath are the same file; both reads have
			// finished and closed above, so truncating it here loses nothing.
			FileOutputStream out = new FileOutputStream(imagePath);
			// Writes a quality-80 JPEG. The bitmap also stays in imageBitmap for preview.
			imageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the last decoded bitmap. It is null after a decode that produced nothing, and keeps
	 * the previous value if an exception occurs before decoding.
	 */
	public Bitmap getImageBitmap() {
		return imageBitmap;
	}

	public void uploadImage(Callback callback) {
		upload(imagePath, callback);
	}

	public void uploadVideo(Callback callback) {
		upload(videoPath, callback);
	}

	/**
	 * 上传成功 callback.call(1, url)，失败 callback.call(0)
	 */
	private void upload(String path, final Callback callback) {
		// new Handler() binds to the calling thread's Looper, so upload must be called from a
		// thread that has one, usually the main thread. The callback then runs on that thread.
		Http.upload(path, Api.appUpload(), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String url = null;
				if (msg.what == Result.SUCCESS) {
					try {
						// Expects msg.obj to be a JSONArray whose first object has a "url". A
						// wrong type, an empty array or a missing key throws here, leaves url
						// null, and ends in call(0).
						url = ((JSONArray) msg.obj).getJSONObject(0).getString("url");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (url != null) {
					callback.call(1, url);
				} else {
					callback.call(0);
				}
			}
		});
	}
}
