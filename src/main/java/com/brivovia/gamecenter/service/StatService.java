package com.brivovia.gamecenter.service;

import android.content.Context;
import android.text.TextUtils;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.network.HttpClientWrapper;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.util.BusinessUtil;
import com.brivovia.gamecenter.util.GZIP;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Queues usage records ("action`primary`value`secondary") and uploads them in batches.
 *
 * Records are kept in memory and, one per line, in files/stat_records, so records not yet sent
 * survive the process. A record added at least R.integer.send_stat_interval milliseconds after
 * the last upload started (or the first record of a process) starts an upload of everything
 * queued: POST {api host}/stat.html with the common query, body the gzip of the records joined by
 * newlines. On a 200 the sent records are dropped; otherwise they stay for the next upload.
 */
public class StatService {

    private static final String STAT_PATH = "/stat.html";

    private static final String RECORDS_FILE = "stat_records";

    private final Context mContext;

    private final File mRecordsFile;

    private final List<String> mRecords = new ArrayList<String>();

    private final long mSendInterval;

    private long mLastSendTime;

    private boolean mSending;

    public StatService(Context context) {
        mContext = context;
        mRecordsFile = new File(context.getFilesDir(), RECORDS_FILE);
        mSendInterval = context.getResources().getInteger(R.integer.send_stat_interval);
        loadRecords();
    }

    public void addStat(String record) {
        synchronized (mRecords) {
            mRecords.add(record);
            appendRecord(record);
        }
        sendIfDue();
    }

    /**
     * Records an action with empty fields. With needUidWhenNonChannel, and when this install has
     * no channel id, the uuid goes into the primary field so the record can still be told apart.
     */
    public void addStat(String action, boolean needUidWhenNonChannel) {
        String primary = "";
        if (needUidWhenNonChannel && hasNoChannel()) {
            primary = BusinessUtil.getAppUUID(mContext);
        }
        addStat(action + "`" + primary + "``");
    }

    private boolean hasNoChannel() {
        String channelId = BusinessUtil.getChannelId(mContext);
        return TextUtils.isEmpty(channelId) || "unknown".equalsIgnoreCase(channelId);
    }

    private void sendIfDue() {
        final List<String> batch;
        synchronized (mRecords) {
            long now = System.currentTimeMillis();
            if (mSending || mRecords.isEmpty()
                    || (mLastSendTime != 0 && now - mLastSendTime < mSendInterval)) {
                return;
            }
            mSending = true;
            mLastSendTime = now;
            batch = new ArrayList<String>(mRecords);
        }
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                boolean sent = post(batch);
                synchronized (mRecords) {
                    if (sent) {
                        // records added during the upload are behind the sent ones and stay
                        mRecords.subList(0, batch.size()).clear();
                        saveRecords();
                    }
                    mSending = false;
                }
            }
        });
    }

    /**
     * Runs without the lock: building the URL may look up the uuid, which can add a record.
     */
    private boolean post(List<String> batch) {
        try {
            String body = TextUtils.join("\n", batch);
            HttpPost httpPost = new HttpPost(NetService.buildUrl(mContext, STAT_PATH).toString());
            httpPost.setHeader("Content-Encoding", "gzip");
            httpPost.setEntity(new ByteArrayEntity(GZIP.compressToByte(body)));
            HttpResponse response = HttpClientWrapper.getHttpClient().execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            Util.closeHttpEntity(response.getEntity());
            return statusCode == 200;
        } catch (Exception e) {
            LogUtils.e("posting stats failed", e);
            return false;
        }
    }

    private void loadRecords() {
        if (!mRecordsFile.exists()) {
            return;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(mRecordsFile),
                    "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() > 0) {
                    mRecords.add(line);
                }
            }
        } catch (Exception e) {
            LogUtils.e("reading queued stats failed", e);
        } finally {
            Util.closeCloseable(reader);
        }
    }

    private void appendRecord(String record) {
        writeRecords(record + "\n", true);
    }

    private void saveRecords() {
        StringBuilder sb = new StringBuilder();
        for (String record : mRecords) {
            sb.append(record).append('\n');
        }
        writeRecords(sb.toString(), false);
    }

    private void writeRecords(String text, boolean append) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(mRecordsFile, append);
            out.write(text.getBytes("utf-8"));
        } catch (Exception e) {
            LogUtils.e("saving queued stats failed", e);
        } finally {
            Util.closeCloseable(out);
        }
    }
}
