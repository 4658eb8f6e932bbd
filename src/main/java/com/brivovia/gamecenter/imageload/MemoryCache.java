/*
 * Holds bitmaps by string key up to a byte budget of a tenth of the heap limit. The access-ordered
 * map keeps the least recently used entry first. Each put adds the bitmap's size and, when the
 * budget is exceeded, evicts from that end until it fits. remove also recycles the bitmap.
 */
package com.brivovia.gamecenter.imageload;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
    private Map<String,Bitmap> mCache;
    /**
     * With a 256 MB heap limit the budget is about 25.6 MB.
     */
    private final long maxMemSize = Runtime.getRuntime().maxMemory() / 10;
    private long currentMemSize;
	public MemoryCache(){
		// The true flag gives access order, so each get moves its entry to the end and eviction
		// starts with the entry unused longest.
		mCache=new LinkedHashMap<String, Bitmap>(0, 0.75f, true);
	}
	public synchronized Bitmap get(String url){
        return mCache.containsKey(url)?mCache.get(url):null;
    }

    public synchronized void put(String url, Bitmap bitmap){
        // An existing key keeps its old bitmap, and the new one is neither stored nor counted.
        if (!mCache.containsKey(url)){
        	mCache.put(url, bitmap);
        	currentMemSize += sizeOf(bitmap);
        }
        checkMemSize();
    }
    
    public Bitmap containsKey(String key){
    	return mCache.containsKey(key)?mCache.get(key):null;
    }
    
    private synchronized void checkMemSize(){
    	if (currentMemSize > maxMemSize){
    		Iterator<Map.Entry<String, Bitmap>> iterator = mCache.entrySet().iterator();
    		while (iterator.hasNext()){
    			Map.Entry<String, Bitmap> entry = iterator.next();
    			// Evicted bitmaps are only dropped from the map, not recycled as in remove.
    			iterator.remove();
                currentMemSize -= sizeOf(entry.getValue());
                if (currentMemSize <= maxMemSize)
                    break;
    		}
    	}
    }

    public synchronized void remove(String pkgName) {
    	if(mCache.containsKey(pkgName)){
    		Bitmap bitmap = mCache.remove(pkgName);
    		currentMemSize -= sizeOf(bitmap);
        if(bitmap!= null && !bitmap.isRecycled()){
            bitmap.recycle();
            bitmap = null;
        }
    	}
    }
    
    public void clear() {
        mCache.clear();
        currentMemSize = 0;
    }

    /**
     * get the size in bytes of a bitmap.
     * @param value the bitmap to get the size for
     * @return the size in bytes, 0 for null
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected long sizeOf(Bitmap value) 
    {
        if (value == null)
            return 0;
        // Before API 12 the size is row bytes times height: a 100x100 ARGB_8888 bitmap gives 400 ×
        // 100 = 40000 bytes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) 
        	return value.getRowBytes() * value.getHeight();
        else 
            return value.getByteCount();
    }
}
