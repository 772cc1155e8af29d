/*
 * Stand-in for the LazyList image loader library, which no registry serves. DisplayImage fetches
 * the image over HTTP on a worker thread, keeps it in a memory cache and sets it on the UI thread,
 * unless the ImageView has been given another URL meanwhile.
 */
package com.fedorvlasov.lazylist;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public class ImageLoader {

	private final Map<String, Bitmap> cache_ = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final Map<ImageView, String> urls_ = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler_ = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		urls_.put(imageView, url);
		Bitmap bitmap = cache_.get(url);
		// On a cache miss this clears the view, whereas the library shows its placeholder drawable
		// and also keeps a file cache.
		imageView.setImageBitmap(bitmap);
		if (bitmap != null) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap loaded = BitmapFactory.decodeStream(in);
					in.close();
					if (loaded == null) {
						return;
					}
					cache_.put(url, loaded);
					handler_.post(new Runnable() {
						public void run() {
							if (url.equals(urls_.get(imageView))) {
								imageView.setImageBitmap(loaded);
							}
						}
					});
				} catch (Exception e) {
					// 取得できない画像は表示しない
				}
			}
		}).start();
	}

	public void clearCache() {
		cache_.clear();
	}
}
