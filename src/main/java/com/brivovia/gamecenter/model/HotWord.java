/*
 * Holds one search hot word: its display name, its position in the list and the URL it leads to.
 * ComparatorHotWord sorts instances by that position.
 */
package com.brivovia.gamecenter.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @描述：热词
 */
public class HotWord implements Cloneable{

    private String mHotName;// 热词名称
    private int mHotOrder;  // 热词在列表中的位置
    private String mHotUrl; // 跳转的url地址

    /**
     * Reads the keys name, orderid and url; a missing or wrongly typed key throws JSONException,
     * so no partly filled object is returned.
     */
    public HotWord(JSONObject jsonObject) throws JSONException {
        mHotName = jsonObject.getString("name");
        mHotOrder = jsonObject.getInt("orderid");
        mHotUrl = jsonObject.getString("url");
    }

    public static HotWord formatJson(JSONObject jObject) {

        return null;
    }

    public HotWord(String hotName, int hotOrder, String hotUrl) {
        mHotName = hotName;
        mHotOrder = hotOrder;
        mHotUrl = hotUrl;
    }

    public String getHotName() {
        return mHotName;
    }

    public int getHotOrder() {
        return mHotOrder;
    }

    public String getHotUrl() {
        return mHotUrl;
    }

    @Override
    public HotWord clone() throws CloneNotSupportedException {
        return new HotWord(new String(mHotName), mHotOrder, new String(mHotUrl));
    }
}
