/*
 * Names the connection kinds that NetworkUtil reports, each with a short string name.
 */
package com.brivovia.gamecenter.network;

/**
 * @描述：网络状态常量
 */
public enum NetworkState {

    WIFI("wifi"),        // WiFi
    NET_2G("2g"),        // 2G网络（2G）
    /**
     * Shares the name "2g" with NET_2G, so getName cannot tell WAP access from other 2G access.
     */
    NET_2G_WAP("2g"),        // 2G网络，wap接入
    NET_3G("3g"),        // 3G网络
    UNAVAILABLE("unavailable");        // 不可用

    private String name;

    NetworkState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
