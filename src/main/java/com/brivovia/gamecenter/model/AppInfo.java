package com.brivovia.gamecenter.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An installed app as the file manager and the game booster show it. checked marks the row the
 * user has expanded.
 */
public class AppInfo implements Parcelable {

    private String appName;
    private String packageName;
    private String versionName;
    private int versionCode;
    private String appPath;
    private boolean checked;

    public AppInfo() {

    }

    /**
     * Reads the fields in the order writeToParcel wrote them.
     */
    protected AppInfo(Parcel in) {
        appName = in.readString();
        packageName = in.readString();
        versionName = in.readString();
        versionCode = in.readInt();
        appPath = in.readString();
        checked = in.readInt() != 0;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Subclasses may keep the package name elsewhere (GameBoosterAPP does), so this class reads
     * it through the getter when parcelling.
     */
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A subclass is written as its AppInfo part, with the package name from the overridable
     * getter, and comes back from CREATOR as a plain AppInfo.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appName);
        dest.writeString(getPackageName());
        dest.writeString(versionName);
        dest.writeInt(versionCode);
        dest.writeString(appPath);
        dest.writeInt(checked ? 1 : 0);
    }

    public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {

        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
}
