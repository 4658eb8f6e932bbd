/*
 * Parses a JSON string from the page into a class name, a method name and an optional args object,
 * exposed through getters.
 */
package com.brivovia.gamecenter.bridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ParameterObject, Format for parameter passed in js to native.
 */
public class ParameterObject {

    public final static String CLZ = "clz";
    public final static String METHOD = "method";
    public final static String ARGS = "args";

    private String clz;
    private String method;
    private JSONObject args;

    public String getClassName() {
        return clz;
    }

    public String getMethodName() {
        return method;
    }

    public JSONObject getArgs() {
        return args;
    }

    /**
     * A malformed string or a missing key is only printed, leaving fields null. If clz parses but
     * method is missing, clz stays set and method null. args is null when absent.
     */
    public ParameterObject(String methodJSON) {

        JSONObject json;
        try {
            json = new JSONObject(methodJSON);
            clz = json.get(CLZ).toString();
            method = json.get(METHOD).toString();
            if(json.has(ARGS)) {
                args = json.getJSONObject(ARGS);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
