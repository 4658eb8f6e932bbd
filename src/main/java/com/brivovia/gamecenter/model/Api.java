/*
 * Builds each request URL from NetService.buildUrl plus encoded parameters, sends it as an
 * ApiRequest on the application's Volley queue, and routes the reply text into a Reply subclass.
 * The Reply reads "code", parses the models with the static parse helpers and hands the result to
 * that request type's own listener list. Listeners join through register, which skips duplicates,
 * and are called from a copy so they may unregister while being called. The GCM calls skip Volley:
 * execute blocks on an HttpURLConnection. mContext doubles as a liveness flag that is checked
 * before any listener is reached.
 */
package com.brivovia.gamecenter.model;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.network.HttpClientWrapper;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of the store's JSON API.
 *
 * Every request goes to the api host server with the common query of NetService.buildUrl, then
 * its own parameters. The asynchronous calls go through the application's Volley queue; each
 * reply is parsed into the models and handed to every registered callback on the main thread.
 * A reply carries its result code under "code" (0 means success). When the request fails or the
 * reply is not the expected JSON, the callbacks get RESULT_NETWORK_ERROR or RESULT_PARSE_ERROR
 * with null data. After setNullable(null) late replies are dropped.
 *
 * The boolean "refresh" arguments only say whether the call comes from a pull-to-refresh: every
 * request is sent uncached and carries a fresh timestamp, so both kinds fetch current data.
 */
public class Api {

    // Paths under BrivoViaApplication.getApiHostServer(). Replies are plain JSON.
    private static final String PATH_APP_LIST = "/applist.html";
    private static final String PATH_BANNER = "/banner.html";
    /**
     * GET with no parameters of its own; the reply's list holds Daily3 entries.
     */
    private static final String PATH_DAILY3 = "/daily3.html";
    private static final String PATH_CATEGORY = "/category.html";
    private static final String PATH_CATEGORY_DETAIL = "/categorydetail.html";
    private static final String PATH_RANK = "/rank.html";
    private static final String PATH_FEATURED = "/featured.html";
    private static final String PATH_FEATURE_DETAIL = "/featuredetail.html";
    private static final String PATH_APP_DETAIL = "/appdetail.html";
    private static final String PATH_APP_COMMON = "/appcommon.html";
    /**
     * GET with gameId, page and pagesize; each list entry carries name, message and time.
     */
    private static final String PATH_COMMENTS = "/comments.html";
    /** POST, form gameId, content. */
    private static final String PATH_COMMENT = "/comment.html";
    /**
     * GET with gameId; the reply has code and data, which holds average and rates.
     */
    private static final String PATH_SCORE = "/score.html";
    /** POST, form gameId, score. The reply is any text and goes to the callbacks as it is. */
    private static final String PATH_RATE = "/rate.html";
    /**
     * GET with pkgName; the reply has detailUrl and pkgName.
     */
    private static final String PATH_PKG_DETAIL = "/pkgdetail.html";
    /**
     * GET with keyword and ver; the reply has a list of id, name and cnt, plus total, ver and key.
     */
    private static final String PATH_SEARCH = "/search.html";
    private static final String PATH_SEARCH_LIST = "/searchlist.html";
    private static final String PATH_HOT_GAMES = "/hotgames.html";
    private static final String PATH_OTHER_PLAYING = "/otherplaying.html";
    /**
     * GET with four version parameters; the reply has packageNames, appNames and popularGames,
     * plus a version string for each.
     */
    private static final String PATH_BOOSTER_DICT = "/boosterdict.html";
    /** Reply {"sendIds":"id1,id2"}. */
    private static final String PATH_GCM_SEND_IDS = "/gcm/sendids.html";
    /** POST, form regId, sendId, extra. */
    private static final String PATH_GCM_REGISTER = "/gcm/register.html";
    /** POST, form regId, oldRegId, oldSendId, sendId. */
    private static final String PATH_GCM_UPDATE = "/gcm/update.html";
    /** The 9pk descriptor; its reply is read by the callers of getNPKUrl. */
    private static final String PATH_NPK_INFO = "/npkinfo.html";

    /** Result code for a request that failed on the network or got a non-2xx status. */
    public static final int RESULT_NETWORK_ERROR = -1;
    /** Result code for a reply that is not the expected JSON. */
    public static final int RESULT_PARSE_ERROR = -2;

    /**
     * Held for the calls that take no Context. Null after setNullable(null), which makes the
     * replies still on their way be ignored.
     */
    private Context mContext;
    /**
     * Sent as User-Agent by both transports: ApiRequest.getHeaders for Volley requests and execute
     * for the blocking calls.
     */
    private final String mUserAgent;

    /**
     * One listener list per reply type. A request's Reply notifies only its own list, so a
     * listener for one request type never sees another type's replies. The lists are plain
     * ArrayLists with no locking.
     */
    private final List<OnGetDaily3Callback> mOnGetDaily3Callbacks = new ArrayList<OnGetDaily3Callback>();
    private final List<OnGetAppCallback> mOnGetAppCallbacks = new ArrayList<OnGetAppCallback>();
    private final List<OnGetBannerListCallback> mOnGetBannerListCallbacks = new ArrayList<OnGetBannerListCallback>();
    private final List<OnGetSearchListCallback> mOnGetSearchListCallbacks = new ArrayList<OnGetSearchListCallback>();
    private final List<OnGetCategoryCallback> mOnGetCategoryCallbacks = new ArrayList<OnGetCategoryCallback>();
    private final List<OnGetCategoryDetailListCallback> mOnGetCategoryDetailListCallbacks = new ArrayList<OnGetCategoryDetailListCallback>();
    private final List<OnGetHotGamesCallback> mOnGetHotGamesCallbacks = new ArrayList<OnGetHotGamesCallback>();
    private final List<OnGetFeatureDeatialsCallback> mOnGetFeatureDeatialsCallbacks = new ArrayList<OnGetFeatureDeatialsCallback>();
    private final List<OnGetOtherPlayingCallback> mOnGetOtherPlayingCallbacks = new ArrayList<OnGetOtherPlayingCallback>();
    private final List<OnGetFeaturedListCallback> mOnGetFeaturedListCallbacks = new ArrayList<OnGetFeaturedListCallback>();
    private final List<OnGetRankListCallback> mOnGetRankListCallbacks = new ArrayList<OnGetRankListCallback>();
    private final List<OnGetAppCommentListCallback> mOnGetAppCommentListCallbacks = new ArrayList<OnGetAppCommentListCallback>();
    private final List<OnGetAppScoreInfoCallback> mOnGetAppScoreInfoCallbacks = new ArrayList<OnGetAppScoreInfoCallback>();
    private final List<OnSubmitScoreResultCallback> mOnSubmitScoreResultCallbacks = new ArrayList<OnSubmitScoreResultCallback>();
    private final List<OnGetAppDetailCallback> mOnGetAppDetailCallbacks = new ArrayList<OnGetAppDetailCallback>();
    private final List<OnGetAppBaseInfoCallback> mOnGetAppBaseInfoCallbacks = new ArrayList<OnGetAppBaseInfoCallback>();
    private final List<OnGetAppCommonInfoCallback> mOnGetAppCommonInfoCallbacks = new ArrayList<OnGetAppCommonInfoCallback>();
    private final List<OnGetSearchResultCallback> mOnGetSearchResultCallbacks = new ArrayList<OnGetSearchResultCallback>();
    private final List<OnGetBoosterDictionaryCallback> mOnGetBoosterDictionaryCallbacks = new ArrayList<OnGetBoosterDictionaryCallback>();

