/*
 * Shows installed apps' icons in ImageViews: a hit in the application's shared bitmap cache is
 * shown at once, and a miss shows a default icon while a background task loads the icon through
 * PackageManager. A synchronized weak map records, per package name, the view last bound to it.
 * Background loads check it before and after loading so a view rebound to another package never
 * gets a stale icon. One instance is kept, built from the first Context passed in, and clear()
 * drops it so the next getInstance builds a fresh one.
 */
package com.brivovia.gamecenter.imageload;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 应用icon加载器
 */
public class AppIconLoader{
	/**
	 * Created once from the first context given; contexts passed to later calls are ignored.
	 */
	private static AppIconLoader mLoader;
	private BitmapCache memoryCache;
	private Bitmap mDefaultBitmap;
	private Context mContext;
	/**
	 * Each view appears under at most one package, because both displayImage methods remove it
	 * from the values before any new binding.
	 */
	private Map<String, ImageView> mImageViewMap;
	private AppIconLoader(Context context){
		this.mContext = context;
		memoryCache = BrivoViaApplication.getInstance().getMemoryCache();
		this.mImageViewMap=Collections.synchronizedMap(new WeakHashMap<String, ImageView>());
	}
	public synchronized static AppIconLoader getInstance(Context context){
		if(mLoader == null){
			mLoader = new AppIconLoader(context);
		}
		return mLoader;
	}
	/**
	 * Created with the loader, so it posts to the looper of the thread that first calls
	 * getInstance.
	 */
	private Handler mHandler = new Handler();
	public void displayImage(String packageName,ImageView imageView){
		if(!TextUtils.isEmpty(packageName)){
			if(mImageViewMap.containsKey(packageName)){
				mImageViewMap.remove(packageName);
			}
			// A reused view drops the package it showed before, here and in the overload below.
			mImageViewMap.values().remove(imageView);
			mImageViewMap.put(packageName, imageView);
			// The default icon is converted to a bitmap once and reused for every later view.
			if(mDefaultBitmap == null){
				Drawable drawable = mContext.getResources().getDrawable(R.drawable.app_icon_default);
				mDefaultBitmap = Util.drawableToBitmap(drawable);
			}
			Bitmap bitmap = memoryCache.getBitmap(packageName);
			if(bitmap != null){
				imageView.setImageBitmap(bitmap);
			}else{
				// The load is queued before the default is set, and the default stays until the
				// background result is posted.
				queueLoad(packageName, imageView);
				if(mDefaultBitmap!= null){
				imageView.setImageBitmap(mDefaultBitmap);
				}
			} 
		}
	}
	
	/**
	 * 图片显示
	 * @param key 图片对应标识
	 * @param imageView	绑定的ImageView
	 * @param drawable  要转化为Bitmap的图片
	 */
	public void displayImage(String key,ImageView imageView,Drawable drawable){
		// This overload never binds the view in the map, so a pending load for its old package
		// finds no registered view and drops its result.
		mImageViewMap.values().remove(imageView);
		if(mDefaultBitmap == null){
			Drawable defaultDrawable = mContext.getResources().getDrawable(R.drawable.app_icon_default);
			mDefaultBitmap = Util.drawableToBitmap(defaultDrawable);
		}
		if(mDefaultBitmap!= null){
			imageView.setImageBitmap(mDefaultBitmap);
		}
		Bitmap bitmap;
		// An empty key with a drawable converts the drawable directly, otherwise the cache is
		// tried first and the drawable is only a fallback.
		if(TextUtils.isEmpty(key) && drawable!=null){
			bitmap = Util.drawableToBitmap(drawable);
		}else{
			bitmap = memoryCache.getBitmap(key);
			if(bitmap == null && drawable!=null){
				bitmap = Util.drawableToBitmap(drawable);
			}
		}
		if(bitmap != null){
			memoryCache.putBitmap(key, bitmap);
			imageView.setImageBitmap(bitmap);
		}		
	}
	

	private void queueLoad(String packName,ImageView imageView){
		ImageLoad bean=new ImageLoad();
		bean.setImageView(imageView);
		bean.setpackageName(packName);
		TaskExecutor.executeTask(new GetBitmap(bean));
	}
	private class ImageLoad{
		private String packageName;
		private ImageView imageView;
		public String getpackageName() {
			return packageName;
		}
		public void setpackageName(String packageName) {
			this.packageName = packageName;
		}
		public ImageView getImageView() {
			return imageView;
		}
		public void setImageView(ImageView imageView) {
			this.imageView = imageView;
		}
	}
	private class GetBitmap implements Runnable{
		private ImageLoad bean;
		public GetBitmap(ImageLoad bean){
			this.bean = bean;
		}
		@Override
		public void run() {
			// Checked before the PackageManager call, so loads for views already rebound skip the
			// work.
			if(imageViewReused(bean)){
				return;
			}
			final Bitmap bitmap = getBitmap(bean.getpackageName());
			if(bitmap!= null){
				// Cached even if the view is rebound later, so the next display of this package is
				// a cache hit.
				memoryCache.putBitmap(bean.getpackageName(), bitmap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the handler's thread because the view may be rebound
						// while the icon loads.
						if(!imageViewReused(bean)){
							bean.getImageView().setImageBitmap(bitmap);
						}
					}
				});
			}
		}
	}
	/**
	 * Returns null when the package is not installed, loading fails, or memory runs out.
	 */
	private Bitmap getBitmap(String packageName){
	      try { 
	    	  PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
	    	  ApplicationInfo appInfo = packageInfo.applicationInfo;
	     	  Drawable icon = appInfo.loadIcon(mContext.getPackageManager());
	     	  return Util.drawableToBitmap(icon);
	      }catch (Exception e) {
	    	  e.printStackTrace();
	      }catch(OutOfMemoryError e){
	    	  e.printStackTrace();
	    	  return null;
	      }
	      return null;
	   }
	 /**
     *  从列表中移除一个引用
     */
	public void remove(String packageName){
		if(mImageViewMap.containsKey(packageName)){
			// The view's image is cleared before the binding and the cache entry go, so it stops
			// showing the removed icon.
			mImageViewMap.get(packageName).setImageBitmap(null);
			mImageViewMap.get(packageName).setImageDrawable(null);
			mImageViewMap.remove(packageName);
		}
		memoryCache.remove(packageName);
	}
	
	
	/**
	 *  清空列表上所有的引用
	 */
	public void clear(){
		// The shared bitmap cache is left as it is, so cached icons survive into the next
		// instance.
		mImageViewMap.clear();
		mLoader = null;
	}
	/**
	 * Returns true when no view is registered for the package, or when the load's view was since
	 * given another package.
	 */
	private boolean imageViewReused(ImageLoad imageLoad){
		ImageView registeredView = mImageViewMap.get(imageLoad.getpackageName());
		if(registeredView == null) 
			return true;
		// A view bound to "p" and loading "p" gets false and keeps the result. Once "p" has no
		// registered view, the result is dropped.
		return registeredView != imageLoad.getImageView() && mImageViewMap.containsValue(imageLoad.getImageView());
	}
}
