/*
 * Mutable bean for one featured column. It is written and read field by field through plain
 * getters and setters with no validation.
 */
package com.brivovia.gamecenter.model;

/**
 * A featured column. Its id is used as the colmid of the column's detail page.
 */
public class Featured {

    /**
     * This reads as 0 until setId is called, because it is an int.
     */
    private int id;
    private String name;
    private String description;
    private String imageUrl;
    /**
     * This count is stored on its own, and nothing here keeps it in step with any list of games.
     */
    private int gamecnt;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getGamecnt() {
        return gamecnt;
    }

    public void setGamecnt(int gamecnt) {
        this.gamecnt = gamecnt;
    }
}