    /**
     * The context is also the liveness flag: if it is null from the start, every asynchronous
     * reply is dropped.
     */
    public Api(Context context, String userAgent) {
        mContext = context;
        mUserAgent = userAgent;
    }

    /**
     * Replaces the held Context; callers pass null when they are done with this Api, so the
     * replies that arrive later are ignored.
     */
    public void setNullable(Context context) {
        // Delivery checks only whether mContext is null at the moment a reply arrives. A later
        // non-null Context therefore turns delivery back on, including for requests that were sent
        // before.
        mContext = context;
    }

    // ---------------------------------------------------------------- asynchronous requests

    /**
     * Home list. The reply's totalPage is the "new" icon window in hours and showStyle the icon
     * priority (1 hot first, 2 new first).
     */
    public void getApp(Context ctx, boolean refresh, final int page, int pageSize, String ver) {
        // Each parameter is appended with a leading '&' to the query that buildUrl has started;
        // encode turns a null ver into an empty value.
        StringBuilder url = NetService.buildUrl(ctx, PATH_APP_LIST);
        url.append("&page=").append(page).append("&pagesize=").append(pageSize)
                .append("&ver=").append(encode(ver));
        get(url, new Reply() {
            @Override
            void onReply(int code, JSONObject json) throws JSONException {
                List<App> list = null;
                // Values used when there is no reply: pageNum falls back to the requested page so
                // the callbacks can tell which page failed, and the counts are 0.
                int pageNum = page, total = 0, totalPage = 0, showStyle = 0;
                String newVer = null;
                if (json != null) {
                    // Only the list depends on code 0. page, total, totalPage, showStyle and ver
                    // are read from any reply, so a reply with code 3 still reports the server's
                    // page and total.
                    if (code == 0) {
                        // A reply with no "list" array gives a null list, the same as a failure;
                        // an empty array gives an empty list.
                        list = parseApps(json.optJSONArray("list"));
                    }
                    pageNum = json.optInt("page", page);
                    total = json.optInt("total");
                    totalPage = json.optInt("totalPage");
                    showStyle = json.optInt("showStyle");
                    // optString gives "" when "ver" is absent, so newVer is null only when there
                    // was no reply at all.
                    newVer = json.optString("ver");
                }
                // The loop runs over a snapshot, so a callback that unregisters itself here does
                // not disturb the iteration.
                for (OnGetAppCallback callback : copyOf(mOnGetAppCallbacks)) {
                    callback.onGetApp(code, list, pageNum, total, newVer, totalPage, showStyle);
                }
            }
        });
    }

    /**
     * Sends only ver beyond the common query; the banner request has no paging.
     */
    public void getBannerList(Context ctx, String ver) {
        StringBuilder url = NetService.buildUrl(ctx, PATH_BANNER);
        url.append("&ver=").append(encode(ver));
        get(url, new Reply() {
            @Override
            void onReply(int code, JSONObject json) throws JSONException {
                List<Banner> list = null;
                String newVer = null;
                if (json != null) {
                    if (code == 0) {
                        list = parseBanners(json.optJSONArray("list"));
                    }
                    newVer = json.optString("ver");
                }
                for (OnGetBannerListCallback callback : copyOf(mOnGetBannerListCallbacks)) {
                    callback.onGetBannerList(code, list, newVer);
                }
            }
        });
    }

    /**
     * refresh is not sent, so a refresh and a first load build the same URL.
     */
    public void getDaily3(Context ctx, boolean refresh) {
        get(NetService.buildUrl(ctx, PATH_DAILY3), new Reply() {
            @Override
            void onReply(int code, JSONObject json) throws JSONException {
                List<Daily3> list = null;
                // A non-zero code gives a null list here, and no other field is read, unlike the
                // paged lists.
                if (json != null && code == 0) {
                    list = parseDaily3s(json.optJSONArray("list"));
                }
                for (OnGetDaily3Callback callback : copyOf(mOnGetDaily3Callbacks)) {
                    callback.onGetDaily3(code, list);
                }
            }
        });
    }

    /**
     * @param type 0 or 1, the two category tabs
     */
    public void getCategory(Context ctx, int type, boolean refresh) {
        // type is sent as a plain number; this method does not check it.
        StringBuilder url = NetService.buildUrl(ctx, PATH_CATEGORY);
        url.append("&type=").append(type);
        get(url, new Reply() {
            @Override
            void onReply(int code, JSONObject json) throws JSONException {
                List<Category> list = null;
                if (json != null && code == 0) {
                    list = parseCategories(json.optJSONArray("list"));
                }
                for (OnGetCategoryCallback callback : copyOf(mOnGetCategoryCallbacks)) {
                    callback.onGetCategory(code, list);
                }
            }
        });
    }

    /**
     * @param type "top" or "new"
     * @param catekey "cg.<title>" or "mp.<title>"
     */
    public void getGetCategoryDetailList(Context ctx, final int page, String type, String catekey,
            String ver, int pageSize) {
        StringBuilder url = NetService.buildUrl(ctx, PATH_CATEGORY_DETAIL);
        url.append("&catekey=").append(encode(catekey)).append("&type=").append(encode(type))
                .append("&page=").append(page).append("&pagesize=").append(pageSize)
                .append("&ver=").append(encode(ver));
        get(url, new AppPageReply(page) {
            @Override
            void deliver(int code, List<App> list, int pageNum, int total, String newVer) {
                for (OnGetCategoryDetailListCallback callback : copyOf(mOnGetCategoryDetailListCallbacks)) {
                    callback.onGetCategoryDetailList(code, list, pageNum, total, newVer);
                }
            }
        });
    }

    /**
     * @param type "New", "Top" or "Weekly"
     */
    public void getRankList(Context ctx, int page, String type, String ver, int pageSize) {
        StringBuilder url = NetService.buildUrl(ctx, PATH_RANK);
        url.append("&type=").append(encode(type)).append("&page=").append(page)
                .append("&pagesize=").append(pageSize).append("&ver=").append(encode(ver));
        get(url, new AppPageReply(page) {
            @Override
            void deliver(int code, List<App> list, int pageNum, int total, String newVer) {
                for (OnGetRankListCallback callback : copyOf(mOnGetRankListCallbacks)) {
                    callback.onGetRankList(code, list, pageNum, total, newVer);
                }
            }
        });
    }

