/*
 * Plain mutable holder for the header of one game's detail page. Each private field has one getter
 * and one setter that store and return the value unchanged, with no validation or parsing. Fields
 * never set keep Java's defaults, so the strings read as null and packageSize, dpksize and hasdpk
 * read as 0 until a caller sets them.
 */
package com.brivovia.gamecenter.model;

/**
 * Header data of the game detail page. appId is the package name; versionCode is text and
 * may be empty; status is display text; screenshotUrl holds comma-separated URLs; hasdpk is 1
 * when the game has a data pack of dpksize bytes.
 */
public class AppDetailsBaseInfo {

    private String appId;
    private String name;
    private String category;
    private String status;
    private String versionName;
    /**
     * This is a String, unlike AppInfo's int versionCode. A caller comparing versions must parse
     * it and deal with the empty case first.
     */
    private String versionCode;
    /**
     * This is a long, so a size above 2,147,483,647 bytes (about 2 GB) fits without overflow.
     * Nothing here checks that it is non-negative.
     */
    private long packageSize;
    private long dpksize;
    /**
     * This is an int flag rather than a boolean. The setter accepts any value, and callers test
     * for 1.
     */
    private int hasdpk;
    private String downloadurl;
    private String iconUrl;
    private String signature;
    /**
     * The joined string is returned as stored, and splitting it is left to the reader. For
     * example, "a.jpg,b.jpg" yields two URLs after a split on commas.
     */
    private String screenshotUrl;
    private String intro;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public long getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(long packageSize) {
        this.packageSize = packageSize;
    }

    public long getDpksize() {
        return dpksize;
    }

    public void setDpksize(long dpksize) {
        this.dpksize = dpksize;
    }

    public int getHasdpk() {
        return hasdpk;
    }

    public void setHasdpk(int hasdpk) {
        this.hasdpk = hasdpk;
    }

    public String getDownloadurl() {
        return downloadurl;
    }

    public void setDownloadurl(String downloadurl) {
        this.downloadurl = downloadurl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getScreenshotUrl() {
        return screenshotUrl;
    }

    public void setScreenshotUrl(String screenshotUrl) {
        this.screenshotUrl = screenshotUrl;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }
}
