package com.brivovia.gamecenter.model;

/**
 * A search-result category: its id, its name and how many games matched in it.
 */
public class Search {

    private int id;
    private String name;
    private int cnt;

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

    public int getCnt() {
        return cnt;
    }

    public void setCnt(int cnt) {
        this.cnt = cnt;
    }
}
