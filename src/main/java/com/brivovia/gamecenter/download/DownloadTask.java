/*
 * Downloads a game's OBB data files one after another and then its APK, splitting each file into
 * byte ranges fetched by up to three parallel HTTP workers. When resume is supported, a
 * memory-mapped .cfg file beside the target holds the thread count, file length, next unassigned
 * offset and a start/end pair per worker slot, so a stopped download continues from the last
 * written byte. The first worker requests an initial range, learns the total length from
 * Content-Range, sets up the config and starts the others, which then claim 300 KB chunks through
 * requestNextChunk. Each worker's completion goes through onComplete, which either finishes the
 * task or resets state for the next file and queues runTask again on the manager's blocking queue.
 * Progress, length, completion and errors are reported through the notifier.
 */
package com.brivovia.gamecenter.download;

import android.os.SystemClock;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.model.ObbRecord;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class DownloadTask {

    /**
     * Upper bound on workers per file; the config file reserves one start/end slot pair for each.
     */
    public static final int THREAD_COUNT_PER_TASK = 3;
    
	private List<DownloadWorker> mWorkerList = new ArrayList<>();

	/**
	 * The first worker's first range is [0, 100 KB); files too small to give each worker this much
	 * get fewer workers.
	 */
	private static final int INITIAL_REQUEST_CHUNK_SIZE = 100 * 1024;
	private static final int REQUEST_CHUNK_SIZE = 300 * 1024;
	private static int BUFFER_SIZE = 32 * 1024;

	/**
	 * One read buffer per thread, created lazily by getBuffer, so workers on different executor
	 * threads never share one.
	 */
	private static ThreadLocal<byte[]> mBufferPool = new ThreadLocal<>();
	
	private URI mUri;
	private String mDestFilePath;
	private File mDestFile;
	private volatile boolean mStopped;
	/**
	 * Next offset of the current file not yet assigned to any worker, mirrored in config index 2.
	 */
	private long mCurChunkOffset;
	private DownloadManager mDownloadManager;
	private boolean mDone;

	/**
	 * Stays -1 until a response reports the file's length.
	 */
	private long mFileLength = -1;
	private DownloadStateChangeNotifier mNotifier;

	private long mLastUpdateTime;

	/**
	 * Counts bytes across all files of the task, earlier OBBs included, while fileDownloadedBytes
	 * counts only the current file.
	 */
	private long totalDownloadedBytes;
	private File mConfigFile;
	private FileChannel mConfigFileChannel;
	private LongBuffer mConfigFileBuffer;
    long mStartTime;
    
    private DownloadRecord downLoadRecord;
    private boolean hasObb = false;
    private int downloadType;
    /**
     * The record's total for every file, less the APK for an OBB-only task; replaced by the single
     * file's length when there are no OBBs.
     */
    private long totalFileLength;
    private long fileDownloadedBytes;
    private List<ObbRecord> obbList;
    private int obbListSize;
    /**
     * One past the list position of the OBB being fetched, which is the index resetForObb reads
     * next.
     */
    private int obbListIndex;
    private String obbSignature;
    /**
     * Layout of the mapped config in longs: 0 thread count, 1 file length, 2 next chunk offset,
     * then from index 3 a start/end pair per worker slot.
     */
    private static final int CONFIG_THREAD_COUNT_INDEX = 0;
    private static final int CONFIG_FILE_LENGTH_INDEX = 1;
    private static final int CONFIG_CHUNK_OFFSET_INDEX = 2;

    private static final int CONFIG_BYTE_OFFSET_SLOT = 2;
    
    private static final int CONFIG_META_SIZE = 3;

    
    /**
     * Chooses the first file to fetch: the first unfinished OBB if any, otherwise the APK. When
     * every OBB is already complete in a task that is not OBB-only, eachAddFileLength is rebuilt
     * from zero as the sum of all OBB lengths and the task goes straight to the APK.
     */
    public DownloadTask(DownloadManager dm, DownloadRecord record, DownloadStateChangeNotifier notifier)
    										throws FileNotFoundException {
        downLoadRecord = record;
        mDownloadManager = dm;
        mNotifier = notifier;
        
        totalFileLength = downLoadRecord.getTotalFileLength();
        obbList = record.getObblist();
        if(record.isObbOnly()) {
        	BrivoViaApplication.getInstance().addStat("btn_down`data`" + record.gameId + "`");
        	// An OBB-only task does not count the APK toward the total.
        	totalFileLength -= record.getFileLength();
        	if(initForObb()) {
        		
        	}
        	
        } else if(obbList != null) {
            if(initForObb()) {    
	            //all the obbs are downloaded,now download apk
	            eachAddFileLength = 0;
	            for(ObbRecord obb : obbList) {
	                eachAddFileLength += obb.getFileLength();
	            }
	            resetForApk();
	    	    obbList = null;
            }
        } else {   //only apk
            hasObb = false;
            downloadType = DownloadStateChangeNotifier.APK;
	    	mUri = URI.create(record.appUrl);
	    	mDestFilePath = record.appDestPath;
        }
    }
    
    /**
     * Scans the OBBs in order, adding each completed one's length to eachAddFileLength, and points
     * the task at the first one not complete; returns true only when all are complete. With three
     * OBBs where the first is done and the second is not, the URI becomes the second's and
     * obbListIndex becomes 2.
     */
    private boolean initForObb() {
        hasObb = true;
        
        downloadType = DownloadStateChangeNotifier.OBB;
        obbListSize = obbList.size();
        boolean isAllOver = true;
        for(int i = 0; i < obbListSize; i++) {
            ObbRecord or = obbList.get(i);
            if(or.getState() == ObbRecord.STATE_COMPLETE) {
                eachAddFileLength += or.getFileLength();
            } else {
            	
            	isAllOver = false;
            	
                mUri = URI.create(or.getObbUrl());
                mDestFilePath = or.getObbDestPath();
                obbSignature = or.getSignature();
                obbListIndex = (i + 1);
                break;
            }
        }
        return isAllOver;
    }
    
    /**
     * Clears per-file state and targets the APK; mDestFile is nulled so runTask builds it from the
     * new path.
     */
    private void resetForApk() {
        countOfThreadCall = 0;
        fileDownloadedBytes = 0;
        
        downloadType = DownloadStateChangeNotifier.APK;
        mUri = URI.create(downLoadRecord.appUrl);
        mDestFilePath = downLoadRecord.appDestPath;
        mDestFile = null;
        mWorkerList.clear();
        mDone = false;
        mStopped = false;
    }
    
    /**
     * Like resetForApk, but targets the OBB at obbListIndex and moves the index past it.
     */
    private void resetForObb() {
        countOfThreadCall = 0;
        fileDownloadedBytes = 0;
        
        downloadType = DownloadStateChangeNotifier.OBB;
        ObbRecord or = obbList.get(obbListIndex++);
        mUri = URI.create(or.getObbUrl());
        mDestFilePath = or.getObbDestPath();
        obbSignature = or.getSignature();
        mDestFile = null;
        mWorkerList.clear();
        mDone = false;
        mStopped = false;
    }
    
	/**
	 * Opens the target file and, with resume support, maps the 72-byte config, (3 + 3 × 2) longs
	 * of 8 bytes, then starts worker 0, which drives all the rest. An existing config keeps its
	 * stored slots, so initConfig can resume from them; a thread count of 0 there marks a new
	 * download.
	 */
	public void runTask(boolean isSupportBreakPointResume) {
		if (mDestFile == null) {
			mDestFile = new File(mDestFilePath);
		}
		try {

			if (isSupportBreakPointResume) {
			    mConfigFile = new File(mDestFilePath + ".cfg");
				mConfigFileChannel = new RandomAccessFile(mConfigFile, "rw")
										.getChannel();
				int configFileSize = (3 + THREAD_COUNT_PER_TASK * 2) * 8;
				mConfigFileBuffer = mConfigFileChannel
						.map(FileChannel.MapMode.READ_WRITE, 0, configFileSize)
						.asLongBuffer();
			}
			mStartTime = System.currentTimeMillis();
			DownloadWorker worker = new DownloadWorker(0);
			mWorkerList.add(worker);
			worker.initRequest(true, isSupportBreakPointResume);

			// Keeps the calling thread busy until the task stops or moves on to its next file, which
			// onComplete queues as a new runTask, so whatever runs runTask is held for this file.
			String destFilePath = mDestFilePath;
			while (!isStopped() && destFilePath.equals(mDestFilePath)) {
			}

		} catch (final Exception e) {
			e.printStackTrace();
			reportError(e);
		}
	}

    /**
     * Called by every worker after each buffer write and synchronized because the counters are
     * shared; the notifier hears at most once per second and not at all once stopped.
     */
    private synchronized void onProgressUpdate(int lenOfDest) {
        totalDownloadedBytes += lenOfDest;
        fileDownloadedBytes += lenOfDest;
        if (System.currentTimeMillis() - mLastUpdateTime >= 1000) {
            mLastUpdateTime = System.currentTimeMillis();
            if (!mStopped ) {
                try {
                    mNotifier.onProgressUpdate(downloadType, fileDownloadedBytes, totalDownloadedBytes, mFileLength, totalFileLength, obbSignature);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private int countOfThreadCall;
    private long eachAddFileLength;
    private boolean skipNextFileLength;
    /**
     * Only a call that brings countOfThreadCall up to the worker count acts. For an OBB it reports
     * that file, then moves to the next OBB, to the APK, or ends an OBB-only task, and queues
     * runTask(true) for the new file; otherwise it reports the file and marks the task done and
     * stopped, which also ends runTask's wait. force lets a whole-body read report even when mDone
     * is set.
     */
    private synchronized void onComplete(boolean force) {
        LogUtils.d("onComplete onComplete onComplete" + 
                        " countOfThreradCall == " + countOfThreadCall + " " + 
                        "totalDownloadedBytes==" + totalDownloadedBytes + ", " + 
                        "eachAddFileLength==" + eachAddFileLength);
        // Each finishing worker calls in. The file completes once every worker started for it since
        // the last reset or resume has called; a small file or a whole-body reply has fewer than
        // three.
        countOfThreadCall++;
        if(countOfThreadCall >= mWorkerList.size()){
	        if (force || !mDone) {
	
	            // The config only matters while the file is incomplete; deleting it makes a later
	            // start of this path begin fresh.
	            if (mConfigFile != null && mConfigFile.exists()) {
	                mConfigFile.delete();
	            }
	            
	            if(obbList != null) {
	            	mNotifier.onComplete(downloadType, fileDownloadedBytes, totalDownloadedBytes, mFileLength, totalFileLength, obbSignature);
	                // Equal to the list size once the OBB just finished was the last: with 3 OBBs,
	                // fetching the third sets the index to 3.
	                if(obbListIndex == obbListSize) {
	                    if(downLoadRecord.isObbOnly()) {
	                    	countOfThreadCall = 0;
	                        mDone = true;
	                        mStopped = true;
	                        return;
	                    }
	                    resetForApk();
	            	    obbList = null;
	                } else {
	                	resetForObb();
	                }
					try {
						// Queued on the manager's blocking queue instead of run here, so this
						// worker thread returns.
						mDownloadManager.getBlockingQueue().put(new Runnable() {
			                @Override
			                public void run() {
			                    runTask(true);
			                }
			            });
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	                	
	            } else {
		            try {
		                mNotifier.onComplete(downloadType, fileDownloadedBytes, totalDownloadedBytes, mFileLength, totalFileLength, obbSignature);
		            } catch (Exception e) {
		                e.printStackTrace();
		            }
		            mDone = true;
		            mStopped = true;
	            }
	        }
        }
    }
	
	public File getDestFile() {
		return mDestFile;
	}

    public void cancel() {
        this.stop();
    }
	
	
	/**
	 * Marks the task stopped, aborts each worker's request on an executor thread and closes the
	 * config channel; the mapped buffer stays usable, as an NIO mapping outlives its channel.
	 * skipNextFileLength makes the first length parsed after this leave eachAddFileLength
	 * unchanged.
	 */
	public synchronized void stop() {
	    skipNextFileLength = true;
		mStopped = true;
		for (final DownloadWorker worker : mWorkerList) {
		    TaskExecutor.executeTask(new Runnable() {
                @Override
                public void run() {
                    worker.mHttpGet.abort();
                }
            });
		}
		if(mConfigFileChannel != null) {
			try {
				mConfigFileChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Zeroes the counters and forgets the workers; with a config, initConfig rebuilds the counters
	 * from the stored slots when the queued runTask reaches the first range reply.
	 */
	public void resume(final boolean isSupportBreakPointResume) {
		mStopped = false;
		totalDownloadedBytes = 0;
		fileDownloadedBytes = 0;
		countOfThreadCall = 0;
		mWorkerList.clear();
		try {
			mDownloadManager.getBlockingQueue().put(new Runnable() {
			    @Override
			    public void run() {
			        runTask(isSupportBreakPointResume);
			    }
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * Only the first error while running is reported: stop sets mStopped, so later calls from
	 * other workers do nothing.
	 */
	private synchronized void reportError(Exception e) {
        if (!mStopped) {
            stop();
            mNotifier.onError(downloadType, fileDownloadedBytes, totalDownloadedBytes, mFileLength, totalFileLength, e, obbSignature);
        }
    }
    
    public boolean isStopped() {
        return mStopped;
    }
    
    public long getFileLength() {
        return mFileLength;
    }
    
    public long getTotalDownloadedBytes() {
        return totalDownloadedBytes;
    }
    
    public int getDownloadType() {
        return downloadType;
    }
    
    public long getTotalFileLength() {
        return totalFileLength;
    }
    
    public long getFileDownloadedBytes() {
        return fileDownloadedBytes;
    }
    
    public DownloadStateChangeNotifier getNotifier() {
        return mNotifier;
    }
    
	/**
	 * Creates the 32 KB buffer for the calling thread on first use and hands back the same array
	 * on later calls from that thread.
	 */
	private static byte[] getBuffer() {
	    byte[] buffer = mBufferPool.get();
	    if(buffer == null) {
	    	buffer = new byte[BUFFER_SIZE];
	    	mBufferPool.set(buffer);
	    }
	    return buffer;
	}
	
	/**
	 * One HTTP fetcher bound to a config slot (mThreadIndex), with its own request, file handle
	 * and retry state; its work runs on a TaskExecutor thread.
	 */
	class DownloadWorker {

        private static final int INITIAL_RETRY_WAIT_TIME = 3000;
        private static final int MAX_RETRY_WAIT_TIME = 45000;
        private static final int MAX_RETRY_COUNT = 10;
		/**
		 * Set once this worker has built or read the config, so a retried first request does not
		 * do it again.
		 */
		private boolean mInitConfig;

		private RandomAccessFile mDestRandomAccessFile;
		// 指此次请求在文件中起始位置
		private long mStartByteOffset;
		// 指此次请求的结束位置，如果大于文件长度，以文件长度为准
		private long mEndByteOffset;
		private HttpGet mHttpGet;
		private int mCurRetryCount;
		private int mRetryWaitMilliseconds;
		// 用mThreadIndex来标识此任务偏移量在configFile中的配置槽位
		// 实际使用该mThreadIndex的线程并不一定是发起请求的线程（此DownloadWorker）
		private int mThreadIndex;

		private DownloadWorker(int threadIndex) throws Exception {
			mThreadIndex = threadIndex;
			mHttpGet = new HttpGet(mUri);
			mDestRandomAccessFile = new RandomAccessFile(mDestFilePath, "rw");
			mRetryWaitMilliseconds = INITIAL_RETRY_WAIT_TIME;
		}
		
		/**
		 * Runs the request on an executor thread and routes by status: 200 means the server sent
		 * the whole file, 206 a range, 416 nothing left to fetch. Failures retry up to 10 times,
		 * waiting 6 s, then 12, 24 and 45 s from then on; an aborted request ends quietly and the
		 * eleventh failure is reported.
		 */
		private void initRequest(final boolean init, final boolean isSupportBreakPointResume) {
			if (!mStopped) {
			    TaskExecutor.executeTask(new Runnable() {
    			    @Override
    				public void run() {
    					while (true) {
    						try {
    							HttpResponse response = executeRequest(isSupportBreakPointResume);
    							// null: nothing is left for this worker, which finishes as after its
    							// last chunk.
    							if (response == null) {
    								mDestRandomAccessFile.close();
    								onComplete(false);
    								return;
    							}
    							int statusCode = response.getStatusLine().getStatusCode();
    							if (statusCode == HttpStatus.SC_OK) {
    								readFullContent(response);
    							} else if (statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
    								handlePartialContent(response, init && !mInitConfig);
    							} else if (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                                    // 说明这一段已经下载过了
    							} else {
    								throw new IOException(
    										response.getStatusLine()
    												.getStatusCode()
    												+ " "
    												+ response.getStatusLine()
    														.getReasonPhrase());
    							}
    							return;
    						} catch (Exception e) {
    							if (mHttpGet.isAborted()) {
    								return;
    							}
    							if (++mCurRetryCount <= MAX_RETRY_COUNT) {
    								mRetryWaitMilliseconds = Math.min(MAX_RETRY_WAIT_TIME, mRetryWaitMilliseconds*2);
    								SystemClock.sleep(mRetryWaitMilliseconds);
    								continue;
    							} else {
    								reportError(e);
    							}
    							return;
    						}
    					}
    				}
    			});
			}
		}

		/**
		 * Reads this slot's range from the config, claims a new chunk when it is used up, seeks
		 * the file to the start and sends an inclusive Range header: start 0 and end 102400 become
		 * bytes=0-102399. An end of 0 marks a fresh slot, which gets the initial 100 KB. Without
		 * resume support the header is dropped and the whole body is asked for.
		 */
		private HttpResponse executeRequest( boolean isSupportBreakPointResume) throws IOException {
			if (isSupportBreakPointResume) {
				mStartByteOffset = getStartOffset(mThreadIndex);
				mEndByteOffset = getEndOffset(mThreadIndex);
				if (mEndByteOffset == 0) {
					mEndByteOffset = INITIAL_REQUEST_CHUNK_SIZE;
				}
                // 当前区间已下载完，通过requestNextChunk申请下一个区间
				if (mStartByteOffset == mEndByteOffset) {
					if ( requestNextChunk(mThreadIndex)) {
						mStartByteOffset = getStartOffset(mThreadIndex);
						mEndByteOffset = getEndOffset(mThreadIndex);
					} else if (mWorkerList.size() == 1
							&& mThreadIndex + 1 < mConfigFileBuffer.get(CONFIG_THREAD_COUNT_INDEX)) {
					    // No data is left to assign. The first worker of a resume, before it starts
					    // the others, moves to the next slot of the config and requests whatever
					    // that slot still has.
					    mThreadIndex++;
						return executeRequest( true);
					} else {
						// This worker's part is done; a slot of another worker is never taken.
						return null;
					}
				}
				mDestRandomAccessFile.seek(mStartByteOffset);
				mHttpGet.setHeader("Range", "bytes=" + mStartByteOffset + "-" + (mEndByteOffset - 1));
			} else {
				mHttpGet.removeHeaders("Range");
			}
			return mDownloadManager.getHttpClient().execute(mHttpGet);
		}

        /**
         * On the first range reply it takes the total length; if none is known the body is read as
         * a whole file. Otherwise it sets up or reads the config, reports the length and starts
         * the other workers before reading its own range.
         */
        private void handlePartialContent(HttpResponse response, boolean init)
                throws Exception {

            if (init) {
                readContentLength(response);
                if (mFileLength <= 0) {
                    readFullContent(response);
                    return;
                }
                if (mWorkerList.size() > 1) {
                    for (final DownloadWorker worker : mWorkerList) {
                        TaskExecutor.executeTask(new Runnable() {
                            @Override
                            public void run() {
                                worker.mHttpGet.abort(); // 停了所有的线程
                            }
                        });
                        
                    }
                    mWorkerList.clear();
                }
                int threadCount = initConfig();
                mNotifier.onReceiveFileLength(downloadType, fileDownloadedBytes, totalDownloadedBytes, mFileLength, totalFileLength, obbSignature);
                // 启动其他的worker来初始化
                startWorkers(threadCount);
            }
            if (!mStopped) {
                readPartialContent(response);
            }
        }

		// 设置文件总长度
		private void readContentLength(HttpResponse response) {
		    try {
		        Header contentRange = response.getFirstHeader("Content-Range");
			    // Content-Range ends in the total after the slash: bytes 0-102399/1000000 gives
			    // 1000000.
			    mFileLength = Long.parseLong(contentRange.getValue().substring(contentRange.getValue().lastIndexOf('/') + 1));
			    eachAddFileLength += mFileLength;
			    // After a stop the length just added is taken back out, so the resumed request
			    // leaves eachAddFileLength as it was.
			    if(skipNextFileLength) {
			    	eachAddFileLength -= mFileLength;
			    	skipNextFileLength = false;
			    }
			    // With OBBs the record's total is kept; an APK-only task takes this file's length
			    // as its total.
			    if(!hasObb) {
			    	totalFileLength = mFileLength;
			    }
		    } catch(Exception e) {
		        e.printStackTrace();
		    }
		}
		
		// 初始化配置（初始配置，以及从配置文件读取当前整个任务的位置）
		private int initConfig() {
		    // 获取配置文件的线程个数，若为0表示是新建立的，则将配置文件初始化
		    int threadCount = (int) mConfigFileBuffer.get(CONFIG_THREAD_COUNT_INDEX);
		    // Example: 250,000 bytes gives 83,333 per worker at 3, below 102,400, so 2 workers of
		    // 125,000 each; under 204,800 bytes the loop ends at 1.
		    if (threadCount == 0) {
		        // 若每个线程分到的部分小于初始区间大小，则减少线程数
                for (threadCount = THREAD_COUNT_PER_TASK; threadCount > 1; threadCount--) {
                    if (mFileLength / threadCount < INITIAL_REQUEST_CHUNK_SIZE) {
                        continue;
                    } else {
                        break;
                    }
                }
                // A file shorter than the initial range ends at its own length.
                if (mEndByteOffset > mFileLength) {
                    mEndByteOffset = mFileLength;
                }
                setEndOffset(mThreadIndex, mEndByteOffset);
                mCurChunkOffset = mEndByteOffset;
                // 写入配置头部参数
                mConfigFileBuffer.put(CONFIG_CHUNK_OFFSET_INDEX, mCurChunkOffset);
		        mConfigFileBuffer.put(CONFIG_FILE_LENGTH_INDEX, mFileLength);
		        mConfigFileBuffer.put(CONFIG_THREAD_COUNT_INDEX, threadCount);
		    } else {
		        // Resuming: downloaded bytes are the assigned offset minus what each slot from
		        // this one up still has left; offset 716,800 with 50,000 and 20,000 left gives
		        // 646,800.
		        mCurChunkOffset = mConfigFileBuffer.get(CONFIG_CHUNK_OFFSET_INDEX);
				totalDownloadedBytes = mCurChunkOffset;
				fileDownloadedBytes = mCurChunkOffset;
		        // 减去余留部分的起始位置
		        for (int i = mThreadIndex; i < threadCount; i++) {
                    totalDownloadedBytes -= getEndOffset(i) - getStartOffset(i);
                    fileDownloadedBytes -= getEndOffset(i) - getStartOffset(i);
                }
		        // eachAddFileLength counts this file's length along with earlier finished files,
		        // so this adds only those earlier files to the task total.
		        totalDownloadedBytes += eachAddFileLength - mFileLength;
		    }
		    mInitConfig = true;
		    return threadCount;
        }
        
        // 启动其他线程来读取
        private void startWorkers(int threadCount) throws Exception {
            // Starts a worker for each later slot that has bytes left or can still claim a chunk;
            // with a new 1,000,000-byte file, slot 1 gets 102,400 to 409,600 and slot 2 gets
            // 409,600 to 716,800.
            mLastUpdateTime = System.currentTimeMillis();
            int threadIndex = mThreadIndex + 1;
            // 创建发起线程
            for (; threadIndex < threadCount; threadIndex++) {
                long tmpStart = getStartOffset(threadIndex);
                long tmpEnd = getEndOffset(threadIndex);
                if (tmpStart < tmpEnd || (tmpStart == tmpEnd && requestNextChunk(threadIndex))) {
                    DownloadWorker worker = new DownloadWorker(threadIndex);
                    mWorkerList.add(worker);
                    worker.initRequest(false, true);
                }
            }
        }
        
        /**
         * Streams the range into the file in 32 KB batches, moving the slot's stored start after
         * each write so the config always marks the next byte to fetch. When the chunk is done it
         * claims another and requests it on this worker; a body that ends short of the chunk end
         * is requested again from the stored start. The loop ends when no chunk is left or the
         * task stops, and only the first counts as completion.
         */
        private void readPartialContent(HttpResponse response) throws Exception {
            LogUtils.d("readPartialContent readPartialContent readPartialContent");
            int len;
            boolean finish = false;
            InputStream in = null;
            // A reply arrived, so the retry count and wait start over.
            mCurRetryCount = 0;
            mRetryWaitMilliseconds = INITIAL_RETRY_WAIT_TIME;
            HttpEntity httpEntity = null;
            byte[] buffer = getBuffer();
            while (true) {
                int lastLen = 0;
                try {
                    httpEntity = response.getEntity();
                    in = httpEntity.getContent();
                    len = 1;
                    while (len > 0) {
                        len = in.read(buffer, lastLen, BUFFER_SIZE
                                - lastLen);
                        if (len > 0) {
                            lastLen += len;
                            // Only full buffers are written, except the last partial one when read
                            // reports the end of the stream.
                            if (lastLen < BUFFER_SIZE) {
                                continue;
                            }
                        }
                        mDestRandomAccessFile.write(buffer, 0, lastLen);
                        syncReadBytes(lastLen);
                        onProgressUpdate(lastLen);
                        lastLen = 0;
                    }
                } catch (Exception e) {
                    // Bytes already read are written and recorded in the config, so the retry
                    // resumes right after them.
                    if (lastLen > 0) {
                        mDestRandomAccessFile.write(buffer, 0, lastLen);
                        syncReadBytes(lastLen);
                    }
                    throw e;
                } finally {
                    Util.closeCloseable(in);
                    Util.closeHttpEntity(httpEntity);
                }
                
                if (mStartByteOffset == mEndByteOffset) {
                    if (!requestNextChunk(mThreadIndex)) { // 结束
                        finish = true;
                    }
                }
                
                if( finish || mStopped){
                    break;
                }
                
                response = executeRequest(true);

            }
            mDestRandomAccessFile.close();

            if (finish) {
                onComplete(false);
            }
        }
        
		/**
		 * Saving each advance in the mapped slot lets a stop or a later resume continue from
		 * exactly this byte.
		 */
		private void syncReadBytes(int count) throws IOException {
			mStartByteOffset += count;
			setStartOffset(mThreadIndex, mStartByteOffset);
		}

		/**
		 * Used when the server ignores Range (200) or gives no length: resets the per-file
		 * counters and writes the whole body from the file's start through FileOutputStream, which
		 * truncates it. A full read forces onComplete.
		 */
		private void readFullContent(HttpResponse response) throws IOException {
		    LogUtils.d("readFullContent readFullContent readFullContent");
            mCurRetryCount = 0;
            mRetryWaitMilliseconds = INITIAL_RETRY_WAIT_TIME;
		    try{
		        // Content-Length may be missing; the parse error is only logged and mFileLength
		        // keeps its old value.
		        mFileLength = Long.parseLong(response.getFirstHeader("Content-Length").getValue());
	            eachAddFileLength += mFileLength;
	            if(!hasObb) {
	            	totalFileLength = mFileLength;
	            }
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
			mNotifier.onReceiveFileLength(downloadType, fileDownloadedBytes, 0, mFileLength, totalFileLength, obbSignature);
			totalDownloadedBytes = 0;
			fileDownloadedBytes = 0;
			FileOutputStream fos = new FileOutputStream(mDestFile);
			
			int lastLen = 0, len;

			byte[] buffer = getBuffer();

			InputStream in = null;
			HttpEntity httpEntity = null;
			try {
				httpEntity = response.getEntity();
				in = httpEntity.getContent();

				len = 1;

				while (len > 0) {
					len = in.read(buffer, lastLen, BUFFER_SIZE - lastLen);
					if (len > 0) {
						lastLen += len;
						if (lastLen < BUFFER_SIZE) {
							continue;
						}
					}
					fos.write(buffer, 0, lastLen);
					onProgressUpdate(lastLen);
					lastLen = 0;
				}
				onComplete(true);
			} catch (Exception e) {
				// The partly filled buffer is saved, and the error goes to initRequest, which
				// retries or reports it.
				if (lastLen > 0) {
					fos.write(buffer, 0, lastLen);
				}
				throw e;
			} finally {
				Util.closeCloseable(in);
				Util.closeCloseable(fos);
				Util.closeHttpEntity(httpEntity);
			}
		}
	}

    /**
     * 设置某个线程区间段的起始偏移量
     * @param offset
     */
    private void setStartOffset(int threadIndex, long offset) {
        // Slot n's start is long index 3 + 2n and its end the next one, so slot 1 uses 5 and 6.
        int position = CONFIG_META_SIZE + threadIndex * CONFIG_BYTE_OFFSET_SLOT;
        mConfigFileBuffer.put(position, offset);
    }

    /**
     * 设置某个线程区间段的结束偏移量
     * @param offset
     */
    private void setEndOffset(int threadIndex, long offset) {
        int position = CONFIG_META_SIZE + threadIndex * CONFIG_BYTE_OFFSET_SLOT + 1;
        mConfigFileBuffer.put(position, offset);
    }

    private long getStartOffset(int threadIndex) {
        int position = CONFIG_META_SIZE + threadIndex * CONFIG_BYTE_OFFSET_SLOT;
        return mConfigFileBuffer.get(position);
    }

    private long getEndOffset(int threadIndex) {
        int position = CONFIG_META_SIZE + threadIndex * CONFIG_BYTE_OFFSET_SLOT + 1;
        return mConfigFileBuffer.get(position);
    }

    /**
     * 采用按需分配的方法，每次申请一块数据（默认300K）。
     * 返回true表示申请成功，false表示没有申请到余留数据（干完活）
     * @param threadIndex 为了知道在哪一块线程区域去记录对应偏移值
     */
    private synchronized boolean requestNextChunk(int threadIndex) {
        // Synchronized because workers claim chunks concurrently. Example: with 1,000,000 bytes
        // and offset 716,800, the slot gets 716,800 to 1,000,000, i.e. 283,200 bytes, the offset
        // reaches the length and the next claim returns false.
        if (mCurChunkOffset < mFileLength) {
            // 最小值（剩余数据）
            int len = (int) Math.min(mFileLength - mCurChunkOffset, REQUEST_CHUNK_SIZE); 
            int position = CONFIG_META_SIZE + threadIndex * CONFIG_BYTE_OFFSET_SLOT;
            // 当前分片起始(结束)地址
            mConfigFileBuffer.put(position, mCurChunkOffset);
            mConfigFileBuffer.put(position + 1, mCurChunkOffset + len);
            mCurChunkOffset += len;
            // 更改索引地址(位置2)的值
            mConfigFileBuffer.put(CONFIG_CHUNK_OFFSET_INDEX, mCurChunkOffset); 
            return true;
        }
        return false;
    }
    
}
