/*
 * Wraps the client's HTTP calls to its API host and to a download server as static, blocking
 * methods that return parsed JSON, a model object, a boolean outcome or nothing. Most requests go
 * through the shared client from HttpClientWrapper. The update query uses a raw HttpURLConnection,
 * and the new-client download uses a plain URLConnection on a TaskExecutor thread. Request bodies
 * are gzipped, and for one endpoint they are also packed with BusinessUtil.m9Encode; the matching
 * replies are unpacked by readGzippedAndM9DecodeInputStreamAsString or by a GZIPInputStream. The
 * only shared state is the upgradable-apps cache, which is guarded by one lock and kept for thirty
 * minutes; most request failures are logged and surface as null or false.
 */
package com.brivovia.gamecenter.network;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.NPK;
import com.brivovia.gamecenter.util.BusinessUtil;
import com.brivovia.gamecenter.util.GZIP;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.PackageUtil;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetService {
	private static final long UPGRADABLE_APPS_CACHE_TIMEOUT = 1800000; // 缓存时间
																		// 30分钟

	private static JSONObject mUpgradableAppsCache;
	/**
	 * Time of the last successful update fetch, in epoch millis. Zero marks the cache as empty or
	 * invalidated. This field and the cached object are read and written only while holding
	 * SYNC_UPGRADABLE_APPS_OBJECT.
	 */
	private static long mUpgradableAppsCacheTimestamp;

	/** 升级应用缓存的同步锁 */
	private static final Object SYNC_UPGRADABLE_APPS_OBJECT = new Object();

	/**
	 * Builds the common request URL from the host, the given path and a fixed query of platform,
	 * client and device fields. It returns the StringBuilder so callers can append more
	 * parameters. The t field carries the current time in millis, so URLs built in different
	 * milliseconds differ. Of the appended values, only the model is URL-encoded here; the others
	 * go in as their helpers return them.
	 */
	public static StringBuilder buildUrl(Context context, String path) {
		StringBuilder builder = new StringBuilder(BrivoViaApplication
				.getInstance().getApiHostServer());

		builder.append(path).append("?platform=android");
		builder.append("&t=").append(System.currentTimeMillis());
		builder.append("&version=").append(
				PackageUtil.getVersionName(context));
		builder.append("&uuid=")
				.append(BusinessUtil.getAppUUID(context));
		builder.append("&ch=")
				.append(BusinessUtil.getChannelId(context));
		builder.append("&imei=").append(
				BusinessUtil.getDeviceIMEIM9EncodedBase64(context));
		builder.append("&imsi=").append(
				BusinessUtil.getDeviceIMSI(context));
		builder.append("&mac_address=").append("");
		builder.append("&model=").append(Util.urlEncode(Build.MODEL));
		builder.append("&systemversion=").append(Build.VERSION.RELEASE);
		builder.append("&network=").append(
				NetworkUtil.getNetworkState(context).getName());
		builder.append("&build=").append(context.getString(R.string.build));
		builder.append("&country=").append(
				BusinessUtil.getCountry(context));
		builder.append("&api_level=").append(Build.VERSION.SDK_INT);
		builder.append("&app_name=").append("jy_gamemanager");
		builder.append("&app_flag=").append("0");

		return builder;
	}

	/**
	 * Drains the stream to its end and decodes the bytes as UTF-8. It returns null, not an empty
	 * string, when no bytes arrived. The stream is left open for the caller to close.
	 */
	public static String readInputStreamAsString(InputStream in)
			throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = in.read(buffer)) != -1) {
			if (bytesRead > 0) {
				content.write(buffer, 0, bytesRead);
			}
		}
		if (content.size() > 0) {
			return content.toString("utf-8");
		} else {
			return null;
		}
	}
	
	/**
	 * True once strictly more than the timeout has passed since cacheTime. A cache stamped
	 * 1,800,000 ms ago is still fresh; one stamped 1,800,001 ms ago has expired.
	 */
	private static boolean hasCacheExpired(long cacheTime) {
		return (System.currentTimeMillis() - cacheTime) > UPGRADABLE_APPS_CACHE_TIMEOUT;
	}

	/**
	 * Posts the gzipped JSON array of app ids to the update endpoint and caches the parsed reply.
	 * The whole method holds the cache lock, so a concurrent caller waits for an in-flight request
	 * and then either reads the fresh cache or makes its own request. While the cache is fresh,
	 * later calls get the same shared instance whatever arguments they pass.
	 */
	public static JSONObject getUpgradableApps(String clientVersion,
			String uuid, String channelId, JSONArray appIds, Context context) {
		synchronized (SYNC_UPGRADABLE_APPS_OBJECT) {

			// A zero timestamp means nothing usable is cached. It starts at zero and is set back
			// to zero after a failed request.
			if (mUpgradableAppsCacheTimestamp <= 0
					|| hasCacheExpired(mUpgradableAppsCacheTimestamp)) {
				InputStream in = null;
				HttpURLConnection conn = null;

				try {
					/* update接口 */
					StringBuilder sbUrl = new StringBuilder(
							BrivoViaApplication.getInstance().getApiHost());
					sbUrl.append("/update.html?platform=android");
					sbUrl.append("&version=").append(clientVersion);
					sbUrl.append("&uuid=").append(uuid);
					sbUrl.append("&ch=").append(channelId);

					LogUtils.d(sbUrl.toString());

					conn = HttpClientWrapper.getConnection(sbUrl.toString());

					// The request body is the UTF-8 text of the array's JSON, compressed below as
					// it is written.
					byte[] requestBodyBytes = appIds.toString().getBytes(
							"utf-8");

					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.connect();

					// The body is gzipped as it streams into the connection. close() writes the
					// gzip trailer and closes the request stream, so the body is complete before
					// getResponseCode waits for the reply.
					OutputStream out = new GZIPOutputStream(
							conn.getOutputStream());
					out.write(requestBodyBytes);
					out.close();

					int statusCode = conn.getResponseCode();
					if (statusCode == HttpURLConnection.HTTP_OK) {
						in = conn.getInputStream();

						ByteArrayOutputStream content = new ByteArrayOutputStream();
						byte[] buffer = new byte[8192];
						int bytesRead;
						while ((bytesRead = in.read(buffer)) > 0) {
							if (bytesRead > 0) {
								content.write(buffer, 0, bytesRead);
							}
						}

						if (content.size() > 0) {
							String jsonInputString = content.toString("utf-8");

							// A body that is not valid JSON throws here, so the catch resets the
							// timestamp and the method returns null.
							mUpgradableAppsCache = new JSONObject(
									jsonInputString);
							mUpgradableAppsCacheTimestamp = System
									.currentTimeMillis();

							return mUpgradableAppsCache;
						} else {
							// An empty 200 reply clears the cached object but leaves the
							// timestamp, which is already zero or expired on this path, so the
							// next call asks the server again.
							mUpgradableAppsCache = null;
						}
					} else {
						// Any status other than 200 invalidates the cache, so the next call
						// retries at once instead of waiting out the window.
						mUpgradableAppsCacheTimestamp = 0;
					}

				} catch (Exception e) {
					mUpgradableAppsCacheTimestamp = 0;
					e.printStackTrace();
				} finally {
					closeCloseable(in);

					if (null != conn) {
						conn.disconnect();
					}
				}

				// Every failed path ends here, so callers cannot tell a failed request from an
				// empty reply.
				return null;
			} else {
				// Within the thirty-minute window the cached object is handed back without any
				// network call.
				return mUpgradableAppsCache;
			}
		}
	}
	
	/**
	 * 上传设备相关信息
	 * @param clientVersion
	 * @param uuid
	 * @param channelId
	 * @param imei
	 * @param imsi
	 * @param model
	 * @param mac
	 * @return
	 */
	public static boolean postDeviceSpecs(String clientVersion, String uuid, String channelId, String imei, String imsi, String model, String mac) {

		// Sends the device fields as a single form field and reports true only for an HTTP 200.
		// Any exception is logged and yields false.
		boolean isPostSuccess = false;

		try {
			// 将参数字符串以POST实体的方式发送到服务器
		    StringBuilder bodyContent = new StringBuilder();
		    bodyContent.append("imei=").append(imei);
		    bodyContent.append("&imsi=").append(imsi);
		    bodyContent.append("&model=").append(model);		    
		    bodyContent.append("&mac=").append(mac);
		    
		    byte[] datas = GZIP.compressToByte(bodyContent.toString());
		    
		    // The gzipped bytes are Base64-encoded with flags 0, which is Base64.DEFAULT and
		    // inserts line breaks. The result is then URL-encoded so that '+', '/', '=' and those
		    // breaks survive form decoding on the way to the data field.
		    StringEntity formParametersEntity = new StringEntity("data=" + Util.urlEncode(new String(Base64.encode(datas, 0))));
		    formParametersEntity.setContentType("application/x-www-form-urlencoded");
		    
		    StringBuilder sbUrl = new StringBuilder(BrivoViaApplication.getInstance().getApiHost() + "/init.html");
			sbUrl.append("?platform=android");
			sbUrl.append("&version=").append(clientVersion);
			sbUrl.append("&uuid=").append(uuid);
			sbUrl.append("&ch=").append(channelId);

		    // The uuid, version and channel are appended unencoded. URI.create throws
		    // IllegalArgumentException for characters not allowed in a URI, and the catch reports
		    // that as a failed post.
		    HttpPost httpPost = new HttpPost(URI.create(sbUrl.toString()));
		    httpPost.setEntity(formParametersEntity);
		    	    
		    HttpResponse response = HttpClientWrapper.getHttpClient().execute(httpPost);

		    StatusLine sl = response.getStatusLine();
		    int statusCode = sl.getStatusCode();
		    isPostSuccess = statusCode == HttpStatus.SC_OK;
		    // the unread reply holds one of the shared client's few pooled connections until consumed
		    closeHttpEntity(response.getEntity());
		} catch (Exception e) {
			LogUtils.e("", e);
			e.printStackTrace();
		}

		return isPostSuccess;
	}
	
	/**
	 * Fetches download details for one game with a GET, with gameID appended as given. It returns
	 * null for a non-200 status, an empty body, a body that is exactly "{}", or any exception such
	 * as malformed JSON.
	 */
	public static JSONObject getDownloadInfo(String gameID) {
		JSONObject jsonObj = null;
		HttpEntity entity = null;
		InputStream in = null;

		try {
			String apiHost = BrivoViaApplication.getInstance().getApiHost();
			HttpGet httpGet = new HttpGet(URI.create(apiHost
					+ "/downloadinfo.html?gameId="
					+ gameID));
			HttpResponse response = HttpClientWrapper.getHttpClient().execute(httpGet);

			StatusLine sl = response.getStatusLine();
			int statusCode = sl.getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				entity = response.getEntity();
				in = entity.getContent();

				ByteArrayOutputStream content = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int bytesRead;
				while ((bytesRead = in.read(buffer)) != -1) {
					if (bytesRead > 0) {
						content.write(buffer, 0, bytesRead);
					}
				}

				if (content.size() > 0) {
					// The bytes are decoded with the platform default charset, which is UTF-8 on
					// Android. The check matches only that exact two-character body, with no
					// surrounding whitespace.
					if(new String(content.toByteArray()).equals("{}"))
						return null;
					jsonObj = new JSONObject(new String(content.toByteArray(), "utf-8"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCloseable(in);
			// closeHttpEntity consumes whatever is left of the reply, so the connection can go
			// back to the shared client's pool.
			closeHttpEntity(entity);
		}
		return jsonObj;
	}
	/**
	 * 获取NPK信息
	 * @param context
	 * @param id
	 * @return
	 */
	public static NPK getNPKInfo(Context context,String id) {
		// Builds the request URL with Api and decodes the reply through
		// readGzippedAndM9DecodeInputStreamAsString. It then copies fields from the nested data
		// object into a new NPK. It returns null for a null response, a non-200 status, an empty
		// body or any exception.
		Api api = new Api(context,BrivoViaApplication.getInstance().getCustomUA());
		// Concatenating with "" turns a null id into the string "null" rather than throwing.
		String url = api.getNPKUrl(context,false,id+"");
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse response = HttpClientWrapper.getHttpClient().execute(
					httpGet);
			
			if (response != null) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					String result = readGzippedAndM9DecodeInputStreamAsString(entity
							.getContent());
					if(result!=null){
						JSONObject json = new JSONObject(result);
						
						LogUtils.d("json ==== \n" + json.toString());
						NPK npk =new NPK();
						
						// getInt throws JSONException when status is absent or cannot be read as a
						// number, and the outer catch turns that into a null result.
						int status = json.getInt("status");
						npk.setStatus(status);
						
						// optJSONObject returns null for a missing key. If data, appinfo, apkinfo
						// or dpkinfo is absent, the next chained call throws NullPointerException
						// and the method returns null through the catch.
						JSONObject data = json.optJSONObject("data");
						String Name = data.optString("Name");
						String Description = data.optString("Description");
						// appinfo's FileSize becomes the total size and apkinfo's FileSize becomes
						// the APK size; the keys share a name but come from different objects.
						String PackageName = data.optJSONObject("appinfo").optString("PackageName");
						long FileSize = data.optJSONObject("appinfo").optLong("FileSize");
						long APKFileSize = data.optJSONObject("apkinfo").optLong("FileSize");
						String APKName = data.optJSONObject("apkinfo").optString("APKName");
						String DownloadUrl = data.optJSONObject("apkinfo").optString("DownloadUrl");
						String CRC32 = data.optJSONObject("apkinfo").optString("CRC32");
						String OBBPath = data.optJSONObject("dpkinfo").optString("OBBPath");
						String ZIPPath = data.optJSONObject("dpkinfo").optString("ZIPPath");
						
						// These four dpkinfo arrays are kept as JSONArray values and are null
						// where a key is missing, since optJSONArray returns null there.
						JSONArray FileName = data.optJSONObject("dpkinfo").optJSONArray("FileName");
						JSONArray BaseUrl = data.optJSONObject("dpkinfo").optJSONArray("BaseUrl");
						JSONArray RelativeUrl = data.optJSONObject("dpkinfo").optJSONArray("RelativeUrl");
						JSONArray listCRC32 = data.optJSONObject("dpkinfo").optJSONArray("CRC32");
						
						npk.setName(Name);
						npk.setDescription(Description);
						npk.setPackageName(PackageName);
						npk.setTotalFileSize(FileSize);
						npk.setApkFileSize(APKFileSize);
						npk.setApkName(APKName);
						npk.setApkDownloadUrl(DownloadUrl);
						npk.setApkCRC32(CRC32);
						npk.setObbBaseLocalPath(OBBPath);
						npk.setZipLocalPath(ZIPPath);
						npk.setFileName(FileName);
						npk.setObbBaseUrl(BaseUrl);
						npk.setObbUrls(RelativeUrl);
						npk.setObbCRC32(listCRC32);
						return npk;
					}else{
						return null;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Queries the upgrade endpoint through the caller's HttpGet, whose URI is overwritten here, so
	 * the caller holds the same request object that is executed. It returns parsed JSON on a 200
	 * with a body, and null on any other status, an empty body or an error.
	 */
	public static JSONObject checkNewVersion(String clientVersion, String uuid,
			String channelId, String apiLevel, int versionCode,
			HttpGet httpGet) {
		JSONObject jsonObj = null;
		HttpEntity entity = null;
		InputStream in = null;

		try {
			StringBuilder sbUrl = new StringBuilder();
			sbUrl.append(BrivoViaApplication.getInstance().getApiHost());
			sbUrl.append("/upgrade.html?platform=android");
			sbUrl.append("&version=").append(clientVersion);
			sbUrl.append("&uuid=").append(uuid);
			sbUrl.append("&ch=").append(channelId);
			sbUrl.append("&api_version=").append(apiLevel);
			sbUrl.append("&vc=").append(versionCode);
			// 添加client下载来源
			int clientFromGp = Prefs.getSharedPreferences().getInt(
					"pref_isclient_down_from_gp", 0);
			// client_origin carries the stored pref_isclient_down_from_gp value, which defaults to
			// 0 when it was never saved.
			sbUrl.append("&client_origin=").append(clientFromGp);
			httpGet.setURI(URI.create(sbUrl.toString()));
			HttpResponse response = HttpClientWrapper.getHttpClient().execute(
					httpGet);

			StatusLine sl = response.getStatusLine();
			int statusCode = sl.getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				entity = response.getEntity();
				in = entity.getContent();

				ByteArrayOutputStream content = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int bytesRead;
				while ((bytesRead = in.read(buffer)) != -1) {
					if (bytesRead > 0) {
						content.write(buffer, 0, bytesRead);
					}
				}

				if (content.size() > 0) {
					// "{}" is the server's "no newer version", an empty object; null is a failure
					if(new String(content.toByteArray()).equals("{}"))
						return new JSONObject();
					jsonObj = new JSONObject(new String(content.toByteArray(), "utf-8"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCloseable(in);
			closeHttpEntity(entity);
		}

		return jsonObj;
	}

	/**
	 * Receives the running byte total after each chunk. totalBytes is 0 when the response had no
	 * Content-Length header.
	 */
	public static interface OnProgressUpdateListener {
		void onProgressUpdate(long bytesRead, long totalBytes);
	}

	/**
	 * Streams a GET response into outFile and returns true only when a 200 reply was read to its
	 * end. The listener is called for every chunk, so it must not be null.
	 */
	public static boolean downloadFile(String url, File outFile,
			OnProgressUpdateListener onProgressUpdateListener) {

		boolean isDownloadSuccess = false;

		InputStream in = null;
		OutputStream out = null;
		HttpEntity entity = null;

		try {
			HttpGet httpGet = new HttpGet(URI.create(url));

			HttpResponse response = HttpClientWrapper.getHttpClient().execute(
					httpGet);

			StatusLine sl = response.getStatusLine();
			int statusCode = sl.getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				entity = response.getEntity();
				in = entity.getContent();
				// FileOutputStream truncates any existing file, so an earlier file at this path is
				// overwritten.
				out = new FileOutputStream(outFile);

				byte[] buffer = new byte[8192];
				int bytesRead;

				long downloadedBytes = 0;

				long fileLength = 0;
				Header headerLength = response.getFirstHeader("Content-Length");
				String headerContentLength = headerLength != null ? headerLength.getValue() : null;
				if (null != headerContentLength) {
					// Content-Length is parsed as an int. A value above Integer.MAX_VALUE throws
					// NumberFormatException, which the catch turns into a failed download.
					fileLength = Integer.parseInt(headerContentLength);
				}

				while ((bytesRead = in.read(buffer)) != -1) {
					downloadedBytes += bytesRead;
					// Progress is reported before the chunk is written. For example, an 8192-byte
					// read after 16384 bytes reports 24576 while only 16384 bytes are on disk.
					onProgressUpdateListener.onProgressUpdate(downloadedBytes,
							fileLength);
					out.write(buffer, 0, bytesRead);
				}
				isDownloadSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCloseable(in);
			closeCloseable(out);
			closeHttpEntity(entity);
		}

		return isDownloadSuccess;
	}

	/**
	 * Posts the URL-encoded feedback text as a form field to the feedback path. It returns true
	 * only for an HTTP 200, and false on any other status or on an exception.
	 */
	public static boolean postFeedback(String clientVersion, String uuid,
			String channelId, String strFeedback) {

		boolean isOK = false;

		try {
			StringBuilder sbUrl = new StringBuilder(BrivoViaApplication
					.getInstance().getApiHost()
					+ "/feedback");
			sbUrl.append("?platform=android");
			sbUrl.append("&version=").append(clientVersion);
			sbUrl.append("&uuid=").append(uuid);
			sbUrl.append("&ch=").append(channelId);

			// body content
			StringEntity formParametersEntity = new StringEntity("feedback="
					+ Util.urlEncode(strFeedback));
			formParametersEntity
					.setContentType("application/x-www-form-urlencoded");

			HttpPost httpPost = new HttpPost(URI.create(sbUrl.toString()));
			httpPost.setEntity(formParametersEntity);

			HttpResponse response = HttpClientWrapper.getHttpClient().execute(
					httpPost);

			StatusLine sl = response.getStatusLine();
			int statusCode = sl.getStatusCode();
			isOK = statusCode == HttpStatus.SC_OK;
			closeHttpEntity(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isOK;
	}

	/**
	 * Closes the stream if it is present and only logs an IOException, so an IOException during
	 * cleanup does not replace the caller's result.
	 */
	private static void closeCloseable(final Closeable closeable) {
		if (null != closeable) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * consumeContent reads out any remaining body, which lets the shared client reuse the
	 * connection; an IOException there is only logged.
	 */
	private static void closeHttpEntity(HttpEntity entity) {
		if (null != entity) {
			try {
				entity.consumeContent();
			} catch (IOException e) {
				LogUtils.e("", e);
			}
		}
	}

	/**
     * 获取游戏属性
     * 
     * 检测是否是游戏，并且带有游戏的一些属性: id，名字，图标，是否有广告，
     * 
     * @param pkgNameVerInfoArr {
	 *		"items": [
	 *			{
	 *				"pn": "com.xxx.xxx",
	 *				"cv": "xxxxx"
	 *			}
	 *		]
	 * 		}
	 *		items    数组，包含包名及当前版本号的Object
	 *		pn       字符串，包名
	 *		cv       字符串，当前版本号
     * @return 如果获取得到的数据，则返回的是一个JSONObject，即为获取到的数据，
     * 		        具体见接口文档。否则，返回null
     */
    public static JSONObject filterGamesFromPackageArray(JSONArray pkgNameVerInfoArr, Context context) {

        // Sends the package/version array through the gzip-then-m9 path with two attempts and
        // decodes the reply the same way. It returns null when no response came back, the status
        // is not 200, the body is empty or parsing fails.
        JSONObject jsonObj = null;

        HttpEntity entity = null;
		InputStream in = null;

        try {
        	HttpResponse response = createHttpPostAndPostGzippedM9EncodedData(context,"/tclient/checkappisgame.html", pkgNameVerInfoArr.toString().getBytes("utf-8"), 2);

			if (null != response) {
		        StatusLine sl = response.getStatusLine();
		        int statusCode = sl.getStatusCode();

		        if (statusCode == HttpStatus.SC_OK) {
		            entity = response.getEntity();
		            String result = readGzippedAndM9DecodeInputStreamAsString(entity.getContent());
		            if (result == null) {		
		            	return null; 	
		            }
		            jsonObj = new JSONObject(result);
		        }
			}
		} catch (Exception e) {
	        	e.printStackTrace();	        	
		} finally {
			Util.closeCloseable(in);
			Util.closeHttpEntity(entity);
		}

        return jsonObj;
    }

    /**
     * Posts a gzipped copy of dataBytes to buildUrl(context, url), marked with Content-Encoding:
     * gzip. It retries only when execute throws; a response with an HTTP error status is returned
     * as is and not retried. It returns null if every attempt threw.
     */
    private static HttpResponse createHttpPostAndPostGzippedData(Context context, String url, byte[] dataBytes, int tryTimes) {
    	HttpResponse response = null;

    	final int MAX_RETRY_TIMES = 5;
    	if (tryTimes <= 0) {
    		tryTimes = 1;
    	} else if (tryTimes > MAX_RETRY_TIMES) {
    		tryTimes = MAX_RETRY_TIMES;
    	}

    	// tryTimes is first clamped to 1..5, and the pre-decrement counts attempts down. With 3
    	// tries: after the first failure tryTimes is 2 and the wait is (5 - 2) * 2000 = 6000 ms.
    	// After the second failure it is 1 and the wait is 8000 ms. The third failure ends the
    	// loop without sleeping.
    	while (--tryTimes >= 0) {
        	try {
                LogUtils.d("request: " + buildUrl(context, url).toString());

        		// Each attempt builds a fresh URL, so its t parameter carries that attempt's time.
        		// The URL logged just above is built separately.
        		HttpPost httpPost = new HttpPost(buildUrl(context, url).toString());
            	// The payload is compressed again on every attempt from the unchanged dataBytes.
            	byte[] dataGzipped = gzipByteArray(dataBytes);
			    httpPost.setHeader("Content-Encoding", "gzip");
			    httpPost.setEntity(new ByteArrayEntity(dataGzipped));

			    // The loop breaks on the first response, whatever its status.
			    response = HttpClientWrapper.getHttpClient().execute(httpPost);
    			break;
            } catch (Exception e) {
                e.printStackTrace();

                if (tryTimes > 0) {
                	SystemClock.sleep((MAX_RETRY_TIMES - tryTimes) * 2000);	//睡眠一段时间再重试
                }
            }
    	}

    	return response;
    }

    /**
     * Uses the same clamping and back-off as createHttpPostAndPostGzippedData. Here, though, the
     * gzipped bytes go through BusinessUtil.m9Encode and are sent as binary/octet-stream without a
     * Content-Encoding header.
     */
    private static HttpResponse createHttpPostAndPostGzippedM9EncodedData(Context context, String url, byte[] dataBytes, int tryTimes) {
    	HttpResponse response = null;

    	final int MAX_RETRY_TIMES = 5;
    	if (tryTimes <= 0) {
    		tryTimes = 1;
    	} else if (tryTimes > MAX_RETRY_TIMES) {
    		tryTimes = MAX_RETRY_TIMES;
    	}

    	while (--tryTimes >= 0) {
        	try {
        		HttpPost httpPost = new HttpPost(buildUrl(context, url).toString());
            	byte[] dataGzipped = gzipByteArray(dataBytes);
            	byte[] dataPacked = BusinessUtil.m9Encode(dataGzipped);
			    httpPost.setHeader("Content-Type", "binary/octet-stream");
			    httpPost.setEntity(new ByteArrayEntity(dataPacked));

			    response = HttpClientWrapper.getHttpClient().execute(httpPost);
    			break;
            } catch (Exception e) {
                e.printStackTrace();

                if (tryTimes > 0) {
                	SystemClock.sleep((MAX_RETRY_TIMES - tryTimes) * 2000);	//睡眠一段时间再重试
                }
            }
    	}

    	return response;
    }

    /**
     * close() finishes the deflater and writes the gzip trailer. That is why baos is read only
     * after it; reading earlier would give an incomplete gzip stream.
     */
    private static byte[] gzipByteArray(byte[] dataBytes) throws IOException {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	OutputStream gzipOut = new GZIPOutputStream(baos);

    	gzipOut.write(dataBytes);
    	gzipOut.flush();
    	gzipOut.close();

    	return baos.toByteArray();
    }

    /**
     * Reverses the gzip-then-m9 packing by buffering the whole body and passing it to
     * BusinessUtil.m9Decode. The two-element result is used as an offset and a length into raw,
     * and only that range is gunzipped and decoded as UTF-8. It returns null for an empty body,
     * and the input stream is not closed here.
     */
    public static String readGzippedAndM9DecodeInputStreamAsString(InputStream in) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = in.read(buffer)) != -1) {
			if (bytesRead > 0) {
				content.write(buffer, 0, bytesRead);
			}
		}
		if (content.size() > 0) {
			byte[] raw = content.toByteArray();
			int[] rangeRawEncoded = BusinessUtil.m9Decode(raw);
			ByteArrayInputStream bais = new ByteArrayInputStream(raw, rangeRawEncoded[0], rangeRawEncoded[1]);
			InputStream gzipIn = new GZIPInputStream(bais);
			content.reset();	//将输出流的内部缓冲区重置为零，以便可以再用它写
			while ((bytesRead = gzipIn.read(buffer)) != -1) {
				if (bytesRead > 0) {
					content.write(buffer, 0, bytesRead);
				}
			}
			gzipIn.close();
			return content.toString("utf-8");
		} else {
			return null;
		}
	}

    /**
     * 获取游戏属性
     *
     * 检测是否是游戏，并且带有游戏的一些属性: id，名字，图标，是否有广告，
     *
     * @param
     * 		installedGamesInfo    包含包名以及其对应的版本号、版本号标志的JsonObject对象
     * @return 如果获取得到的数据，则返回的是一个JSONObject，即为获取到的数据，
     * 		        具体见接口文档。否则，返回null
     */
    public static JSONObject getGamePropertiesForInstalledGames(Context context, JSONObject installedGamesInfo) {

        // Posts the installed-games JSON gzipped, with up to three attempts, and reads the reply
        // as a gzip stream. It returns null unless a 200 arrives with a non-empty gzipped JSON
        // body.
        JSONObject jsonObj = null;

        HttpEntity entity = null;
		InputStream in = null;

        try {
        	HttpResponse response = createHttpPostAndPostGzippedData(context, "/tclient/getgameidforpkg.html", installedGamesInfo.toString().getBytes("utf-8"), 3);
        	// This logs the JSON before compression, after the request has already completed.
        	LogUtils.d("request post data: " + installedGamesInfo);

        	if (null != response) {
        		StatusLine sl = response.getStatusLine();
            	int statusCode = sl.getStatusCode();

            	if (statusCode == HttpStatus.SC_OK) {
                    entity = response.getEntity();
                    in = entity.getContent();
                    
                    // available() counts only bytes already received, so it is 0 when the body
                    // arrives after the headers; an empty body fails in GZIPInputStream instead
                    if (in != null) {
                    	GZIPInputStream gzipIn = new GZIPInputStream(in);                        
                    	if (gzipIn != null && gzipIn.available() > 0) {
                    		String result = readInputStreamAsString(gzipIn);
                            LogUtils.d("result: " + result);
                            if (result == null) {		
                            	return null; 	
                            }
                    		jsonObj = new JSONObject(result);
                    	}
                    }   
                }
        	}            
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            Util.closeHttpEntity(entity);
        }

        return jsonObj;
    }

	/**
	 * 获取游戏信息
	 * @param list
	 * 		games	数组，包含含有game代码的Object
	 * 		game	字符串，游戏代码
	 * @param context
	 * @return		如果获取得到的数据，则返回的是一个JSONObject，即为获取到的数据，
	 * 				具体见接口文档。否则，返回null
	 */
	public static JSONObject getGameInfo(JSONArray list, Context context) {
		// Posts the game list gzipped, with up to two attempts, and gunzips the reply. It returns
		// the parsed object, or null on no response, a non-200 status, an empty body or an error.
		HttpEntity entity = null;
		InputStream in = null;

		try {
			HttpResponse response = createHttpPostAndPostGzippedData(context, "/getgameinfos.html", list.toString().getBytes("utf-8"), 2);

			if (null != response) {
		        StatusLine sl = response.getStatusLine();
		        int statusCode = sl.getStatusCode();

		        if (statusCode == HttpStatus.SC_OK) {
		            entity = response.getEntity();
		            
					// The reply is always read as gzip. A body that is not gzip makes
					// GZIPInputStream throw, which ends in the catch and a null result.
					GZIPInputStream gzipIn = new GZIPInputStream(entity.getContent());
		            String result = readInputStreamAsString(gzipIn);
					if (result == null) {		
		            	return null; 	
		            }
		            return new JSONObject(result);
		        }
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.closeCloseable(in);
			Util.closeHttpEntity(entity);
		}

        return null;
	}
	
	/**
	 * Deletes any earlier copy at the booster APK path, then downloads the client package on a
	 * TaskExecutor thread and returns at once. A completed file counts only when its signature
	 * matches this app's. In that case a preference flag is saved and a broadcast announces the
	 * success.
	 */
	public static void downloadNewClient(final Context context) {
		final File file = Util.getBoosterApkPath(context);
	    // The old file is removed on the calling thread, before the background task is queued.
	    if (file.exists()) {
	        file.delete();
	    }
	    
	    TaskExecutor.executeTask(new Runnable() {
	        @Override
	        public void run() {
	        	boolean downLoading = false;
	            double oldCompleted = 0;
	            double completed = 0;
	            URL url = null;
	            BufferedInputStream bis = null;
	            BufferedOutputStream bos = null;

		        try {
	                url = new URL("http://dl.download.example/store/client_in.apk");
	                URLConnection conn = url.openConnection();
	                InputStream is = conn.getInputStream();
	                // getContentLength returns -1 when the server gives no length. Then size -
	                // downloaded is negative, so the buffer is never shrunk and the loop simply
	                // runs until end of stream.
	                int size = conn.getContentLength();
	                bis = new BufferedInputStream(is);      // 用来包装获取到的数据
	                bos = new BufferedOutputStream(new FileOutputStream(file)); // 输出的文件流
	                byte[] buffer = new byte[4096];
	                int len;
	                int downloaded = 0;
	                downLoading = true;
	                while (downLoading) {
	                	LogUtils.d(">>>>>>>>>>>>>>>>>>>>>>>> " + completed);
	                    // Near the end the buffer shrinks to the remaining byte count, so a read
	                    // never asks for more than the advertised size. With size 10000 and 8192
	                    // bytes downloaded, the last buffer is 1808 bytes.
	                    if (size - downloaded < 4096 && size - downloaded > 0) {
	                        buffer = new byte[size - downloaded];
	                    }
	                    // A read of 0 or -1 ends the download. The buffer is never empty here, so
	                    // in practice that means end of stream.
	                    if ((len = bis.read(buffer)) > 0) {
	                        bos.write(buffer, 0, len);
	                        downloaded += len;
	                        // Percentage of the advertised size; 8192 of 10000 bytes gives 81.92.
	                        completed = (float) downloaded * 100 / (float) size;
	                    }
	                    else {
	                        downLoading = false;
	                        // bos is closed first so the APK is fully written before its signature
	                        // is read from disk.
	                        bos.close();
	                        // 只认与本客户端同一签名的安装包，其它文件删掉，不提示安装
	                        String sig = Util.getAppSignature(context, context.getPackageName());
	                        if (sig == null || !sig.equals(Util.getAPKSignatures(file.getAbsolutePath()))) {
	                            file.delete();
	                            return;
	                        }
	                        // The flag and the broadcast happen only for a verified file. On a
	                        // mismatch the early return skips them along with the final log line.
	                        Prefs.putObj("pref_download_booster", true);
	                        Intent boosterDownloadSuccess = new Intent("download_booster_success");
	                        context.sendBroadcast(boosterDownloadSuccess);
	                    }
	                    if (oldCompleted + 5 < completed) {
	                        oldCompleted = completed;
	                    }
	                }
	            } catch (MalformedURLException e) {
	                e.printStackTrace();
	                return;
	            } catch (IOException e) {
	                e.printStackTrace();
	                return;
	            }
	            finally {
	            	// The finally block closes both streams on every exit from the try, including
	            	// the signature-mismatch return.
	            	if (bis != null) {
	            		try {
	            			bis.close();
	            		} catch (IOException e) {
	            			e.printStackTrace();
	            		}
	            	}
	            	
	            	if (bos != null) {
	            		try {
	            			bos.close();
	            		} catch (IOException e) {
	            			e.printStackTrace();
	            		}
	            	}
                }
	            // This is reached only after a verified file was recorded and broadcast; both
	            // catch returns and the mismatch return skip it.
	            LogUtils.d(">>>>>>>>>>>>>>>>>>>>>>>> success");
	        }
	    });
	}
}
