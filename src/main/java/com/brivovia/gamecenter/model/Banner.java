package com.brivovia.gamecenter.model;

/**
 * A home banner. adkey is a market:// URL, a featured colmid (type 1) or a numeric game id.
 */
public class Banner {

    private String imageurl;
    private String adkey;
    private int type;
    private String title;

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getAdkey() {
        return adkey;
    }

    public void setAdkey(String adkey) {
        this.adkey = adkey;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
