/*
 * Holds the title and click target of one category tile as two strings, which are set and read
 * back unchanged.
 */
package com.brivovia.gamecenter.model;

/**
 * A category tile. clickUrl looks like http://<host>/<path>.html?<query>.
 */
public class Category {

    private String title;
    private String clickUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The URL is returned as stored, and its shape is never checked here.
     */
    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }
}
