/*
 * Links a WebView page to native code. callNative turns a JSON request into a reflective call on a
 * static method of a class found by alias, and returns that method's string result. The other
 * methods build JavaScript text and post it to the WebView as a "javascript:" URL. Pages can
 * register a one-shot callback per package; on the next app state change it gets the state and
 * downloaded bytes, while packages without one get a general onDownloadStateChange call.
 */
package com.brivovia.gamecenter.bridge;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.brivovia.gamecenter.task.AppStateManager;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.Util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsBridge implements AppStateManager.OnAppStateChangeCallback {
    private static final String TAG = "JSBridge";
    private Bundle mBreadcrumb;

    /**
     * Maps the class alias a page uses to the class name loaded by reflection; "BrivoViaClient" is
     * the only alias.
     */
    private HashMap<String, String> mBridgedClassNameMap = new HashMap<String, String>();

    {
        mBridgedClassNameMap.put("BrivoViaClient", "com.brivovia.gamecenter.bridge.JsBridgeImpl");
    }

    private HashMap<String, Class<?>> mBridgedClassCache = new HashMap<String, Class<?>>();
    private HashMap<String, Method> mBridgedMethodCache = new HashMap<String, Method>();
    /**
     * Pending one-shot callbacks keyed by package name; a new one for the same package replaces
     * the old.
     */
    private Map<String, JSONObject> mCallbackMap = new HashMap<String, JSONObject>();

    private WebView mWebView;

    public JsBridge(WebView webView, Bundle breadcrumb) {
        mWebView = webView;
        mBreadcrumb = breadcrumb;
    }

    public Bundle getBreadcrumb() {
        return mBreadcrumb;
    }

    /**
     * The target must be a public static method returning String and taking (JSONObject, Activity,
     * JsBridge) when the request has args or (Activity, JsBridge) otherwise, since it is invoked
     * with a null receiver. An empty string, any lookup or invoke failure, or a null result all
     * yield "".
     */
    public String callNative(Activity activity, String jsonString) {
        if (!"".equals(jsonString)) {
            ParameterObject po = new ParameterObject(jsonString);
            try {
                Class<?> classObject;
                Method methodObject;
                String className = po.getClassName();
                classObject = mBridgedClassCache.get(className);
                if (classObject == null) {
                    classObject = Class.forName(mBridgedClassNameMap.get(className));
                    mBridgedClassCache.put(className, classObject);
                }

                methodObject = mBridgedMethodCache.get(po.getMethodName());
                if (methodObject == null) {
                    if (po.getArgs() != null) {
                        methodObject = classObject.getMethod(po.getMethodName(), JSONObject.class, Activity.class, JsBridge.class);
                    } else {
                        methodObject = classObject.getMethod(po.getMethodName(), Activity.class, JsBridge.class);
                    }
                    mBridgedMethodCache.put(className, methodObject);
                }

                String ret;
                if (po.getArgs() != null) {
                    ret = (String) methodObject.invoke(null, po.getArgs(), activity, this);
                } else {
                    ret = (String) methodObject.invoke(null, activity, this);
                }

                return ret == null ? "" : ret;

            } catch (Exception e) {
                LogUtils.e("ERROR JS call" + po.getMethodName() + "::" + po.getMethodName());
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Call JS function
     */
    public void callJSFunction(String fun, String jsonArgs) {
        // For example, fun "onReady" with args {"a":1} builds onReady({"a":1}); null args build
        // onReady().
        StringBuilder builder = Util.getThreadSafeStringBuilder();
        builder.append(fun).append('(');
        if (jsonArgs != null) {
            builder.append(jsonArgs);
        }
        builder.append(')');
        callJS(builder.toString());
    }

    /**
     * Call JS
     */
    public void callJS(final String js) {
        try {
            // Posting puts loadUrl on the WebView's UI thread, so this can be called from any
            // thread.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:" + js);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void callbackJS(String callbackId, JSONObject ret) {
        StringBuilder builder = Util.getThreadSafeStringBuilder();
        builder.append("JSBridge.onCallback(");
        // The callback id is appended as-is, so it must already be a valid JavaScript value such
        // as a number or a quoted string.
        builder.append(callbackId).append(',').append(ret.toString()).append(')');
        callJS(builder.toString());
    }

    public void callbackJS(String callbackId, String ret) {
        // escape the value so it stays inside the single-quoted JS string literal
        String escaped = ret == null ? null : ret.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        StringBuilder builder = Util.getThreadSafeStringBuilder();
        builder.append("JSBridge.onCallback(");
        builder.append(callbackId).append(", '").append(escaped).append("')");
        callJS(builder.toString());
    }

    public void callbackJS(String callbackId) {
        StringBuilder builder = Util.getThreadSafeStringBuilder();
        builder.append("JSBridge.onCallback(").append(callbackId).append(')');
        callJS(builder.toString());
    }

    public void callbackJSOnDownloadStateChange(String pkg, int versionCode, String appState) {
        StringBuilder jsBuffer = new StringBuilder();
        jsBuffer.append("if(BrivoViaClient && BrivoViaClient.onDownloadStateChange) BrivoViaClient.onDownloadStateChange('");
        // The package name and version code are quoted, but appState is inserted unquoted, so it
        // is read as a JavaScript expression.
        jsBuffer.append(pkg).append("','").append(versionCode).append("',").append(appState).append(");");
        callJS(jsBuffer.toString());
    }

    public void addJSCallback(String pkg, JSONObject callback) {
        mCallbackMap.put(pkg, callback);
    }

    @Override
    public void onAppStateChange(String pkg, AppStateManager.AppState newState) {
        // remove makes the callback fire once: the first state change for a package answers it and
        // later changes go to onDownloadStateChange.
        JSONObject callbackObj = mCallbackMap.remove(pkg);
        if (callbackObj != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("state", JsBridgeImpl.getAppState(newState));
                json.put("cursize", newState.downloadedBytes);
                // The stored callback must hold "callbackId"; if it does not, the JSON error is
                // caught and nothing is sent.
                callbackJS(callbackObj.getString("callbackId"), json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            callbackJSOnDownloadStateChange(pkg, newState.versionCode, JsBridgeImpl.getAppState(newState));
        }
    }
}
