/*
 * Holds one app listing: its id, name, version, signature, game id, icon, download and detail
 * URLs, download count, package size and rating, plus a free-form map for extra values. It is
 * filled either by the full constructor or field by field through setters. Both getter families
 * read the same fields.
 */
package com.brivovia.gamecenter.model;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class App {


    private String mAppId;
    private String mIconUrl;
    private String mAppName;
    private int mDownloadCount;
    private int mPackageSize;
    private double mRate;
    private String mDetailUrl;
    private String mVersionName;
    private int mVersionCode;
    private String mSignature;
    private int mGameId;
    private String mDownloadUrl;
    private int has9pk;
    private int type;
    /**
     * Starts as an empty HashMap, so getMap returns non-null until setMap is given null. getMap
     * hands out this live map, so entries put by one caller are seen by every holder of this App.
     */
    private Map<String, Object> mMap = new HashMap<String, Object>();


    /**
     * Leaves every field at its default (null, 0 or 0.0) for setter-based filling.
     */
    public App() {

    }

    /**
     * Parameter order differs from field order: name and version come before the icon and URLs,
     * and has9pk is last. Swapping two of the same-typed string arguments still compiles.
     */
    public App(String appId, String appName, String versionName, int versionCode, String signature, int gameId, String iconUrl, String downloadUrl, String detailUrl, int downloadCount, int packageSize, double appRate, int has9pk) {

        mAppId = appId;
        mIconUrl = iconUrl;
        mAppName = appName;
        mDownloadCount = downloadCount;
        mPackageSize = packageSize;
        mRate = appRate;
        mDetailUrl = detailUrl;
        mSignature = signature;

        mVersionName = versionName;
        mVersionCode = versionCode;
        mGameId = gameId;
        mDownloadUrl = downloadUrl;

        this.has9pk = has9pk;

        if (TextUtils.isEmpty(mAppId) && downloadUrl.startsWith("market://")) {
            mAppId = mDownloadUrl;
        }
    }

    /**
     * @return the mAppId
     */
    public String getAppId() {
        return mAppId;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getAppName() {
        return mAppName;
    }

    public int getDownloadCount() {
        return mDownloadCount;
    }

    public int getPackageSize() {
        return mPackageSize;
    }

    public double getAppRate() {
        return mRate;
    }

    public String getDetailUrl() {
        return mDetailUrl;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getSignature() {
        return mSignature;
    }

    public int getGameId() {
        return mGameId;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    /**
     * @param mAppId the mAppId to set
     */
    public void setAppId(String mAppId) {
        this.mAppId = mAppId;
    }

    /**
     * The getm/setm accessors read and write the same fields as the plain getters above, so either
     * naming gives the same values.
     */
    public String getmIconUrl() {
        return mIconUrl;
    }

    public void setmIconUrl(String mIconUrl) {
        this.mIconUrl = mIconUrl;
    }

    public String getmAppName() {
        return mAppName;
    }

    public void setmAppName(String mAppName) {
        this.mAppName = mAppName;
    }

    public int getmDownloadCount() {
        return mDownloadCount;
    }

    public void setmDownloadCount(int mDownloadCount) {
        this.mDownloadCount = mDownloadCount;
    }

    public int getmPackageSize() {
        return mPackageSize;
    }

    public void setmPackageSize(int mPackageSize) {
        this.mPackageSize = mPackageSize;
    }

    public double getmRate() {
        return mRate;
    }

    public void setmRate(double mRate) {
        this.mRate = mRate;
    }

    public String getmDetailUrl() {
        return mDetailUrl;
    }

    public void setmDetailUrl(String mDetailUrl) {
        this.mDetailUrl = mDetailUrl;
    }

    public String getmSignature() {
        return mSignature;
    }

    public void setmSignature(String mSignature) {
        this.mSignature = mSignature;
    }

    public void setmVersionName(String mVersionName) {
        this.mVersionName = mVersionName;
    }

    public void setmVersionCode(int mVersionCode) {
        this.mVersionCode = mVersionCode;
    }

    public int getmGameId() {
        return mGameId;
    }

    public void setmGameId(int mGameId) {
        this.mGameId = mGameId;
    }

    public String getmDownloadUrl() {
        return mDownloadUrl;
    }

    public void setmDownloadUrl(String mDownloadUrl) {
        this.mDownloadUrl = mDownloadUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Map<String, Object> getMap() {
        return mMap;
    }

    public int getHas9pk() {
        return has9pk;
    }

    public void setHas9pk(int has9pk) {
        this.has9pk = has9pk;
    }

    /**
     * Replaces the map reference rather than copying entries, so the caller's map is shared from
     * then on.
     */
    public void setMap(Map<String, Object> map) {
        mMap = map;
    }
}
