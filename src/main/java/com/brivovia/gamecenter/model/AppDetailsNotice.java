/*
 * Carries three strings for an app details page: a forum URL, an unpackGame value and a feature
 * text, each null until set.
 */
package com.brivovia.gamecenter.model;

public class AppDetailsNotice {

    private String forumUrl;

    private String unpackGame;

    private String feature;

    public String getForumUrl() {
        return forumUrl;
    }

    public void setForumUrl(String forumUrl) {
        this.forumUrl = forumUrl;
    }

    public String getUnpackGame() {
        return unpackGame;
    }

    public void setUnpackGame(String unpackGame) {
        this.unpackGame = unpackGame;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }
}
