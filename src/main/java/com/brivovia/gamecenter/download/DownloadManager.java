/*
 * Builds one shared HTTP client and a fixed pool of three TaskQueue workers, all given the same
 * blocking queue. startDownload reads the stored record for the package and version, reports its
 * progress through onPrepare, then puts a Runnable that calls DownloadTask.runTask onto that
 * queue. setUseProxy switches the shared client between the system default proxy and direct
 * connections. quit closes the database helper, shuts down the connection pool and stops every
 * worker.
 */
package com.brivovia.gamecenter.download;

import android.content.Context;
import android.net.Proxy;

import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.db.BrivoViaDBHelper;
import com.brivovia.gamecenter.pojo.DownloadRecord;

import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class DownloadManager {

	/**
	 * 最大并发下载任务数
	 */
	private final int MAX_TASK_COUNT = 3;
	/**
	 * 数据库操作对象
	 */
	private BrivoViaDBHelper mDbHelper;
	/**
	 * 数据库操作代理
	 */
	private BrivoViaDAO mDao;
	/**
	 * 任务队列
	 */
	private BlockingQueue<Object> mBlockingQueue;
	/**
	 * Holds the workers started in the constructor so quit can stop each of them.
	 */
	private List<TaskQueue> mTaskQueues;
	
	private Context mContext;
	/**
	 * One client shared by all tasks through getHttpClient.
	 */
	private HttpClient mHttpClient;
	
	/**
	 * Returns the same queue the workers were given, so anything put here goes to the shared pool.
	 */
	public BlockingQueue<Object> getBlockingQueue() {
		return mBlockingQueue;
	}
	
	/**
	 * maxConn caps both total and per-route connections, so a single host may use the whole pool;
	 * with maxConn 3 and every download on one server, three connections can be open to it at
	 * once.
	 */
	public DownloadManager(final Context context, String userAgent, final int maxConn) {
		
		// The DAO wraps this helper, and quit closes it.
		this.mDbHelper = new BrivoViaDBHelper(context);
		this.mDao = new BrivoViaDAO(mDbHelper);
		this.mBlockingQueue = new LinkedBlockingQueue<Object>();
		this.mTaskQueues = new ArrayList<TaskQueue>();
		
		HttpParams params = new BasicHttpParams();
		// Connection and socket timeout of 20 seconds; stale checking is turned off.
        HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
        HttpConnectionParams.setSoTimeout(params, 20 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpConnectionParams.setTcpNoDelay(params, true);
        // With stale checking off, a pooled connection is not tested before reuse, which saves a
        // check on each request.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);

        // Set the specified user agent and register standard protocols.
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");
        HttpProtocolParams.setUseExpectContinue(params, true);
        HttpProtocolParams.setUserAgent(params, userAgent);
        // Limit total and per-route connections to maxConn
        ConnManagerParams.setMaxTotalConnections(params, maxConn);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute() {
        	@Override
        	public int getMaxForRoute(HttpRoute httpRoute) {
        		return maxConn;
        	}
        });
        SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// A thread-safe connection manager is needed because several worker threads share
		// mHttpClient.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		this.mHttpClient = new DefaultHttpClient(cm, params);
        
        // Workers start at construction, before any download is requested, and their number is
        // fixed at MAX_TASK_COUNT.
        for(int i = 0; i < MAX_TASK_COUNT; i++) {
        	TaskQueue tq = new TaskQueue(mBlockingQueue);
        	tq.start();
        	mTaskQueues.add(tq);
        }
		
	}
	/**
	 * 开始下载任务
	 * @param downloadRecord  数据库的一条下载记录
	 * @param downloadStateChangeNotifier 下载状态通知器
	 * @throws FileNotFoundException  
	 * @throws URISyntaxException 
	 */
	public DownloadTask startDownload(DownloadRecord downloadRecord, DownloadStateChangeNotifier downloadStateChangeNotifier) throws FileNotFoundException, URISyntaxException {
		// Always queued rather than run on the caller's thread, and always resumable.
		return createDownloadTask( downloadRecord, downloadStateChangeNotifier, false, true);
	}
	
	/**
	 * @throws URISyntaxException 
	 * @throws FileNotFoundException  
	 */
	private DownloadTask createDownloadTask(DownloadRecord downloadRecord, DownloadStateChangeNotifier downloadStateChangeNotifier,
			boolean immediate, final boolean useResumable) throws FileNotFoundException, URISyntaxException {
		final DownloadTask dt = new DownloadTask(this, downloadRecord, downloadStateChangeNotifier);
		// Progress comes from the database row matched by package name and version code, not from
		// the passed record.
		DownloadRecord dr = mDao.getDownloadRecordByPkgNameAndVersionCode(downloadRecord.pkgName, downloadRecord.versionCode);
		// Type 0 matches neither APK (1) nor OBB (2).
		downloadStateChangeNotifier.onPrepare(0, dr.getDownloadedBytes(), dr.getTotalDownloadedBytes(), dr.getFileLength(), dr.getTotalFileLength());
		// The immediate path runs the task on the calling thread and blocks until runTask returns.
		if(immediate) {
			dt.runTask(useResumable);
		} else {
			try {
				// The queue is unbounded, so put does not wait for space; it fails only if this
				// thread is interrupted, and then the task is returned without being queued.
				mBlockingQueue.put(new Runnable() {
				    @Override
					public void run() {
				    	dt.runTask(useResumable);
				    }
				});
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return dt;
	}
	

	public HttpClient getHttpClient() {
		return mHttpClient;
	}
	
	/**
	 * 退出
	 */
	public void quit() {
		
		mDbHelper.close();
		// Shutting down the connection manager releases the pooled connections of the shared
		// client.
		mHttpClient.getConnectionManager().shutdown();
        for (TaskQueue tq : mTaskQueues) {
            tq.stopTaskQueue();
        }
	}
	
	/**
	 * 设置代理
	 * @param useProxy 是否使用系统默认代理
	 */
	public void setUseProxy(boolean useProxy) {
		// If reading the proxy or setting it throws, the exception is printed and the client keeps
		// its previous proxy setting.
		if(useProxy) {
			try {
				String proxyHost = Proxy.getDefaultHost();
				int proxyPort = Proxy.getDefaultPort();
				// DEFAULT_PROXY applies to every later request made with the shared client.
				mHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, proxyPort));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			mHttpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
	}

}
