/*
 * Mutable bean for one daily pick. Each field has a getter and a setter that pass the value
 * straight through, without checks, so unset strings stay null and unset numbers stay 0.
 */
package com.brivovia.gamecenter.model;

/**
 * One of the "daily 3" picks of the home header and the widget. appId is the package name;
 * versionCode is kept as text, as the server sends it, and hasdpk is 1 for a game with a data pack.
 */
public class Daily3 {

    private String name;
    private String iconUrl;
    private String appId;
    /**
     * This is a long, so package sizes past the int range of 2,147,483,647 bytes still fit.
     */
    private long packagesize;
    private String downloadUrl;
    /**
     * A numeric id kept apart from appId, which holds the package name. Nothing here ties the two
     * together or checks that they match.
     */
    private int gameId;
    private String versionName;
    /**
     * Because this is text, it must be parsed before any numeric comparison. For example, "10"
     * sorts before "9" as strings, although 10 is greater than 9.
     */
    private String versionCode;
    private String signature;
    /**
     * The setter stores any int without limiting it to 0 or 1.
     */
    private int hasdpk;
    private String brief;
    private String comment;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getPackagesize() {
        return packagesize;
    }

    public void setPackagesize(long packagesize) {
        this.packagesize = packagesize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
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

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getHasdpk() {
        return hasdpk;
    }

    public void setHasdpk(int hasdpk) {
        this.hasdpk = hasdpk;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
