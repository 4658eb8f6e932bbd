/*
 * Static helpers for an Android client. They cover URL and user-agent tagging, package queries,
 * install and uninstall intents, cache directories, formatting, process and memory tools, and the
 * list of expansion (OBB) files a package needs. Most methods take a Context, fetch a system
 * service or the PackageManager, and turn failures into a default value (null, "", 0 or false)
 * rather than throwing. Shared state is small: two lazily resolved cache directories, per-thread
 * scratch buffers, and two date formatters that are locked while in use. Several methods chain
 * together, such as isNormalApp feeding getInstalledPackageInfoList, and getAppInfo overloads
 * resolving a name and then building from PackageInfo.
 */
package com.brivovia.gamecenter.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.FeatureDetailsActivity;
import com.brivovia.gamecenter.WebViewActivity;
import com.brivovia.gamecenter.model.AppInfo;
import com.brivovia.gamecenter.model.GameBoosterAPP;
import com.brivovia.gamecenter.model.NPK;
import com.brivovia.gamecenter.model.ObbRecord;
import com.brivovia.gamecenter.network.NetworkUtil;
import com.brivovia.gamecenter.pojo.DownloadRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;

public class Util {
	/**
	 * Resolved on the first getApksCacheDir call and kept for the whole process, so the Context of
	 * that first call fixes the location.
	 */
	private static File APKS_CACHE_DIR;

	private static File UPGRADE_CACHE_DIR;

	/**
	 * Created lazily by getThreadSafeByteBuffer; each thread then gets its own array stored here.
	 */
	private static ThreadLocal<byte[]> threadSafeByteBuf;

	/**
	 * Holds one builder per thread, which getThreadSafeStringBuilder reuses after emptying it.
	 */
	private static final ThreadLocal<StringBuilder> threadSafeStrBuilder = new ThreadLocal<StringBuilder>();
	/**
	 * Compiled once so escapeDBSingleQuotes does not recompile the pattern on every call.
	 */
	private static Pattern singleQuotePattern = Pattern.compile("'");

	/**
	 * Encodes as UTF-8 form data, so "a b&c" becomes "a+b%26c". If encoding throws, the input
	 * string is returned unchanged.
	 */
	public static String urlEncode(String str) {
		try {
			str = URLEncoder.encode(str, "utf-8");
		} catch (Exception e) {
		}

		return str;
	}

	/**
	 * Returns the same 4 KB array on every call from a given thread, with its old contents left in
	 * place. A caller must not keep it across another call on that thread that also uses it.
	 */
	public static byte[] getThreadSafeByteBuffer() {
		if (threadSafeByteBuf == null)
			threadSafeByteBuf = new ThreadLocal<byte[]>();

		byte[] buf = threadSafeByteBuf.get();

		if (buf == null) {
			buf = new byte[1024 * 4];
			threadSafeByteBuf.set(buf);
		}

		return buf;
	}

	public static String getAppUUID(Context ctx) {
		return BusinessUtil.getAppUUID(ctx);
	}

	/**
	 * True when the given package name is among the installed packages reported with no extra
	 * flags; a null list from the PackageManager yields false.
	 */
	public boolean isHaveGooglePlay(Context context, String packageName) {

		PackageManager pm = context.getPackageManager();
		List<PackageInfo> pInfo = pm.getInstalledPackages(0);

		List<String> pName = new ArrayList<String>();
		if (pInfo != null) {
			for (int i = 0; i < pInfo.size(); i++) {
				String pn = pInfo.get(i).packageName;
				pName.add(pn);
			}
		}
		return pName.contains(packageName);
	}

	/**
	 * Writes the same five values as buildWebUrl, as space-separated "key/value" pairs after the
	 * client token, so the two methods should change together.
	 */
	public static void getUserAgentExtra(Context context, StringBuilder buffer) {
		buffer.append("BrivoViaClient/android");
		buffer.append(" ve/").append(getVersionName(context));
		buffer.append(" si/").append(getAppUUID(context));
		buffer.append(" ch/").append(BusinessUtil.getChannelId(context));
		buffer.append(" ss/").append(getScreenResolution(context));
		buffer.append(" nt/").append(NetworkUtil.getNetworkState(context).getName());
	}