    /**
     * @param type "Hot" or "All"
     */
    public void getFeaturedList(Context ctx, final int page, String type, String ver, int pageSize) {
        // Same paging shape as AppPageReply, but the items are Featured objects, so the reply is
        // parsed here rather than through parseApps.
        StringBuilder url = NetService.buildUrl(ctx, PATH_FEATURED);
        url.append("&type=").append(encode(type)).append("&page=").append(page)
                .append("&pagesize=").append(pageSize).append("&ver=").append(encode(ver));
        get(url, new Reply() {
            @Override
            void onReply(int code, JSONObject json) throws JSONException {
                List<Featured> list = null;
                int pageNum = page, total = 0;
                String newVer = null;
                if (json != null) {
                    if (code == 0) {
                        list = parseFeatureds(json.optJSONArray("list"));
                    }
                    pageNum = json.optInt("page", page);
                    total = json.optInt("total");
                    newVer = json.optString("ver");
                }
                for (OnGetFeaturedListCallback callback : copyOf(mOnGetFeaturedListCallbacks)) {
                    callback.onGetFeaturedList(code, list, pageNum, total, newVer);
                }
            }
        });
    }

    /**
     * A featured column with its apps. Page 0 with size 0 asks for the column's title only. The
     * callbacks always get a colmid, the requested one when the reply has none, because several
     * columns share one callback.
     */
    public void getFeatureDetails(Context ctx, final int page, int pageSize, final String colmid,
            String ver) {
        // Page 0 with size 0 still builds the full query, e.g.
        // "&colmid=12&page=0&pagesize=0&ver=".
        StringBuilder url = NetService.buildUrl(ctx, PATH_FEATURE_DETAIL);
        url.append("&colmid=").append(encode(colmid)).append("&page=").append(page)
                .append("&pagesize=").append(pageSize).append("&ver=").append(encode(ver));
        get(url, new Reply() {
            @Override
            void onReply(int code, JSONObject json) throws JSONException {
                List<App> list = null;
                int pageNum = page, total = 0;
                String newVer = null, imageUrl = null, description = null, title = null;
                // Starts as the requested colmid, so a failed request still names its column.
                String replyColmid = colmid;
                if (json != null) {
                    if (code == 0) {
                        list = parseApps(json.optJSONArray("list"));
                    }
                    pageNum = json.optInt("page", page);
                    total = json.optInt("total");
                    newVer = json.optString("ver");
                    imageUrl = json.optString("imageUrl");
                    description = json.optString("description");
                    title = json.optString("title");
                    // The fallback applies when "colmid" is absent from the reply; the other
                    // strings become "" in that case.
                    replyColmid = json.optString("colmid", colmid);
                }
                for (OnGetFeatureDeatialsCallback callback : copyOf(mOnGetFeatureDeatialsCallbacks)) {
                    callback.onGetFeatureDeatials(code, list, pageNum, total, newVer, imageUrl,
                            description, title, replyColmid);
                }
            }
        });
    }

    public void getAppBaseInfo(Context ctx, String gameId) {
        StringBuilder url = NetService.buildUrl(ctx, PATH_APP_DETAIL);
        url.append("&gameId=").append(encode(gameId));
        get(url, new Reply() {
            @Override
            void onReply(int code, JSONObject json) throws JSONException {
                AppDetailsBaseInfo info = null;
                if (json != null && code == 0) {
                    // Unlike the opt calls, getJSONObject throws when "data" is missing or is not
                    // an object. Reply.onResponse catches that and passes RESULT_PARSE_ERROR with
                    // null to the callbacks instead.
                    info = parseBaseInfo(json.getJSONObject("data"));
                }
                for (OnGetAppBaseInfoCallback callback : copyOf(mOnGetAppBaseInfoCallbacks)) {
                    callback.onGetAppBaseInfo(code, info);
                }
            }
        });
    }

    public void getAppCommonInfo(Context ctx) {
        get(NetService.buildUrl(ctx, PATH_APP_COMMON), new Reply() {
            @Override
            void onReply(int code, JSONObject json) throws JSONException {
                AppDetailsCommonInfo info = null;
                if (json != null && code == 0) {
                    // A missing "data" becomes RESULT_PARSE_ERROR in the same way as in
                    // getAppBaseInfo.
                    info = parseCommonInfo(json.getJSONObject("data"));
                }
                for (OnGetAppCommonInfoCallback callback : copyOf(mOnGetAppCommonInfoCallbacks)) {
                    callback.onGetAppCommonInfo(code, info);
                }
            }
        });
    }

    public void getAppCommentList(Context ctx, final int page, int pageSize, String gameId) {
        StringBuilder url = NetService.buildUrl(ctx, PATH_COMMENTS);
        url.append("&gameId=").append(encode(gameId)).append("&page=").append(page)
                .append("&pagesize=").append(pageSize);
        get(url, new Reply() {
            @Override
            void onReply(int code, JSONObject json) throws JSONException {
                List<Comment> list = null;
                int pageNum = page, total = 0;
                if (json != null) {
                    if (code == 0) {
                        list = parseComments(json.optJSONArray("list"));
                    }
                    // page and total are read from any reply, as in getApp; the list only for code
                    // 0.
                    pageNum = json.optInt("page", page);
                    total = json.optInt("total");
                }
                for (OnGetAppCommentListCallback callback : copyOf(mOnGetAppCommentListCallbacks)) {
                    callback.onGetAppCommentList(code, pageNum, total, list);
                }
            }
        });
    }

    /**
     * Posts a comment. The reply ({"code":0}) is not passed on; the caller has already shown the
     * comment.
     */
    public void submitComment(String gameId, String content) {
        // The URL is built from the held mContext, not from a caller's Context.
        post(NetService.buildUrl(mContext, PATH_COMMENT), form("gameId", gameId, "content", content),
                new Reply() {
                    @Override
                    void onReply(int code, JSONObject json) {
                        // Only the code is logged. On failure it is RESULT_NETWORK_ERROR or
                        // RESULT_PARSE_ERROR, and a reply that arrives after setNullable(null) is
                        // not logged, because Reply drops it first.
                        LogUtils.d("Api submitComment result " + code);
                    }
                });
    }

    public void getAppScoreInfo(Context ctx, String gameId) {
        StringBuilder url = NetService.buildUrl(ctx, PATH_SCORE);
        url.append("&gameId=").append(encode(gameId));
        get(url, new Reply() {
            @Override
            void onReply(int code, JSONObject json) throws JSONException {
                AppDetailsScore score = null;
                if (json != null && code == 0) {
                    // A successful code without "data" throws here and reaches the callbacks as
                    // RESULT_PARSE_ERROR. average stays text, and rates is 0 when absent.
                    JSONObject data = json.getJSONObject("data");
                    score = new AppDetailsScore();
                    score.setAverage(data.optString("average"));
                    score.setRates(data.optInt("rates"));
                }
                for (OnGetAppScoreInfoCallback callback : copyOf(mOnGetAppScoreInfoCallbacks)) {
                    callback.onGetAppScoreInfo(code, score);
                }
            }
        });
    }

