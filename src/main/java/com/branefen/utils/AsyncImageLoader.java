/*
 * Downloads an image into the app's image directory, then decodes it and sets it on an ImageView,
 * keeping decoded bitmaps in a soft-reference cache keyed by file name. getLoader hands out one
 * shared instance and swaps in the caller's context on every call. The public loadImage starts the
 * download through the default HttpClient. A callback with code 0 leads to onLoadComplete, which
 * posts the decode and setImage to a Handler. That Handler is tied to the looper of the thread
 * that first called getLoader.
 */
package com.branefen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.branefen.http.HttpCallback;
import com.branefen.http.HttpClient;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 用于图片的异步加载
 */
public class AsyncImageLoader {

	private static AsyncImageLoader mLoader;
	/**
	 * Keyed by file name only, not directory, so one name in two directories shares an entry; soft
	 * references let the garbage collector drop bitmaps under memory pressure.
	 */
	private Map<String, SoftReference<Bitmap>> mImageCache = new HashMap<String, SoftReference<Bitmap>>();
	private Context context;
	private static Handler handler;

	private AsyncImageLoader() {
		handler = new Handler();
	}

	/**
	 * 获取加载器
	 * 
	 * @param context
	 * @return
	 */
	public static AsyncImageLoader getLoader(Context context) {
		if (mLoader == null)
			mLoader = new AsyncImageLoader();

		// Overwritten on each call, so the most recent caller's context decides the image
		// directory used by loadImage.
		mLoader.context = context;

		return mLoader;
	}

	/**
	 * 加载图片
	 * 
	 * @param dir
	 *            图片目录
	 * @param imgName
	 *            图片文件名
	 * @return Bitmap
	 */
	private Bitmap loadImage(String dir, String imgName) {
		Bitmap bitmap = null;

		if (mImageCache.containsKey(imgName)) {
			SoftReference<Bitmap> softReference = mImageCache.get(imgName);
			// get() returns null once the bitmap was collected, which falls through to decoding
			// the file again.
			bitmap = softReference.get();
		}

		if (bitmap == null) {
			String fullImgPath = dir + File.separator + imgName;
			// decodeFile gives null for an undecodable file; the cached reference to null then
			// reads as a miss next time.
			bitmap = BitmapFactory.decodeFile(fullImgPath);
			mImageCache.put(imgName, new SoftReference<Bitmap>(bitmap));
		}

		return bitmap;
	}

	/**
	 * 将位图设置给图片控件
	 * 
	 * @param imageView
	 * @param bitmap
	 */
	public void setImage(ImageView imageView, Bitmap bitmap) {
		if (null != bitmap) {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * 将需要加载的图片交给此方法进行加载
	 * 
	 * @param imageView
	 * @param url
	 *            图片的完整URL地址
	 * @param imgName
	 *            文件名
	 */
	public void loadImage(final ImageView imageView, final String url,
			final String imgName) {
		final String dir = Utils.getImgDir(context);

		HttpCallback callback = new HttpCallback() {

			@Override
			public void onResponse(int code, String response) {
				// 图片下载结束，进行加载
				if (code == 0) {
					// Any nonzero code is ignored, so a failed download leaves the view unchanged.
					onLoadComplete(imageView, dir, imgName);
				}
			}
		};

		HttpClient.defaultClient().downLoadFile(url, null, dir, imgName,
				callback);
	}

	/**
	 * 图片下载结束后设置给图片控件
	 * 
	 * @param imageView
	 * @param dir
	 * @param imgName
	 */
	private void onLoadComplete(final ImageView imageView, final String dir,
			final String imgName) {
		// Posting moves the decode and view update onto the Handler's thread rather than the HTTP
		// callback's thread.
		handler.post(new Runnable() {

			@Override
			public void run() {
				// The download may report success without the file present; decoding is skipped in
				// that case.
				if (Utils.fileIsExists(dir, imgName)) {
					Bitmap bitmap = loadImage(dir, imgName);
					setImage(imageView, bitmap);
				}

			}
		});
	}

}
