package com.brivovia.gamecenter.model;

/**
 * One screenshot on the game intro page.
 */
public class IntroImage {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
