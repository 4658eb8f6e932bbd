/*
 * Constructing an instance puts it in front of the process's default uncaught-exception handler,
 * so it must be created before any crash it should record. A crash is written as a plain-text
 * report under BusinessUtil.getCrashLogDir and then passed down the chain. Upload is a separate,
 * later step: checkAndPostCrashLog walks that folder and two other error folders, which other code
 * fills. Each file is sent in its own request, so the files on disk are the only state shared
 * between the crash path and the upload path.
 */
package com.brivovia.gamecenter.util;

import android.content.Context;
import android.os.Build;

import com.brivovia.gamecenter.network.HttpClientWrapper;
import com.brivovia.gamecenter.network.NetService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Saves a log file into files/crash for every uncaught exception, then hands the exception on to
 * the handler that was installed before. checkAndPostCrashLog uploads the saved logs.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

    private static final String CRASH_LOG_PATH = "/crashlog.html";

    private final Context mContext;

    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    public ErrorReporter(Context context) {
        mContext = context;
        // Read before replacing it; a second ErrorReporter would capture the first one as its
        // previous handler and chain to it.
        mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Throwable is caught so that a failure while writing the report, such as a full disk or
        // an unreadable version, never stops the previous handler from running.
        try {
            saveCrashLog(thread, ex);
        } catch (Throwable t) {
            LogUtils.e("saving the crash log failed", t);
        }
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashLog(Thread thread, Throwable ex) throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        Date now = new Date();
        // Formatted in the device's default time zone and locale, while the file name below uses
        // epoch milliseconds from the same Date.
        pw.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
        pw.println("package: " + mContext.getPackageName());
        pw.println("version: " + Util.getVersionName(mContext) + "("
                + Util.getVersionCode(mContext) + ")");
        pw.println("model: " + Build.MODEL);
        pw.println("android: " + Build.VERSION.RELEASE + " (api " + Build.VERSION.SDK_INT + ")");
        pw.println("thread: " + thread.getName());
        pw.println();
        ex.printStackTrace(pw);
        pw.flush();

        // The name carries the crash time in milliseconds, so logs from separate crashes get
        // separate files in the same folder.
        File file = new File(BusinessUtil.getCrashLogDir(mContext), "crash_" + now.getTime()
                + ".log");
        // Opening without append replaces any file of that name; the finally closes it even when
        // the write throws, and that exception reaches the catch in uncaughtException.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(sw.toString().getBytes("utf-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Posts every pending log from files/crash, files/jnicrash and the external cache's errors
     * folder, one request each, and deletes a log once the server answered 200. Blocks on the
     * network, so it is run from a background thread.
     */
    public void checkAndPostCrashLog() {
        File[] dirs = new File[] { BusinessUtil.getCrashLogDir(mContext),
                BusinessUtil.getJNICrashLogDir(mContext), Util.getErrorsCacheDir(mContext) };
        for (File dir : dirs) {
            File[] logs = dir.listFiles();
            // listFiles gives null when the folder is missing or cannot be read, so a folder that
            // was never created is skipped.
            if (logs == null) {
                continue;
            }
            for (File log : logs) {
                // Only plain files are sent, and a file is deleted only after a 200, so any failed
                // or refused upload leaves it for the next call.
                if (log.isFile() && postCrashLog(dir.getName(), log)) {
                    log.delete();
                }
            }
        }
    }

    private boolean postCrashLog(String type, File log) {
        try {
            StringBuilder url = NetService.buildUrl(mContext, CRASH_LOG_PATH);
            // tells the server which folder the log came from: crash, jnicrash or errors
            url.append("&type=").append(type);
            HttpPost httpPost = new HttpPost(url.toString());
            httpPost.setHeader("Content-Encoding", "gzip");
            // The whole file is read into memory and gzipped before the request is built.
            httpPost.setEntity(new ByteArrayEntity(GZIP.compressToByte(readFile(log))));
            HttpResponse response = HttpClientWrapper.getHttpClient().execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            Util.closeHttpEntity(response.getEntity());
            // The entity is closed before returning, so the connection is released whatever the
            // status; any status but 200 keeps the file.
            return statusCode == 200;
        } catch (Exception e) {
            LogUtils.e("posting crash log " + log.getName() + " failed", e);
            return false;
        }
    }

    private static String readFile(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            String text = NetService.readInputStreamAsString(in);
            // A null read becomes an empty string, because compressToByte calls getBytes on its
            // argument.
            return text == null ? "" : text;
        } finally {
            in.close();
        }
    }
}
