/*
 * Tracks one OBB expansion-file download for a package: its source URL, its destination path, its
 * signature, the bytes received so far, the total length and a state code. The state is one of the
 * STATE_ constants for init, downloading, stopped, complete and error. Nothing here enforces the
 * order of state changes, and setState accepts any int.
 */
package com.brivovia.gamecenter.model;

/**
 * @描述：obb文件信息
 */
public class ObbRecord {

    private String pkgName;
    private String obbDestPath;
    private String signature;
    private String obbUrl;
    /**
     * Together with fileLength this gives progress; for example, 25,000,000 of 100,000,000 bytes
     * is 25%. Both are long, so sizes beyond the int range fit.
     */
    private long downloadedBytes;
    private long fileLength;
    private int state;// 1：正在下载 2：处于停止状态 3：下载完成

    /**
     * STATE_INIT and STATE_ERROR are valid values beyond the three listed in the state field's
     * comment.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_STOP = 2;
    public static final int STATE_COMPLETE = 3;
    public static final int STATE_ERROR = 4;


    /**
     * Arguments come in the order pkgName, obbUrl, obbDestPath, signature, which differs from
     * field declaration order. Swapping the URL and path strings compiles without error.
     */
    public ObbRecord(String pkgName, String obbUrl, String obbDestPath, String signature, long downloadedBytes, long fileLength, int obbState){
        this.pkgName = pkgName;
        this.obbUrl = obbUrl;
        this.obbDestPath = obbDestPath;
        this.signature = signature;
        this.downloadedBytes = downloadedBytes;
        this.fileLength = fileLength;
        this.state = obbState;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getObbDestPath() {
        return obbDestPath;
    }

    public void setObbDestPath(String obbDestPath) {
        this.obbDestPath = obbDestPath;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getObbUrl() {
        return obbUrl;
    }

    public void setObbUrl(String obbUrl) {
        this.obbUrl = obbUrl;
    }

    /**
     * Prints every field, which shows a record's full state in one line of a log.
     */
    @Override
    public String toString() {
        return "ObbRecord [pkgName=" + pkgName + ", obbDestPath=" + obbDestPath + ", signature=" + signature + ", obbUrl=" + obbUrl
                + ", downloadedBytes=" + downloadedBytes + ", fileLength=" + fileLength + ", state=" + state + "]";
    }


}
