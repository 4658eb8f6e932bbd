package com.brivovia.gamecenter.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The game booster's filter lists: package names that are never shown, lower-case name parts
 * that exclude an app, and package names of popular games. The lists start empty, and the
 * getters hand out the live lists, so callers fill them with add.
 */
public class GameBoosterDictionary {

    private List<String> packageNames = new ArrayList<String>();
    private List<String> appNames = new ArrayList<String>();
    private List<String> popularGames = new ArrayList<String>();

    public List<String> getPackageNames() {
        return packageNames;
    }

    public List<String> getAppNames() {
        return appNames;
    }

    public List<String> getPopularGames() {
        return popularGames;
    }
}
