/*
 * Mutable descriptor filled through setters and read through getters without checks. The OBB data
 * stays as raw org.json JSONArray objects, so callers index them directly. Callers must also keep
 * fileName, obbUrls and obbCRC32 the same shape as obbBaseUrl, because no lengths are compared
 * here.
 */
package com.brivovia.gamecenter.model;

import org.json.JSONArray;

/**
 * Descriptor of a "9pk" game: its APK plus the OBB data files to fetch. Status 500 or 304
 * means nothing can be downloaded. The OBB arrays are parallel: obbBaseUrl[i] + obbUrls[i][j]
 * is one file, stored under the name fileName[i][j] and checked by obbCRC32[i][j].
 */
public class NPK {

    private int status;
    private String name;
    private String description;
    private String packageName;
    /**
     * This is a long, so multi-gigabyte totals fit. Nothing enforces that the total is at least
     * apkFileSize.
     */
    private long totalFileSize;
    private long apkFileSize;
    private String apkName;
    private String apkDownloadUrl;
    /**
     * The CRC is kept as text, so its format is whatever string the caller set.
     */
    private String apkCRC32;
    private String obbBaseLocalPath;
    private String zipLocalPath;
    /**
     * The outer index picks the OBB group and the inner index picks the file. For example,
     * fileName[1][0] names the file fetched from obbBaseUrl[1] + obbUrls[1][0].
     */
    private JSONArray fileName;
    /**
     * A flat array with one base URL per group. Its length sets how many groups the other arrays
     * must cover.
     */
    private JSONArray obbBaseUrl;
    private JSONArray obbUrls;
    /**
     * Nested like obbUrls, with one checksum per file.
     */
    private JSONArray obbCRC32;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getTotalFileSize() {
        return totalFileSize;
    }

    public void setTotalFileSize(long totalFileSize) {
        this.totalFileSize = totalFileSize;
    }

    public long getApkFileSize() {
        return apkFileSize;
    }

    public void setApkFileSize(long apkFileSize) {
        this.apkFileSize = apkFileSize;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public void setApkDownloadUrl(String apkDownloadUrl) {
        this.apkDownloadUrl = apkDownloadUrl;
    }

    public void setApkCRC32(String apkCRC32) {
        this.apkCRC32 = apkCRC32;
    }

    public String getObbBaseLocalPath() {
        return obbBaseLocalPath;
    }

    public void setObbBaseLocalPath(String obbBaseLocalPath) {
        this.obbBaseLocalPath = obbBaseLocalPath;
    }

    public void setZipLocalPath(String zipLocalPath) {
        this.zipLocalPath = zipLocalPath;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that modifies it changes this
     * object's data.
     */
    public JSONArray getFileName() {
        return fileName;
    }

    public void setFileName(JSONArray fileName) {
        this.fileName = fileName;
    }

    public JSONArray getObbBaseUrl() {
        return obbBaseUrl;
    }

    public void setObbBaseUrl(JSONArray obbBaseUrl) {
        this.obbBaseUrl = obbBaseUrl;
    }

    public JSONArray getObbUrls() {
        return obbUrls;
    }

    public void setObbUrls(JSONArray obbUrls) {
        this.obbUrls = obbUrls;
    }

    public JSONArray getObbCRC32() {
        return obbCRC32;
    }

    public void setObbCRC32(JSONArray obbCRC32) {
        this.obbCRC32 = obbCRC32;
    }
}