    /**
     * Posts a score of 0 to 5. The reply text goes to the callbacks as it is, or null when the
     * request failed.
     */
    public void submitScore(String gameId, int score) {
        StringBuilder url = NetService.buildUrl(mContext, PATH_RATE);
        // A plain listener rather than a Reply, so the body is never parsed as JSON and any text
        // reaches the callbacks unchanged.
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                deliverScoreResult(result);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.e("Api submitScore failed: " + error);
                // null tells the callbacks that the request failed; on success they get the raw
                // body.
                deliverScoreResult(null);
            }
        };
        // The score is sent as decimal text, e.g. 4 becomes "4". This method does not check the
        // range.
        send(Request.Method.POST, url.toString(), form("gameId", gameId, "score", String.valueOf(score)),
                listener, errorListener);
    }

    private void deliverScoreResult(String result) {
        // The same liveness check that Reply makes, needed because this path bypasses Reply.
        if (mContext == null) {
            return;
        }
        for (OnSubmitScoreResultCallback callback : copyOf(mOnSubmitScoreResultCallbacks)) {
            callback.onSubmitScoreResult(result);
        }
    }

    /**
     * Finds the detail page of an installed app. The callbacks get the reply's detailUrl (empty
     * or null when there is none) with the package name and the given app name.
     */
    public void getAppDetail(Context ctx, final String pkgName, final String appName) {
        StringBuilder url = NetService.buildUrl(ctx, PATH_PKG_DETAIL);
        url.append("&pkgName=").append(encode(pkgName));
        get(url, new Reply() {
            @Override
            void onReply(int code, JSONObject json) throws JSONException {
                String detailUrl = null;
                // appName is never sent; it is only passed through to the callbacks. The reply's
                // code is passed on as it is, and detailUrl is read whatever that code is.
                String packageName = pkgName;
                if (json != null) {
                    detailUrl = json.optString("detailUrl");
                    packageName = json.optString("pkgName", pkgName);
                }
                for (OnGetAppDetailCallback callback : copyOf(mOnGetAppDetailCallbacks)) {
                    callback.onGetAppDetail(code, detailUrl, packageName, appName);
                }
            }
        });
    }

    /**
     * Search categories for a keyword. Code 100 means no result.
     *
     * @param keyword already URL-encoded by the caller; it is sent as it is. The reply's key is
     *            the keyword to use for getGetSearchList, in the same encoded form.
     */
    public void getGetSearchResult(final String keyword, String ver) {
        // Built from the held mContext, not from a caller's Context.
        StringBuilder url = NetService.buildUrl(mContext, PATH_SEARCH);
        url.append("&keyword=").append(keyword).append("&ver=").append(encode(ver));
        get(url, new Reply() {
            @Override
            void onReply(int code, JSONObject json) throws JSONException {
                List<Search> list = null;
                String newVer = null;
                // key falls back to the keyword as it was sent, so the callbacks get the encoded
                // form either way.
                String key = keyword;
                int total = 0;
                if (json != null) {
                    if (code == 0) {
                        list = parseSearches(json.optJSONArray("list"));
                    }
                    newVer = json.optString("ver");
                    total = json.optInt("total");
                    key = json.optString("key", keyword);
                }
                for (OnGetSearchResultCallback callback : copyOf(mOnGetSearchResultCallbacks)) {
                    callback.onGetSearchResult(code, list, newVer, total, key);
                }
            }
        });
    }

    /**
     * Apps for a search keyword in one category (catId 0 for all).
     *
     * @param type "new", "top" or "weekly"
     * @param keyword in the URL-encoded form that getGetSearchResult sent and got back, so it is
     *            sent as it is
     */
    public void getGetSearchList(Context ctx, int page, String type, String ver, int pageSize,
            String keyword, int catId) {
        StringBuilder url = NetService.buildUrl(ctx, PATH_SEARCH_LIST);
        // A null keyword becomes empty here, so the request still carries "keyword=". catId goes
        // out as a number, e.g. "&catId=0".
        url.append("&keyword=").append(keyword == null ? "" : keyword).append("&catId=").append(catId)
                .append("&type=").append(encode(type)).append("&page=").append(page)
                .append("&pagesize=").append(pageSize).append("&ver=").append(encode(ver));
        get(url, new AppPageReply(page) {
            @Override
            void deliver(int code, List<App> list, int pageNum, int total, String newVer) {
                for (OnGetSearchListCallback callback : copyOf(mOnGetSearchListCallbacks)) {
                    callback.onGetSearchList(code, list, pageNum, total, newVer);
                }
            }
        });
    }

    public void getHotGameList(Context ctx, int page, int pageSize, String ver) {
        StringBuilder url = NetService.buildUrl(ctx, PATH_HOT_GAMES);
        url.append("&page=").append(page).append("&pagesize=").append(pageSize)
                .append("&ver=").append(encode(ver));
        get(url, new AppPageReply(page) {
            @Override
            void deliver(int code, List<App> list, int pageNum, int total, String newVer) {
                for (OnGetHotGamesCallback callback : copyOf(mOnGetHotGamesCallbacks)) {
                    callback.OnGetHotGamesList(code, list, pageNum, total, newVer);
                }
            }
        });
    }

    /**
     * Games other players are playing. Code 1 tells the caller to stop asking.
     *
     * @param max upper bound the server may pick from (the callers pass 100)
     * @param count how many entries to return
     * @param ut the token of the previous reply, "" for none
     */
    public void getOtherPlayingList(Context ctx, boolean refresh, int max, int count, String ut) {
        StringBuilder url = NetService.buildUrl(ctx, PATH_OTHER_PLAYING);
        // encode turns a null ut into an empty value, the same as the "" of a first request.
        url.append("&max=").append(max).append("&count=").append(count)
                .append("&ut=").append(encode(ut));
        get(url, new Reply() {
            @Override
            void onReply(int code, JSONObject json) throws JSONException {
                List<App> list = null;
                int total = 0, totalPage = 0;
                String newUt = null;
                if (json != null) {
                    if (code == 0) {
                        list = parseApps(json.optJSONArray("list"));
                    }
                    total = json.optInt("total");
                    totalPage = json.optInt("totalPage");
                    // ut, total and totalPage are read whatever the code is, and the list only for
                    // code 0.
                    newUt = json.optString("ut");
                }
                for (OnGetOtherPlayingCallback callback : copyOf(mOnGetOtherPlayingCallbacks)) {
                    callback.OnGetOtherPlayingList(code, list, total, totalPage, newUt);
                }
            }
        });
    }

    /**
     * The game booster's filter lists. The dictionary is null unless the reply succeeded, so the
     * caller falls back to its bundled lists.
     */
    public void getBoosterDictionary(Context ctx, String ver, String afkVer, String afpVer,
            String hpVer) {
        StringBuilder url = NetService.buildUrl(ctx, PATH_BOOSTER_DICT);
        url.append("&ver=").append(encode(ver)).append("&afkver=").append(encode(afkVer))
                .append("&afpver=").append(encode(afpVer)).append("&hpver=").append(encode(hpVer));
        get(url, new Reply() {
            @Override
            void onReply(int code, JSONObject json) throws JSONException {
                GameBoosterDictionary dictionary = null;
                String newVer = null, newAfkVer = null, newAfpVer = null, newHpVer = null;
                if (json != null) {
                    if (code == 0) {
                        // The dictionary exists only for code 0. Each of its three lists gets the
                        // reply's strings appended in order; a missing array leaves that list as
                        // the new dictionary started it.
                        dictionary = new GameBoosterDictionary();
                        addStrings(json.optJSONArray("packageNames"), dictionary.getPackageNames());
                        addStrings(json.optJSONArray("appNames"), dictionary.getAppNames());
                        addStrings(json.optJSONArray("popularGames"), dictionary.getPopularGames());
                    }
                    // The version strings are read for any code. They are "" when absent and null
                    // only when there was no reply.
                    newVer = json.optString("ver");
                    newAfkVer = json.optString("afkVer");
                    newAfpVer = json.optString("afpVer");
                    newHpVer = json.optString("hpVer");
                }
                for (OnGetBoosterDictionaryCallback callback : copyOf(mOnGetBoosterDictionaryCallbacks)) {
                    callback.onGetBoosterDictionaryCallback(code, dictionary, newVer, newAfkVer,
                            newAfpVer, newHpVer);
                }
            }
        });
    }

    // ---------------------------------------------------------------- synchronous calls

    /**
     * URL of the 9pk descriptor of a game; the caller fetches and decodes it. refresh is
     * false at every call site and does not change the URL.
     */
    public String getNPKUrl(Context ctx, boolean refresh, String gameId) {
        // Only builds the URL: nothing is sent and no callback list is involved. A null gameId
        // becomes an empty value.
        return NetService.buildUrl(ctx, PATH_NPK_INFO).append("&gameId=").append(encode(gameId))
                .toString();
    }

    /**
     * Asks for GCM sender ids, blocking; call it off the main thread.
     *
     * @param invalidSendIds comma-separated ids that failed before, or null
     * @return comma-separated sender ids; empty or null when there are none or the call failed
     */
    public String getGCMSendIds(String invalidSendIds) {
        StringBuilder url = NetService.buildUrl(mContext, PATH_GCM_SEND_IDS);
        // A null invalidSendIds is sent as an empty "invalid=" parameter.
        url.append("&invalid=").append(encode(invalidSendIds));
        // A null form makes execute send a GET.
        String body = execute(url.toString(), null);
        if (body == null) {
            return null;
        }
        try {
            // A reply that parses but has no sendIds gives "". A non-200 status, a network error
            // or a body that is not JSON gives null.
            return new JSONObject(body).optString("sendIds");
        } catch (JSONException e) {
            LogUtils.e("Api getGCMSendIds bad reply", e);
            return null;
        }
    }

    /**
     * Reports a new GCM registration id, blocking; call it off the main thread.
     */
    public void registerGCM(String regId, String sendId, String extra) {
        // The reply body is discarded and failures are only logged, so the caller cannot tell
        // whether the registration was accepted.
        execute(NetService.buildUrl(mContext, PATH_GCM_REGISTER).toString(),
                form("regId", regId, "sendId", sendId, "extra", extra));
    }

    /**
     * Reports a changed GCM registration, blocking; call it off the main thread.
     */
    public void updateRegisterGCM(String regId, String oldRegId, String oldSendId, String sendId) {
        execute(NetService.buildUrl(mContext, PATH_GCM_UPDATE).toString(),
                form("regId", regId, "oldRegId", oldRegId, "oldSendId", oldSendId, "sendId", sendId));
    }

    /**
     * GET, or POST of the form when it is not null. Returns the body of a 200 reply, else null.
     */
    private String execute(String url, Map<String, String> form) {
        // Stays null when getConnection throws, which is why the finally block checks it before
        // calling disconnect.
        HttpURLConnection conn = null;
        try {
            LogUtils.d("Api request: " + url);
            conn = HttpClientWrapper.getConnection(url);
            // Set before any body is written, because HttpURLConnection rejects request properties
            // once the connection is open.
            conn.setRequestProperty("User-Agent", mUserAgent);
            if (form != null) {
                // The body is encoded before the method is switched, so an encoding failure goes
                // to the catch before anything is sent.
                byte[] body = encodeForm(form).getBytes("utf-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body);
                // Closing the stream completes the body; getResponseCode then waits for the
                // server's status.
                out.close();
            }
            int status = conn.getResponseCode();
            // Only 200 counts; other 2xx codes such as 204 also return null.
            if (status != HttpURLConnection.HTTP_OK) {
                LogUtils.e("Api " + url + " returned " + status);
                return null;
            }
            return NetService.readInputStreamAsString(conn.getInputStream());
        } catch (Exception e) {
            LogUtils.e("Api request failed: " + url, e);
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early null returns and caught exceptions, so
                // the connection is always released.
                conn.disconnect();
            }
        }
    }

    // ---------------------------------------------------------------- register / unregister

    public void registerOnGetDaily3Callback(OnGetDaily3Callback callback) {
        register(mOnGetDaily3Callbacks, callback);
    }

    public void unregisterOnGetDaily3Callback(OnGetDaily3Callback callback) {
        // remove matches by equals; removing a listener that was never registered does nothing.
        mOnGetDaily3Callbacks.remove(callback);
    }

    public void registerOnGetAppCallback(OnGetAppCallback callback) {
        register(mOnGetAppCallbacks, callback);
    }

    public void unregisterOnGetAppCallback(OnGetAppCallback callback) {
        mOnGetAppCallbacks.remove(callback);
    }

    public void registerOnGetBannerListCallback(OnGetBannerListCallback callback) {
        register(mOnGetBannerListCallbacks, callback);
    }

    public void unregisterOnGetBannerListCallbacks(OnGetBannerListCallback callback) {
        mOnGetBannerListCallbacks.remove(callback);
    }

    public void registerOnGetSearchListCallback(OnGetSearchListCallback callback) {
        register(mOnGetSearchListCallbacks, callback);
    }

    public void unregisterOnGetSearchListCallbacks(OnGetSearchListCallback callback) {
        mOnGetSearchListCallbacks.remove(callback);
    }

    public void registerOnGetCategoryCallback(OnGetCategoryCallback callback) {
        register(mOnGetCategoryCallbacks, callback);
    }

    public void unregisterOnGetCategoryCallback(OnGetCategoryCallback callback) {
        mOnGetCategoryCallbacks.remove(callback);
    }

    public void registerOnGetCategoryDetailListCallback(OnGetCategoryDetailListCallback callback) {
        register(mOnGetCategoryDetailListCallbacks, callback);
    }

    public void unregisterOnGetCategoryDetailListCallbacks(OnGetCategoryDetailListCallback callback) {
        mOnGetCategoryDetailListCallbacks.remove(callback);
    }

    public void registerOnHotGamesCallback(OnGetHotGamesCallback callback) {
        register(mOnGetHotGamesCallbacks, callback);
    }

    public void unregisterHotGamesCallbacks(OnGetHotGamesCallback callback) {
        mOnGetHotGamesCallbacks.remove(callback);
    }

    public void registerOnGetFeatureDeatialsCallback(OnGetFeatureDeatialsCallback callback) {
        register(mOnGetFeatureDeatialsCallbacks, callback);
    }

    public void unregisterOnGetFeatureDeatialsCallback(OnGetFeatureDeatialsCallback callback) {
        mOnGetFeatureDeatialsCallbacks.remove(callback);
    }

    public void registerOnOtherPlayingCallback(OnGetOtherPlayingCallback callback) {
        register(mOnGetOtherPlayingCallbacks, callback);
    }

    public void unregisterOtherPlayingCallbacks(OnGetOtherPlayingCallback callback) {
        mOnGetOtherPlayingCallbacks.remove(callback);
    }

    public void registerOnGetFeaturedListCallback(OnGetFeaturedListCallback callback) {
        register(mOnGetFeaturedListCallbacks, callback);
    }

    public void unregisterOnGetFeaturedListCallbacks(OnGetFeaturedListCallback callback) {
        mOnGetFeaturedListCallbacks.remove(callback);
    }

    public void registerOnGetRankListCallback(OnGetRankListCallback callback) {
        register(mOnGetRankListCallbacks, callback);
    }

    public void unregisterOnGetRankListCallbacks(OnGetRankListCallback callback) {
        mOnGetRankListCallbacks.remove(callback);
    }

    public void registerOnGetAppCommentListCallback(OnGetAppCommentListCallback callback) {
        register(mOnGetAppCommentListCallbacks, callback);
    }

    public void unregisterOnGetAppCommentListCallback(OnGetAppCommentListCallback callback) {
        mOnGetAppCommentListCallbacks.remove(callback);
    }

    public void registerOnGetAppScoreInfoCallback(OnGetAppScoreInfoCallback callback) {
        register(mOnGetAppScoreInfoCallbacks, callback);
    }

    public void unregisterOnGetAppScoreInfoCallback(OnGetAppScoreInfoCallback callback) {
        mOnGetAppScoreInfoCallbacks.remove(callback);
    }

    public void registerOnSubmitScoreCallback(OnSubmitScoreResultCallback callback) {
        register(mOnSubmitScoreResultCallbacks, callback);
    }

    public void unregisterOnSubmitScoreCallback(OnSubmitScoreResultCallback callback) {
        mOnSubmitScoreResultCallbacks.remove(callback);
    }

    public void registerOnGetAppDetailCallback(OnGetAppDetailCallback callback) {
        register(mOnGetAppDetailCallbacks, callback);
    }

    public void unregisterOnGetAppDetailCallback(OnGetAppDetailCallback callback) {
        mOnGetAppDetailCallbacks.remove(callback);
    }

    public void registerOnGetAppBaseInfoCallback(OnGetAppBaseInfoCallback callback) {
        register(mOnGetAppBaseInfoCallbacks, callback);
    }

    public void unregisterOnGetAppBaseInfoCallback(OnGetAppBaseInfoCallback callback) {
        mOnGetAppBaseInfoCallbacks.remove(callback);
    }

    public void registerOnGetAppCommonInfoCallback(OnGetAppCommonInfoCallback callback) {
        register(mOnGetAppCommonInfoCallbacks, callback);
    }

    public void unregisterOnGetAppCommonInfoCallback(OnGetAppCommonInfoCallback callback) {
        mOnGetAppCommonInfoCallbacks.remove(callback);
    }

    public void registerOnGetSearchResultCallback(OnGetSearchResultCallback callback) {
        register(mOnGetSearchResultCallbacks, callback);
    }

    public void unregisterOnGetSearchResultCallbacks(OnGetSearchResultCallback callback) {
        mOnGetSearchResultCallbacks.remove(callback);
    }

    public void registerOnGetBoosterDictionaryCallback(OnGetBoosterDictionaryCallback callback) {
        register(mOnGetBoosterDictionaryCallbacks, callback);
    }

    /**
     * A callback registered twice is still called once per reply.
     */
    private static <T> void register(List<T> callbacks, T callback) {
        // contains uses equals, so two listener objects that compare equal count as one.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * Callbacks are called from a copy, so one may unregister itself while being called.
     */
    private static <T> List<T> copyOf(List<T> callbacks) {
        // Because of the snapshot, a listener registered while a reply is being delivered first
        // hears the next reply.
        return new ArrayList<T>(callbacks);
    }

    // ---------------------------------------------------------------- transport

    private void get(StringBuilder url, Reply reply) {
        // The same Reply object is both the success and the error listener, so both outcomes end
        // in its onReply.
        send(Request.Method.GET, url.toString(), null, reply, reply);
    }

    private void post(StringBuilder url, Map<String, String> form, Reply reply) {
        // The form goes to ApiRequest, whose getParams lets Volley URL-encode it as the POST body.
        send(Request.Method.POST, url.toString(), form, reply, reply);
    }

    private void send(int method, String url, Map<String, String> form,
            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        LogUtils.d("Api request: " + url);
        // Returns at once; the listeners run later, when Volley delivers the result.
        BrivoViaApplication.getInstance().addToRequestQueue(
                new ApiRequest(method, url, form, listener, errorListener));
    }

    /**
     * Handles one JSON reply on the main thread. onReply gets the reply's "code" and the whole
     * reply, or RESULT_NETWORK_ERROR / RESULT_PARSE_ERROR and null. A reply whose models do not
     * parse is passed on as RESULT_PARSE_ERROR, so every request reaches the callbacks once.
     */
    private abstract class Reply implements Response.Listener<String>, Response.ErrorListener {

        /**
         * json is non-null whenever a body was parsed; it is null only with RESULT_NETWORK_ERROR
         * or RESULT_PARSE_ERROR. For that reason the implementations check json before they read
         * it.
         */
        abstract void onReply(int code, JSONObject json) throws JSONException;

        @Override
        public void onResponse(String body) {
            // Checked before parsing, so a reply that arrives after setNullable(null) never
            // reaches onReply.
            if (mContext == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject(body);
                // getInt throws when "code" is missing or not numeric, so such a body counts as a
                // parse error.
                onReply(json.getInt("code"), json);
            } catch (JSONException e) {
                LogUtils.e("Api bad reply: " + body, e);
                // onReply runs again with null json, so each request still reaches its callbacks
                // once.
                fail(RESULT_PARSE_ERROR);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mContext == null) {
                return;
            }
            LogUtils.e("Api request failed: " + error);
            fail(RESULT_NETWORK_ERROR);
        }

        private void fail(int code) {
            try {
                onReply(code, null);
            } catch (JSONException e) {
                // Nothing is parsed without a reply.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The page shape shared by several lists: {"code","page","total","ver","list":[App]}.
     */
    private abstract class AppPageReply extends Reply {

        /**
         * The page that was asked for, reported when the reply has none.
         */
        private final int mPage;

        AppPageReply(int page) {
            mPage = page;
        }

        abstract void deliver(int code, List<App> list, int page, int total, String ver);

        @Override
        void onReply(int code, JSONObject json) throws JSONException {
            if (json == null) {
                // For an error the callbacks get the requested page, total 0 and ver null.
                deliver(code, null, mPage, 0, null);
            } else {
                // Same rule as getApp: page, total and ver are read for any code, and the list
                // only for code 0.
                deliver(code, code == 0 ? parseApps(json.optJSONArray("list")) : null,
                        json.optInt("page", mPage), json.optInt("total"), json.optString("ver"));
            }
        }
    }

    /**
     * A request with the custom User-Agent, an optional form body and a UTF-8 text reply. Nothing
     * is cached.
     */
    private class ApiRequest extends Request<String> {

        private final Response.Listener<String> mListener;
        private final Map<String, String> mForm;

        ApiRequest(int method, String url, Map<String, String> form,
                Response.Listener<String> listener, Response.ErrorListener errorListener) {
            // Volley's base Request keeps the error listener. The success listener is kept here
            // because delivering a result is left to deliverResponse.
            super(method, url, errorListener);
            mListener = listener;
            mForm = form;
            // Volley neither stores these replies nor answers them from its cache.
            setShouldCache(false);
        }

        @Override
        public Map<String, String> getHeaders() {
            // A new map on each call, holding only the User-Agent.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", mUserAgent);
            return headers;
        }

        @Override
        protected Map<String, String> getParams() {
            // Null for a GET and for a POST without a form; Volley then sends no body.
            return mForm;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                // The bytes are decoded as UTF-8 whatever charset the headers name. The null cache
                // entry is consistent with setShouldCache(false).
                return Response.success(new String(response.data, "utf-8"), null);
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(String response) {
            // Called by Volley after parseNetworkResponse has succeeded; errors go to the error
            // listener instead.
            mListener.onResponse(response);
        }
    }

    private static String encode(String value) {
        // Null becomes "", so optional parameters are still sent; a null ver appends "&ver=".
        return value == null ? "" : Util.urlEncode(value);
    }

    /**
     * Form fields from name, value pairs, in order; a null value is sent empty.
     */
    private static Map<String, String> form(String... namesAndValues) {
        // LinkedHashMap keeps the fields in the order given, which is the order encodeForm writes
        // them.
        Map<String, String> form = new LinkedHashMap<String, String>();
        // Pairs are read two at a time, so the count must be even; an odd count throws
        // ArrayIndexOutOfBoundsException at the last name.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String value = namesAndValues[i + 1];
            form.put(namesAndValues[i], value == null ? "" : value);
        }
        return form;
    }

    private static String encodeForm(Map<String, String> form) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            // '&' goes only between fields, never before the first, e.g. "regId=x&sendId=y".
            if (body.length() > 0) {
                body.append('&');
            }
            // Only values are URL-encoded; names are written as given.
            body.append(field.getKey()).append('=').append(encode(field.getValue()));
        }
        return body.toString();
    }

    // ---------------------------------------------------------------- reply parsing

    /**
     * An App from its JSON object; the keys mirror App's getters. Type 1 (home list) carries "hot"
     * and "uploadTime" in its map, type 2 "isTop"; the list views read those entries unchecked.
     */
    private static App parseApp(JSONObject o) {
        // Every field is read with an opt call, so a missing key gives "" or 0 (appRate 0) instead
        // of failing the whole reply.
        App app = new App(o.optString("appId"), o.optString("appName"), o.optString("versionName"),
                o.optInt("versionCode"), o.optString("signature"), o.optInt("gameId"),
                o.optString("iconUrl"), o.optString("downloadUrl"), o.optString("detailUrl"),
                o.optInt("downloadCount"), o.optInt("packageSize"), o.optDouble("appRate", 0),
                o.optInt("has9pk"));
        app.setType(o.optInt("type"));
        // Other types, including a missing type read as 0, get no extra map entries.
        if (app.getType() == 1) {
            app.getMap().put("hot", o.optInt("hot"));
            // Stored as a Long here, while hot is stored as an Integer.
            app.getMap().put("uploadTime", o.optLong("uploadTime"));
        } else if (app.getType() == 2) {
            app.getMap().put("isTop", o.optBoolean("isTop"));
        }
        return app;
    }

    private static List<App> parseApps(JSONArray array) throws JSONException {
        // Null in, null out: a missing array looks like a failed request to callers, while an
        // empty array gives an empty list.
        if (array == null) {
            return null;
        }
        List<App> list = new ArrayList<App>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws for an entry that is not an object, which fails the whole reply
            // as RESULT_PARSE_ERROR.
            list.add(parseApp(array.getJSONObject(i)));
        }
        return list;
    }

    private static List<Banner> parseBanners(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        List<Banner> list = new ArrayList<Banner>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Banner banner = new Banner();
            // Banner keys are read in lowercase, imageurl and adkey, unlike the camel-case keys
            // elsewhere.
            banner.setImageurl(o.optString("imageurl"));
            banner.setAdkey(o.optString("adkey"));
            banner.setType(o.optInt("type"));
            banner.setTitle(o.optString("title"));
            list.add(banner);
        }
        return list;
    }

    private static List<Daily3> parseDaily3s(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        List<Daily3> list = new ArrayList<Daily3>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Daily3 daily = new Daily3();
            daily.setName(o.optString("name"));
            daily.setIconUrl(o.optString("iconUrl"));
            daily.setAppId(o.optString("appId"));
            daily.setPackagesize(o.optLong("packagesize"));
            daily.setDownloadUrl(o.optString("downloadUrl"));
            daily.setGameId(o.optInt("gameId"));
            daily.setVersionName(o.optString("versionName"));
            // versionCode is kept as text here, while parseApp reads it as an int.
            daily.setVersionCode(o.optString("versionCode"));
            daily.setSignature(o.optString("signature"));
            daily.setHasdpk(o.optInt("hasdpk"));
            daily.setBrief(o.optString("brief"));
            daily.setComment(o.optString("comment"));
            list.add(daily);
        }
        return list;
    }

    private static List<Category> parseCategories(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        List<Category> list = new ArrayList<Category>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Category category = new Category();
            // A category has only a title and a clickUrl; both are "" when absent.
            category.setTitle(o.optString("title"));
            category.setClickUrl(o.optString("clickUrl"));
            list.add(category);
        }
        return list;
    }

    private static List<Featured> parseFeatureds(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        List<Featured> list = new ArrayList<Featured>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Featured featured = new Featured();
            // gamecnt is read as an int and is 0 when absent.
            featured.setId(o.optInt("id"));
            featured.setName(o.optString("name"));
            featured.setDescription(o.optString("description"));
            featured.setImageUrl(o.optString("imageUrl"));
            featured.setGamecnt(o.optInt("gamecnt"));
            list.add(featured);
        }
        return list;
    }

    private static List<Comment> parseComments(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        List<Comment> list = new ArrayList<Comment>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Comment comment = new Comment();
            comment.setName(o.optString("name"));
            comment.setMessage(o.optString("message"));
            // time stays the server's text; AppCommentAdapter shows it unchanged.
            comment.setTime(o.optString("time"));
            list.add(comment);
        }
        return list;
    }

    private static List<Search> parseSearches(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        List<Search> list = new ArrayList<Search>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Search search = new Search();
            // cnt is read as an int and is 0 when absent.
            search.setId(o.optInt("id"));
            search.setName(o.optString("name"));
            search.setCnt(o.optInt("cnt"));
            list.add(search);
        }
        return list;
    }

    private static AppDetailsBaseInfo parseBaseInfo(JSONObject o) {
        AppDetailsBaseInfo info = new AppDetailsBaseInfo();
        info.setAppId(o.optString("appId"));
        info.setName(o.optString("name"));
        info.setCategory(o.optString("category"));
        info.setStatus(o.optString("status"));
        info.setVersionName(o.optString("versionName"));
        info.setVersionCode(o.optString("versionCode"));
        // Both sizes are read as long and versionCode as text, the same as in parseDaily3s.
        info.setPackageSize(o.optLong("packageSize"));
        info.setDpksize(o.optLong("dpksize"));
        info.setHasdpk(o.optInt("hasdpk"));
        info.setDownloadurl(o.optString("downloadurl"));
        info.setIconUrl(o.optString("iconUrl"));
        info.setSignature(o.optString("signature"));
        info.setScreenshotUrl(o.optString("screenshotUrl"));
        info.setIntro(o.optString("intro"));
        return info;
    }

    /**
     * The editor's-choice list is always set, empty when the reply has none.
     */
    private static AppDetailsCommonInfo parseCommonInfo(JSONObject o) throws JSONException {
        AppDetailsCommonInfo info = new AppDetailsCommonInfo();
        info.setBottomFeature(o.optString("bottomFeature"));
        JSONObject noticeJson = o.optJSONObject("notice");
        // setNotice is not called when "notice" is absent or is not an object.
        if (noticeJson != null) {
            AppDetailsNotice notice = new AppDetailsNotice();
            notice.setForumUrl(noticeJson.optString("forumUrl"));
            notice.setUnpackGame(noticeJson.optString("unpackGame"));
            notice.setFeature(noticeJson.optString("feature"));
            info.setNotice(notice);
        }
        JSONArray array = o.optJSONArray("editorChoiceList");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject choiceJson = array.getJSONObject(i);
                EditorChoice editor = new EditorChoice();
                editor.setId(choiceJson.optInt("id"));
                // Narrowed from double to float; 0 when absent.
                editor.setLevel((float) choiceJson.optDouble("level", 0));
                editor.setShortName(choiceJson.optString("shortName"));
                editor.setIconUrl(choiceJson.optString("iconUrl"));
                // Added through getEditorChoiceList, which relies on the list being created
                // together with the info object.
                info.getEditorChoiceList().add(editor);
            }
        }
        return info;
    }

    private static void addStrings(JSONArray array, List<String> to) throws JSONException {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Appends rather than replaces, so entries already in the target list stay in
                // front.
                to.add(array.getString(i));
            }
        }
    }

    // ---------------------------------------------------------------- callbacks

    public interface OnGetDaily3Callback {
        void onGetDaily3(int resultCode, List<Daily3> items);
    }

    public interface OnGetBannerListCallback {
        /**
         * items is null on failure or when the reply has no list; ver is "" when absent and null
         * without a reply.
         */
        void onGetBannerList(int resultCode, List<Banner> items, String ver);
    }

    /**
     * totalPage is the "new" icon window in hours, showStyle the icon priority.
     */
    public interface OnGetAppCallback {
        /**
         * items is null unless the code is 0; the other values come from any reply that parsed.
         */
        void onGetApp(int resultCode, List<App> items, int pageNum, int totalCount, String ver,
                int totalPage, int showStyle);
    }

    public interface OnGetSearchListCallback {
        void onGetSearchList(int errorCode, List<App> appList, int currentPage, int totalCount,
                String ver);
    }

    public interface OnGetCategoryCallback {
        void onGetCategory(int errorCode, List<Category> list);
    }

    public interface OnGetCategoryDetailListCallback {
        void onGetCategoryDetailList(int errorCode, List<App> appsList, int page, int totalNum,
                String ver);
    }

    public interface OnGetHotGamesCallback {
        void OnGetHotGamesList(int resultCode, List<App> items, int pageNum, int totalCount,
                String ver);
    }

    public interface OnGetFeatureDeatialsCallback {
        void onGetFeatureDeatials(int errorCode, List<App> appList, int currentPage,
                int totalCount, String ver, String imageUrl, String description, String title,
                String colmid);
    }

    /**
     * status 0 is success and 1 tells the caller to stop; ut is the token for the next request.
     */
    public interface OnGetOtherPlayingCallback {
        void OnGetOtherPlayingList(int status, List<App> app, int total, int totalPage, String ut);
    }

    public interface OnGetFeaturedListCallback {
        void onGetFeaturedList(int errorCode, List<Featured> featuredList, int page, int totalNum,
                String ver);
    }

    public interface OnGetRankListCallback {
        void onGetRankList(int errorCode, List<App> appsList, int page, int totalNum, String ver);
    }

    public interface OnSubmitScoreResultCallback {
        /**
         * result is null when the request failed, otherwise the raw reply text.
         */
        void onSubmitScoreResult(String result);
    }

    public interface OnGetAppScoreInfoCallback {
        /**
         * scoreInfo is non-null only for code 0 with a "data" object.
         */
        void onGetAppScoreInfo(int code, AppDetailsScore scoreInfo);
    }

    public interface OnGetAppCommentListCallback {
        /**
         * Here page comes before totalCount and the list comes last, unlike the other paging
         * callbacks.
         */
        void onGetAppCommentList(int code, int page, int totalCount, List<Comment> commentList);
    }

    public interface OnGetAppDetailCallback {
        /**
         * code is passed through unchecked; packname falls back to the requested package name.
         */
        void onGetAppDetail(int code, String detailUrl, String packname, String appName);
    }

    public interface OnGetAppBaseInfoCallback {
        /**
         * appBaseInfo is non-null only for code 0.
         */
        void onGetAppBaseInfo(int retCode, AppDetailsBaseInfo appBaseInfo);
    }

    public interface OnGetAppCommonInfoCallback {
        void onGetAppCommonInfo(int retCode, AppDetailsCommonInfo appCommonInfo);
    }

    /**
     * ret 0 is success and 100 means no result; key is the searched keyword.
     */
    public interface OnGetSearchResultCallback {
        void onGetSearchResult(int ret, List<Search> searchs, String ver, int totalcnt, String key);
    }

    /**
     * dictionary is null when the request failed.
     */
    public interface OnGetBoosterDictionaryCallback {
        /**
         * dictionary is also null when the reply's code is not 0; the version strings are "" when
         * absent and null only without a reply.
         */
        void onGetBoosterDictionaryCallback(int code, GameBoosterDictionary dictionary, String ver,
                String afkVer, String afpVer, String hpVer);
    }
}
