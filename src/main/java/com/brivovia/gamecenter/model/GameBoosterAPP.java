/*
 * Extends AppInfo with a launch time, launch and popularity numbers, and a status code, which is
 * one of STATUS_INIT, STATUS_ADD or STATUS_REMOVE.
 */
package com.brivovia.gamecenter.model;

public class GameBoosterAPP extends AppInfo{
    public static final int STATUS_INIT = 0;
    public static final int STATUS_ADD = 1;
    public static final int STATUS_REMOVE = 2;
    private int status;
    private long launchTime;
    private int luanchPV;
    private int popular;
    private String packageName;
    /**
     * Overrides without calling super, so the package name lives in this class's own field.
     * Whatever AppInfo keeps for it is neither read nor written by these two methods.
     */
    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getLaunchTime() {
        return launchTime;
    }

    public void setLaunchTime(long launchTime) {
        this.launchTime = launchTime;
    }

    public int getLuanchPV() {
        return luanchPV;
    }

    public void setLuanchPV(int luanchPV) {
        this.luanchPV = luanchPV;
    }

    public int getPopular() {
        return popular;
    }

    public void setPopular(int popular) {
        this.popular = popular;
    }
}
