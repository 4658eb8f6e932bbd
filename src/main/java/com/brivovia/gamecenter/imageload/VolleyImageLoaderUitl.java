/*
 * Loads images from URLs into ImageViews with a Volley ImageLoader built over the application's
 * request queue and memory cache, kept as a single lazily created instance. Plain loads show one
 * resource while loading and on error, and callers may also pass their own listener. The list
 * variant tags each view with its URL so a recycled row only shows the image it last asked for.
 */
package com.brivovia.gamecenter.imageload;

import android.content.Context;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.brivovia.client4.R;
import com.brivovia.gamecenter.BrivoViaApplication;

public class VolleyImageLoaderUitl {
	// Volley可扩展的请求队列
	private static RequestQueue mQueue;
	private ImageLoader imageLoader;
	private static VolleyImageLoaderUitl instance = null;

	private VolleyImageLoaderUitl(Context c) {
		mQueue = BrivoViaApplication.getInstance().getRequestQueue();
		imageLoader = new ImageLoader(mQueue, BrivoViaApplication.getInstance()
				.getMemoryCache());
	}

	public static VolleyImageLoaderUitl getInstance(Context c) {
		if (instance == null) {
			// The instance is built once under the class lock, and later calls return it without
			// locking.
			synchronized (VolleyImageLoaderUitl.class) {
				if (instance == null) {
					instance = new VolleyImageLoaderUitl(c);
				}

			}
		}
		return instance;
	}

	// 设置图片地址和默认显示的图片
	public void load(final ImageView image, final String url,
			int defaultImageResId) {
		// The same resource is shown while loading and on error. Without a view the image is only
		// fetched into the cache.
		if (image == null) {
			imageLoader.get(url, new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				}

				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
			return;
		}
		// Volley's stock listener shows the default when the immediate callback has no cached
		// bitmap.
		ImageLoader.ImageListener listener = ImageLoader.getImageListener(image,
				defaultImageResId, defaultImageResId);
		imageLoader.get(url, listener);
	}

	// 设置图片地址和默认显示的图片,默认显示的图片为R.drawable.app_icon_default
	public void load(final ImageView image, final String url) {
		// Uses the app's default icon for both the loading and the error image.
		load(image, url, R.drawable.app_icon_default);
	}

	public void loadForBitmap(final ImageView image, final String url,
			ImageLoader.ImageListener imageListener) {
		// The caller's listener gets the cached or loaded bitmap and any error, and nothing is set
		// on the view here.
		imageLoader.get(url, imageListener);
	}

	public void loadForBitmapForListView(final ImageView image, String url,
			int defaultImageResId) {
		// The tag is set before the request, so a cached response delivered during get already
		// matches it.
		image.setTag(url);
		ImageLoader.ImageListener listener = getImageListener(image, url,
				defaultImageResId, defaultImageResId);
		imageLoader.get(url, listener);
	}

	// Like ImageLoader.getImageListener, but a recycled row shows only the image of the url it was
	// last given, which loadForBitmapForListView keeps in the view's tag.
	private static ImageLoader.ImageListener getImageListener(final ImageView view,
			final String url, final int defaultImageResId, final int errorImageResId) {
		return new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (errorImageResId != 0 && url.equals(view.getTag())) {
					view.setImageResource(errorImageResId);
				}
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// A row given URL "a" and then "b" has tag "b", so the late response for "a" is
				// ignored.
				if (!url.equals(view.getTag())) {
					return;
				}
				// The immediate callback for an uncached URL carries no bitmap, so the default
				// shows until the real response arrives.
				if (response.getBitmap() != null) {
					view.setImageBitmap(response.getBitmap());
				} else if (defaultImageResId != 0) {
					view.setImageResource(defaultImageResId);
				}
			}
		};
	}

}
