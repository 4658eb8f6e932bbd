/*
 * Holds an app's rating summary: the average score kept as a string and the number of people who
 * rated it.
 */
package com.brivovia.gamecenter.model;

/**
 * @描述：游戏评分信息
 */
public class AppDetailsScore {

    /**
     * 游戏平均分
     */
    private String average;

    /**
     * 打分人数
     */
    private int rates;

    public String getAverage() {
        return average;
    }

    public void setAverage(String average) {
        this.average = average;
    }

    public int getRates() {
        return rates;
    }

    public void setRates(int rates) {
        this.rates = rates;
    }
}