	/**
	 * Picks "?" or "&" by whether the URL already has a query. For example, a URL without "?" gets
	 * "?ve=..." and one with "?a=1" gets "&ve=...". The values are appended exactly as the getters
	 * return them.
	 */
	public static String buildWebUrl(Context context, String url) {
		boolean firstParam = url.indexOf("?") == -1;

		StringBuilder buffer = new StringBuilder(url);
		buffer.append(firstParam ? "?" : "&");
		buffer.append("ve").append("=").append(getVersionName(context));
		buffer.append("&");
		buffer.append("si").append("=").append(getAppUUID(context));
		buffer.append("&");
		buffer.append("ch").append("=").append(BusinessUtil.getChannelId(context));
		buffer.append("&");
		buffer.append("ss").append("=").append(getScreenResolution(context));
		buffer.append("&");
		buffer.append("nt").append("=").append(NetworkUtil.getNetworkState(context).getName());

		return buffer.toString();
	}

	/**
	 * Gives "widthxheight" in pixels of the default display, for example "720x1280".
	 */
	public static String getScreenResolution(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return display.getWidth() + "x" + display.getHeight();
	}

	/**
	 * Returns null if the own package cannot be looked up.
	 */
	public static String getVersionName(Context context) {
		String strVersion = null;
		try {
			strVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		return strVersion;
	}

	/**
	 * Each digest byte is masked with 0xFF before formatting so negative bytes do not sign-extend;
	 * byte -1 becomes "ff". The result is 32 lowercase hex characters, or null if MD5 is
	 * unavailable.
	 */
	public static String getMD5String(byte[] data) {
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data);
			byte[] md5Data = md.digest();

			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < md5Data.length; i++) {
				buffer.append(String.format("%02x", 0xFF & md5Data[i]));
			}
			result = buffer.toString();
		} catch (NoSuchAlgorithmException aE) {
			aE.printStackTrace();
		}
		return result;
	}

	/**
	 * 这种使用方式，在添加的场景中会有错误，如下所示：
	 * 
	 * sb = Util.getThreadSafeStringBuilder();
	 * sb.append(xx).append(xxxx);
	 * 
	 * sb = Util.getThreadSafeStringBuilder();
	 * sb.append(xx).append(xxx);
	 * 
	 * 上面代码块中所获得的sb，其实为同一个对象，因为getThreadSafeStringBuilder直接返回
	 * 所以最终可能导致sb中的内容与预期有不符
	 */
	public static StringBuilder getThreadSafeStringBuilder() {
		StringBuilder sb = threadSafeStrBuilder.get();

		if (sb == null) {
			sb = new StringBuilder();
			threadSafeStrBuilder.set(sb);
		}

		// Emptying here is what lets callers start from a blank builder, and also why a second
		// call wipes text an earlier caller still holds.
		sb.delete(0, sb.length());
		return sb;
	}

	public static void showKeyboard(Activity ctx) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		// This toggles the soft keyboard, so calling it while the keyboard is shown may hide it
		// instead.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public static boolean hideKeyboard(Activity ctx) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

		View curFocus = ctx.getCurrentFocus();
		// Needs a focused view for its window token; with no focus nothing is hidden and the
		// result is false.
		if (curFocus != null && imm.hideSoftInputFromWindow(curFocus.getWindowToken(), 0)) {
			return true;
		}

		return false;
	}

	public static String escapeDBSingleQuotes(String str) {
		// Doubles each single quote for use inside a SQL string literal, so "it's" becomes
		// "it''s".
		return singleQuotePattern.matcher(str).replaceAll("''");
	}

	/**
	 * 获取Apk缓存目录
	 */
	public static File getApksCacheDir(Context ctx) {
		// When no external cache directory is available, the path falls back to
		// /Android/data/<package> under the external storage root.
		if (APKS_CACHE_DIR == null) {
			File extDir = ctx.getExternalCacheDir();
			if (extDir == null) {
				extDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/"
						+ ctx.getPackageName());
			}
			extDir.mkdirs();

			APKS_CACHE_DIR = new File(extDir, "apks");
		}

		// Called on every request, not only the first, so a directory deleted after caching is
		// recreated.
		APKS_CACHE_DIR.mkdirs();
		return APKS_CACHE_DIR;
	}
	
	/**
	 * 获取升级包的缓存目录
	 */
	public static File getUpgradeCacheDir(Context ctx) {
		// Same lazy resolution and fallback as the apks directory, under a separate cached field.
		if (UPGRADE_CACHE_DIR == null) {
			File extDir = ctx.getExternalCacheDir();
			if (extDir == null) {
				extDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/"
						+ ctx.getPackageName());
			}
			extDir.mkdirs();

			UPGRADE_CACHE_DIR = new File(extDir, "upgrade");
		}

		UPGRADE_CACHE_DIR.mkdirs();
		return UPGRADE_CACHE_DIR;
	}

	/**
	 * Unlike the two cached directories above, this is rebuilt on each call and has no fallback
	 * path.
	 */
	public static File getErrorsCacheDir(Context ctx) {
		File dir = new File(ctx.getExternalCacheDir(), "errors");
		dir.mkdirs();
		return dir;
	}
	
	/**
	 * Returns a fixed file path in the cache directory; only the parent directory is created, not
	 * the file.
	 */
	public static File getBoosterApkPath(Context ctx) {
		File extDir = ctx.getExternalCacheDir();
		if (extDir == null) {
			extDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/"
					+ ctx.getPackageName());
		}
		extDir.mkdirs();
		
		return new File(extDir, "booster.apk");
	}

	/**
	 * 递归删除目录中的文件
	 * 
	 * @param dir
	 *            目录
	 * @return 删除的字节数
	 */
	public static long deleteFilesRecursively(File dir) {
		// Only files are deleted; directories, including dir itself, are left in place. The return
		// value counts only the bytes of deleted regular files, measured before each delete.
		long len = 0;

		// A path that does not exist yields 0.
		if (dir.exists()) {
			File[] files = dir.listFiles();

			for (int i = 0; i < files.length; ++i) {
				File f = files[i];

				if (f.isDirectory()) {
					len += deleteFilesRecursively(f);
				} else {
					len += f.length();
					f.delete();
				}
			}
		}

		return len;
	}

	public static void closeCloseable(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Consuming the entity's content releases its underlying stream; IOExceptions are ignored.
	 */
	public static void closeHttpEntity(HttpEntity entity) {
		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * 判断应用是否正常运行
	 * 
	 * @param ctx
	 * @param processName
	 * @return true:正常运行，false:被系统清除
	 */
	public static boolean isAppRunning(Context ctx,String processName) {
		// Matches the full process name exactly against each running process.
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> infos = am.getRunningAppProcesses();
		for (RunningAppProcessInfo i : infos) {
			if (i.processName.equals(processName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断Service是否正常运行
	 */
	public static boolean isServiceRunning(Context ctx,String serviceClassName) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service rather than a capped number.
		List<RunningServiceInfo> infos = am.getRunningServices(Integer.MAX_VALUE);
		for (RunningServiceInfo i : infos) {
			if (serviceClassName.equals(i.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A missing source is a no-op, and the result of renameTo is ignored, so failures are silent.
	 */
	public static void rename(String origin, String target) {
		File src = new File(origin);
		File dest = new File(target);
		if (src.exists()) {
			src.renameTo(dest);
		}
	}

	/**
	 * SimpleDateFormat is not thread-safe, so these shared instances are only used inside a
	 * synchronized block on themselves; any other caller must lock the same way.
	 */
	public static final DateFormat AM_PM_DATE_FORMAT = new SimpleDateFormat("h:mm a");
	public static final DateFormat NORMAL__DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * 按 h:mm a 格式化时间
	 */
	public static  String formatTimeAmPm(Date date) {
		synchronized (AM_PM_DATE_FORMAT) {
			return AM_PM_DATE_FORMAT.format(date);
		}
	}

	/**
	 * 按 yyyy-MM-dd 格式化日期
	 */
	public static String formatTimeNormal(Date date) {
		synchronized (NORMAL__DATE_FORMAT) {
			return NORMAL__DATE_FORMAT.format(date);
		}
	}

	/**
	 * 打开谷歌市场链接
	 */
	public static void openMarketUrl(Context ctx, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			// Restricting the intent to one package means that if that app is absent,
			// startActivity throws ActivityNotFoundException and a toast is shown instead.
			intent.setPackage("com.android.vending");
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showToast(ctx, R.string.no_googleplay);
		}
	}
	
	/**
	 * 获取屏幕宽度
	 */
	public static int getScreenWidth(Activity activity){
		Display d = activity.getWindow().getWindowManager().getDefaultDisplay();
		return d.getWidth();
	}
	
	
	/**
	 * 获取屏幕高度
	 */
	public static int getScreenHeight(Activity activity){
		Display d = activity.getWindow().getWindowManager().getDefaultDisplay();
		return d.getHeight();
	}
	
	/**
	 * Prefix match on the top activity's class name, so an activity class in a subpackage of the
	 * own package also counts as foreground.
	 */
	public static boolean isRunningForeground(Context ctx) {
        String packageName = ctx.getPackageName();
        String topActivityClassName = getTopActivityName(ctx);
        
        return packageName != null && topActivityClassName != null && topActivityClassName.startsWith(packageName);
    }
	
	private static String getTopActivityName(Context ctx){
		String topActivityClassName = null;
		ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the single most recent task is requested; its top activity decides the answer.
		List<RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1) ;
		if(runningTaskInfos != null && !runningTaskInfos.isEmpty()){
			ComponentName topActivity = runningTaskInfos.get(0).topActivity;
			topActivityClassName=topActivity.getClassName();
	    }
		return topActivityClassName;
	}
	
	/**
	 * This reads certificates through the package manager's parsing of the archive. Only the first
	 * signature is returned; an APK that can't be read or has none gives null.
	 */
	public static String getAPKSignatures(String apkPath){
		String signature = null; 
		try{
			signature = getArchivePackageInfo(BrivoViaApplication.getInstance(), apkPath).signatures[0].toCharsString();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return signature;
	}
	
	public static void startUninstall(Context context, String packageName) {
		Uri packageUri = Uri.parse("package:" + packageName);
		Intent intent = new Intent(Intent.ACTION_DELETE);
		// FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity Context such as a service or
		// application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(packageUri);
		context.startActivity(intent);
	}

	public static void startInstall(Context context, String path) {
		Uri uri = Uri.parse("file://" + path);
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(uri, "application/vnd.android.package-archive");
		install.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(install);
	}

	public static Intent createInstallApppIntent(Context context, String path) {
		Uri uri = Uri.parse("file://" + path);
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(uri, "application/vnd.android.package-archive");
		install.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		return install;
	}

	/**
	 * 获取apk包的信息：版本号，版本名
	 * 
	 * @param context
	 * @param pkgPath
	 *            apkAbsolutePath
	 */
	public static PackageInfo getArchivePackageInfo(Context context, String pkgPath) {
		PackageManager packageManager = context.getPackageManager();
		// GET_SIGNATURES is what fills the signatures array that getAPKSignatures reads.
		return packageManager.getPackageArchiveInfo(pkgPath,
				PackageManager.GET_SIGNATURES);
	}

	/**
	 * 获取本机无线MAC地址
	 */
	public static String getWifiMacAddress(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Stays "" unless the Wi-Fi network is connected at the moment of the call.
		String macAddress = "";
		if (network.isConnected()) {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			android.net.wifi.WifiInfo wi = wm.getConnectionInfo();
			macAddress = wi.getMacAddress();
		}
		return macAddress;
	}

	/**
	 * 判断是否为正常应用类型
	 * 
	 * @param info
	 * @return 是否为正常安装应用
	 */
	public static boolean isNormalApp(Context context, PackageInfo info) {
		// An app passes only if the system flag is clear, its name lacks the listed prefixes and
		// the own package prefix, and it has a launcher activity. The launcher query runs last, so
		// it is skipped for packages already excluded.
		return (((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM)
				&& !info.packageName.startsWith("com.google")
				&& !info.packageName.startsWith("com.android") 
				&& !info.packageName.startsWith("com.miui")
				&& !info.packageName.startsWith(context.getPackageName())) 
					&& isAPPCanLaunch(context, info.packageName);
	}

	/**
	 * 获取已安装应用信息
	 * 
	 * @param context
	 * @return List<PackageInfo>
	 */
	public static List<PackageInfo> getInstalledPackageInfoList(Context context) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packageInfos = new ArrayList<PackageInfo>();
		List<PackageInfo> allpackageInfos;
		try {
			// Any failure listing packages is treated as an empty list, giving an empty result.
			allpackageInfos = pm.getInstalledPackages(0);
		} catch (Exception e) {
			allpackageInfos = new ArrayList<PackageInfo>();
		}

		for (PackageInfo info : allpackageInfos) {
			if (isNormalApp(context, info)) {
				packageInfos.add(info);
			}
		}
		// 使用旧版归并排序，避免比较器不满足约定时排序抛出异常
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Sorts newest first by last update time: a later time compares as -1 and so moves
			// ahead.
			Collections.sort(packageInfos, new Comparator<PackageInfo>() {
				@SuppressLint("NewApi")
				@Override
				public int compare(PackageInfo info1, PackageInfo info2) {
					return info1.lastUpdateTime == info2.lastUpdateTime ? 0
							: info1.lastUpdateTime > info2.lastUpdateTime ? -1 : 1;
				}
			});
		} else {
			// On older platforms without lastUpdateTime, the APK file's modification time is used
			// with the same newest-first order.
			Collections.sort(packageInfos, new Comparator<PackageInfo>() {
				@Override
				public int compare(PackageInfo info1, PackageInfo info2) {
					File file1 = new File(info1.applicationInfo.sourceDir);
					File file2 = new File(info2.applicationInfo.sourceDir);
					return file1.lastModified() == file2.lastModified() ? 0
							: file1.lastModified() > file2.lastModified() ? -1 : 1;
				}
			});
		}

		return packageInfos;
	}

	/**
	 * Returns "" when the package is not installed.
	 */
	public static String getAppName(Context context, String packname) {
		PackageManager pm = null;
		String name = "";
		try {
			pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(packname, 0);
			name = pm.getApplicationLabel(pi.applicationInfo).toString();
		} catch (NameNotFoundException e) {
	    }

		return name;
	}
	
	/**
	 * 根据包名启动应用
	 */
	public static void startApp(Context context,String packageName) {
		try {
			PackageManager packageManager = context.getPackageManager();
			// If the package has no launch intent, the resulting exception is caught and printed,
			// and nothing starts.
			Intent intent = packageManager.getLaunchIntentForPackage(packageName);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void startApp(Context context, String packageName, Bundle extras) {
		try {
			PackageManager packageManager = context.getPackageManager();
			Intent intent = packageManager.getLaunchIntentForPackage(packageName);
			// The extras go onto the package's launch intent, so the target app receives them.
			intent.putExtras(extras);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any lookup failure, including not-found, yields false.
	 */
	public static boolean isAppInstalled(Context ctx, String packageName) {
		boolean installed = false;
		
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			if (pi != null) {
				installed = true;
			}
		} catch (Exception e) {
		}
		
		return installed;
	}
	
	/**
	 * 判断已下载完成的记录是否尚未安装
	 */
	public static boolean isDownloadRecordNotInstall(Context ctx, DownloadRecord downloadRecord) {
		boolean notInstall = false;
		
		// 状态 3：下载完成
		if (downloadRecord != null&&downloadRecord.state == DownloadRecord.STATE_COMPLETE) {
			if (Util.isAppInstalled(ctx, downloadRecord.pkgName)){
				// 已安装，比较已安装的版本号和下载的版本号
				int installedVersionCode;
				try {
					installedVersionCode = ctx.getPackageManager().getPackageInfo(downloadRecord.pkgName, 0).versionCode;
					// Any version mismatch counts as not installed. For example, a record with
					// versionCode 12 against installed 11 gives true, and against installed 12
					// gives false.
					if(installedVersionCode != downloadRecord.versionCode){
						// 版本不同，认为未安装
						notInstall = true;
					}
				} catch (NameNotFoundException e) {
					e.printStackTrace();
					notInstall = true;
				}
			} else {
				notInstall = true;
			}
		}
		return notInstall;
	}
	
	/**
	 * Returns the first signature of an installed package as a char string, or null on any
	 * failure.
	 */
	public static String getAppSignature(Context context,String packageName) {
		String cerKey = null;
		 try {
			    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);  
			    cerKey = packageInfo.signatures[0].toCharsString();
		 } catch (Exception e) {
		 }
		return cerKey;
	}

	/**
	 * 格式化文件大小
	 */
	public static String getFileSizeStr(long fileSize) {
		// Units step by 1024 and show two decimals, so 1536 becomes "1.50KB" and 500 becomes
		// "500B".
		if (fileSize < 1024) {
			return String.format("%d%s", fileSize, "B");
		} else if (fileSize < (1024 * 1024)) {
			return String.format("%.2f%s", (float) fileSize / 1024, "KB");
		} else if (fileSize < (1024 * 1024 * 1024)) {
			return String.format("%.2f%s", (float) fileSize / (1024 * 1024), "MB");
		} else {
			return String.format("%.2f%s", (float) fileSize / (1024 * 1024 * 1024), "GB");
		}
	}

	public static String getDownloadCountStr(int downloadCount) {
		// Counts are floored to a bucket, so 7500 gives "7,000+", 23456 gives "20,000+" and 250000
		// gives "200,000+". Anything under 5000 shows "5,000+".
		if (downloadCount < 5000) {
			return String.format("5,000+ Downloads");
		} else if (downloadCount < 10000) {
			return String.format("%d,000+ Downloads", downloadCount / 1000);
		} else if (downloadCount < 100000) {
			return String.format("%d0,000+ Downloads", downloadCount / 10000);
		} else if (downloadCount < 1000000) {
			return String.format("%d00,000+ Downloads", downloadCount / 100000);
		} else {
			return String.format("1,000,000+ Downloads");
		}
	}
	

	/**
	 * 获取当前应用的版本号
	 */
	public static int getVersionCode(Context context) {
		return getVersionCode(context, context.getPackageName());
	}

	/**
	 * Returns 0 when the package is not found.
	 */
	public static int getVersionCode(Context con, String packname) {
		int versionCode = 0;

		try {
			PackageInfo info = con.getPackageManager().getPackageInfo(packname, 0);
			versionCode = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	/**
	 * 获取系统平台名称
	 */
	public static String getPlatformStr() {
		// No separator is added, so release "4.4" gives "Android4.4".
		return "Android" + Build.VERSION.RELEASE;
	}

	public static String getChannelId(Context context) {
		return BusinessUtil.getChannelId(context);
	}

	/**
	 * 获取区域信息.国家信息
	 */
	public static String getRegionStr() {
		// The default Locale's string form, such as "en_US".
		return Locale.getDefault().toString();
	}
	
	/**
	 * 生成随机UUID
	 */
	public static String getUUID(){
		return UUID.randomUUID().toString();
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> deepCopy(List<T> src) throws IOException, ClassNotFoundException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(byteOut);
		out.writeObject(src);
		ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
		ObjectInputStream in = new ObjectInputStream(byteIn);
		return (List<T>) in.readObject();
	}

	public static String readTextFile(String path) {
		StringBuilder builder = new StringBuilder();
		try {
			// The path is relative to the external storage root. On any error, the text read so
			// far (possibly "") is returned.
			File file = new File(Environment.getExternalStorageDirectory() + "/" + path);
			// the reader decodes UTF-8 across the 1024-char reads, so no character is split
			InputStreamReader is = new InputStreamReader(new FileInputStream(file), "utf-8");
			char[] buf = new char[1024];
			int len = 0;
			while ((len = is.read(buf, 0, 1024)) != -1) {
				builder.append(new String(buf, 0, len));
				buf = new char[1024];
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return builder.toString();
	}

	public static String stripByteOrderMark(String in) {
		// consume an optional byte order mark (BOM) if it exists
		if (in != null && in.startsWith("\ufeff")) {
			in = in.substring(1);
		}
		return in;
	}

	public static void showToast(Context con, String str) {
		Toast.makeText(con, str, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context con, int resId) {
		Toast.makeText(con, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The game id and statistics are nested in a Bundle under "breadcrumb", so the receiving
	 * activity must unpack that Bundle.
	 */
	public static Intent creatAppDetailIntent(Context context, int gameId, HashMap<String, String> statisticMap) {
		Intent intent = new Intent(context, AppDetailsActivity.class);
		Bundle bundle = new Bundle();
		// 统计数据
		bundle.putSerializable("statistics", statisticMap);
		// 游戏 id
		bundle.putString("gameId", String.valueOf(gameId));
		intent.putExtra("breadcrumb", bundle);
		return intent;
	}

	public static void openAppDetail(Context context, int gameId, HashMap<String, String> statisticMap) {
		context.startActivity(creatAppDetailIntent(context, gameId, statisticMap));
	}
	
	/**
	 * Unlike the app detail and web view intents, these extras sit directly on the intent, not
	 * inside a "breadcrumb" Bundle.
	 */
	public static Intent createFeaturedDetailIntent(Context context, String featuredId, HashMap<String, String> statisticMap){
		Intent intent = new Intent(context, FeatureDetailsActivity.class);
		intent.putExtra("colmid", featuredId);
		intent.putExtra("statistics", statisticMap);
		return intent;
	}
	
	public static Intent createWebViewIntent(Context context, String url, HashMap<String, String> statisticMap){
		Intent intent = new Intent(context, WebViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("statistics", statisticMap);
		bundle.putString("url", url);
		intent.putExtra("breadcrumb", bundle);
		return intent;
	}
	
	public static void openFeaturedDetail(Context context,String featuredId,HashMap<String, String> statisticMap){
		context.startActivity(createFeaturedDetailIntent(context, featuredId, statisticMap));
	}

	public static void openAppManager(Context context, int tabX, int expandGroup, boolean isNewTask) {
		context.startActivity(createAppManagerIntent(context, tabX, expandGroup, isNewTask));
	}

	/**
	 * setFlags replaces any flags, so when isNewTask is true FLAG_ACTIVITY_NEW_TASK is the only
	 * flag set.
	 */
	public static Intent createAppManagerIntent(Context ctx, int tabX, int expandGroup, boolean isNewTask) {
		Intent intent = new Intent(ctx, AppManagerActivity.class);
		intent.putExtra("tabx", tabX);
		intent.putExtra("expand", expandGroup);
		if (isNewTask)
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return intent;
	}

	public static void clearMemory(Context con) {
		ActivityManager activityManager = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
		if (processInfos != null) {
			for (int i = 0; i < processInfos.size(); i++) {
				RunningAppProcessInfo appProcessInfo = processInfos.get(i);
				// Importance values rise as processes become less important, so this selects every
				// process below foreground.
				if (appProcessInfo.importance > RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					String[] pkgList = appProcessInfo.pkgList;
					for (int j = 0; j < pkgList.length; j++) {
						// Skips the own package and any package whose lowercased name contains
						// "launcher" or "home".
						if (!pkgList[j].equals(con.getPackageName())
								&& !pkgList[j].toLowerCase().contains("launcher")
								&& !pkgList[j].toLowerCase().contains("home")) {
							// killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES
							// permission.
							activityManager.killBackgroundProcesses(pkgList[j]);
						}
					}
				}
			}
		}
	}

	public static long getAvailMemory(Context con) {
		ActivityManager am = ((ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE));
		MemoryInfo mi = new MemoryInfo();
		am.getMemoryInfo(mi);
		// Converts bytes to whole mebibytes, truncating; 1,610,612,736 bytes gives 1536.
		return mi.availMem / 1048576L;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;
		if (drawable instanceof BitmapDrawable) {
			// The drawable's own bitmap is returned, so the caller shares it rather than getting a
			// copy.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables with no intrinsic size report -1, so sizes are clamped to at least one pixel;
		// a plain color drawable becomes 1x1.
		int widthPixels = Math.max(drawable.getIntrinsicWidth(), 1);
		int heightPixels = Math.max(drawable.getIntrinsicHeight(), 1);
		try {
			bitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;

	}

	public static boolean isAPPCanLaunch(Context context, String pkgName) {
		boolean canLaunch;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(pkgName, 0);
			// A package can launch when it has at least one activity handling MAIN with the
			// LAUNCHER category; a package that is not installed yields false.
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resolveIntent.setPackage(pi.packageName);
			List<ResolveInfo> list = pm.queryIntentActivities(resolveIntent, 0);
			if (list != null && list.size() > 0) {
				canLaunch = true;
			} else {
				canLaunch = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			canLaunch = false;
		}
		return canLaunch;
	}

	public static PackageInfo getPkgInfo(Context con) {
		PackageInfo pkg = null;
		try {
			PackageManager pm = con.getPackageManager();
			pkg = pm.getPackageInfo(con.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return pkg;
	}

	/**
	 * Returns null for a null PackageInfo, which is how the name-based overload passes on a
	 * not-found package.
	 */
	public static AppInfo getAppInfo(Context ctx, PackageInfo pkg) {
		AppInfo info = null;
		if (pkg != null) {
			info = new AppInfo();
			ApplicationInfo appInfo = pkg.applicationInfo;
			info.setVersionName(pkg.versionName);
			info.setAppName(appInfo.loadLabel(ctx.getPackageManager()).toString());
			info.setAppPath(appInfo.publicSourceDir);
			info.setPackageName(pkg.packageName);
			info.setVersionCode(pkg.versionCode);
		}
		return info;
	}

	public static AppInfo getAppInfo(Context ctx, String pkgName) {
		PackageInfo pkg = null;
		try {
			pkg = ctx.getPackageManager().getPackageInfo(pkgName, 0);
		} catch (NameNotFoundException e1) {
		}
		return getAppInfo(ctx, pkg);
	}
	
	/**
	 * Builds the same five fields as getAppInfo, but into a GameBoosterAPP.
	 */
	public static GameBoosterAPP getGameBoosterAPPInfo(Context ctx, PackageInfo pkg) {
		GameBoosterAPP info = null;
		if (pkg != null) {
			info = new GameBoosterAPP();
			ApplicationInfo appInfo = pkg.applicationInfo;
			info.setVersionName(pkg.versionName);
			info.setAppName(appInfo.loadLabel(ctx.getPackageManager()).toString());
			info.setAppPath(appInfo.publicSourceDir);
			info.setPackageName(pkg.packageName);
			info.setVersionCode(pkg.versionCode);
		}
		return info;
	}

	public static GameBoosterAPP getGameBoosterAPPInfo(Context ctx, String pkgName) {
		PackageInfo pkg = null;
		try {
			pkg = ctx.getPackageManager().getPackageInfo(pkgName, 0);
		} catch (NameNotFoundException e1) {
		}
		return getGameBoosterAPPInfo(ctx, pkg);
	}
	
	/**
	 * Scans every installed package's providers and returns the authority of the first whose read
	 * or write permission equals the given one. It returns null for an empty permission or no
	 * match.
	 */
	private static String getAuthorityFromPermission(Context context, String permission) {
		String authority = null;
		if (!TextUtils.isEmpty(permission)) {
			List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
			if (packs != null) {
				for (PackageInfo pack : packs) {
					ProviderInfo[] providers = pack.providers;
					if (providers != null) {
						for (ProviderInfo provider : providers) {
							if (permission.equals(provider.readPermission) || permission.equals(provider.writePermission)) {
								return provider.authority;
							}
						}
					}
				}
			}
		}
		return authority;
	}
	
	/**
	 * 通过NPK里面的资源信息构建数据
	 * 
	 * @param npk
	 */
	public static List<ObbRecord> getObbListByNPK(NPK npk) {
		List<ObbRecord> list = new ArrayList<ObbRecord>();

		// These four arrays run in parallel. Index i picks a base URL and the matching sub-arrays
		// of URLs, file names and checksums; index j walks inside that group.
		JSONArray obbBaseUrl = npk.getObbBaseUrl();
		JSONArray obbUrls = npk.getObbUrls();
		JSONArray fileNames = npk.getFileName();
		JSONArray obbCRC32s = npk.getObbCRC32();

		for (int i = 0; i < obbBaseUrl.length(); i++) {
			try {
				JSONArray subObbUrls = obbUrls.getJSONArray(i);
				JSONArray subFileNames = fileNames.getJSONArray(i);
				JSONArray subObbCRC32s = obbCRC32s.getJSONArray(i);

				for (int j = 0; j < subObbUrls.length(); j++) {
					String obbCRC32 = subObbCRC32s.getString(j);
					String url = obbBaseUrl.getString(i)
							+ subObbUrls.getString(j);
					String obbBaseLocalPath = npk.getObbBaseLocalPath();

					// 去掉相对目录首尾的斜杠，再拼接到外部存储目录下
					if (obbBaseLocalPath.startsWith("/"))
						obbBaseLocalPath = obbBaseLocalPath.substring(1,
								obbBaseLocalPath.length());
					if (obbBaseLocalPath.endsWith("/"))
						obbBaseLocalPath = obbBaseLocalPath.substring(0,
								obbBaseLocalPath.length() - 1);

					final String localPath = TextUtils.isEmpty(subFileNames
							.getString(j)) ? Environment
							.getExternalStorageDirectory()
							+ "/"
							+ obbBaseLocalPath
							+ "/" + subObbUrls.getString(j)
							: Environment.getExternalStorageDirectory() + "/"
									+ obbBaseLocalPath + "/"
									+ subFileNames.getString(j);

					// Entries whose resolved path falls outside the external storage root, for
					// example through ".." segments, are skipped.
					if (!isInsideDir(Environment.getExternalStorageDirectory(), new File(localPath))) {
						continue;
					}

					// Only URLs ending in "obb" produce a record; the directory and an empty
					// placeholder file are created before the record is added.
					if (url.endsWith("obb")) {
						// 创建文件
						File root = new File(localPath.substring(0,
								localPath.lastIndexOf("/") + 1));

						if (!root.exists())
							root.mkdirs();
						final File file = new File(localPath);
						if (!file.exists()) {
							try {
								file.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						ObbRecord record = new ObbRecord(npk.getPackageName(),
								url, localPath, obbCRC32, 0L, 0L, 0);
						list.add(record);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
    
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			// The trailing separator keeps a sibling such as /sdcard2 from matching base /sdcard.
			// It also means the directory itself does not count as inside.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			// Canonical paths resolve ".." and symbolic links before the prefix test; if either
			// cannot be resolved, the answer is false.
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public static void releaseImageDrawable(ImageView imgView) {
		if (imgView != null) {
			Drawable d = imgView.getDrawable();

			// Clearing the callback detaches the drawable from the view before the view drops its
			// image and background.
			if (d != null)
				d.setCallback(null);

			imgView.setImageDrawable(null);
			imgView.setBackgroundDrawable(null);
		}
	}
	
	public static void releaseLayoutDrawable(ViewGroup viewGroup) {
		if (viewGroup != null) {
			Drawable d = viewGroup.getBackground();

			if (d != null)
				d.setCallback(null);

			viewGroup.setBackgroundDrawable(null);
		}
	}
	
	public static String getSystemTime() {
		// A new formatter on each call avoids sharing; the output is 24-hour hours and minutes,
		// such as "14:05".
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}
	
	public static int getBarHeight(Context context){
        int statusBarHeight = 38;
		try {
			// 获得status_bar_height的值
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object o = c.newInstance();
			Field field = c.getField("status_bar_height");
			int resId = Integer.parseInt(field.get(o).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(resId);

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return statusBarHeight;
    }
}
