/*
 * Describes an installed app that has an update: the installed old_version_name and
 * old_version_code beside the new version_name and version_code, plus the package, icon, size,
 * URLs and a DownloadRecord.
 */
package com.brivovia.gamecenter.model;

import android.graphics.drawable.Drawable;

import com.brivovia.gamecenter.pojo.DownloadRecord;

public class UpgradableAppInfo {
    public String category_id;
    public String category_type;
    public String description;
    public String pkg;
    public String label;
    public Drawable icon;
    public String signature;
    public int size;
    public String version_name;
    public int version_code;
    public String old_version_name;
    public int old_version_code;
    public String game_type;
    public String app_url;
    public int game_id;
    public String icon_url;
    public DownloadRecord download_record;
    /**
     * A selection flag kept private behind accessors, unlike the public data fields.
     */
    private boolean isChecked;


    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
