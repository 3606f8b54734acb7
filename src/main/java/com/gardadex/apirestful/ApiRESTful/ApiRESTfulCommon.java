/*
 * Holds session credentials, and signs and sends requests for a REST API. The constructor loads
 * session id, key, card and header prefix from PreferenceAppService. getSign rewrites an
 * ApiCallback into canonical form and adds an app-auth-v2 Authorization header, and requestHttp
 * sends through OkHttp and reports a RowrawRes to a RequestCallback. sessionInitRun builds the
 * session-init authorization, sessionInitSave stores the server's answer and clock offset, and
 * sessionInitSuccess or sessionInitFail settle the pending callbacks and retry count. Both signers
 * read these credentials and the offset through getUTC, and getSign needs modelUrl set. A
 * string-keyed event emitter sits alongside.
 */
package com.gardadex.apirestful.ApiRESTful;

import android.net.Uri;

import com.google.gson.Gson;
import com.gardadex.apirestful.Beans.RowrawRes;
import com.gardadex.apirestful.Beans.RowrawResJson;
import com.gardadex.apirestful.Beans.SessionBean;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRESTfulCommon {
    /**
     * Keys under which session values are kept in PreferenceAppService; getSessionDataMap and
     * getSessionDataJo read the same keys.
     */
    public static final String SESSION_ID = "session_id";
    public static final String SESSION_KEY = "session_key";
    public static final String SESSION_CARD = "session_card";
    public static final String SESSION_HEADERS_PREFIX = "session_prefix";
    public static final String SESSION_DATA_EXPIRES_TIME = "expires_time";
    public static final String DIFFERENT_TIME = "different_time";
    public static final String SESSION_SERVER_TIME = "server_time";
    public static final String SESSION_SIGN = "session_sign";
    public boolean isConfigInit = false;
    public String cardId = "";
    /**
     * Base URL whose scheme, port and host getSign copies into each callback.
     */
    public String modelUrl = "";
    public String sessionId = "";
    public String sessionKey = "";
    public String sessionInitPath = "/session/init";
    public boolean autoToWs = false;
    public boolean isUseProxy = true;
    /**
     * Session lifetime in seconds that sessionInitSave adds to the current time; 604800 seconds is
     * seven days.
     */
    public long expiresTimeSplit = 604800;
    public String headersPrefix = "x-app-";
    public long sessionExpiresTime = 0;
    /**
     * Goes as a string into both Authorization formats right after the UTC time, so it is part of
     * what the session key signs.
     */
    public String expiredTimeOffset = "1800";
    public String pushWs = "";
    /**
     * Failed session-init attempts so far; sessionInitFail raises it up to 5, and
     * sessionInitSuccess and the final failure reset it to 0.
     */
    private int sessionInitTryTime = 0;
    /**
     * Last epoch second seen by createPid and how many ids it has issued within that second.
     */
    private long createNewidSumLast = 0;
    private long createNewidTimeLast = 0;
    private static final String CL = "\r\n";
    private static final String DOUBLE_CL = "\r\n\r\n";
    private int readBufSize = 1024*8;
    private boolean keepConnection = false;
    final static public String LF = "\n";
    /**
     * Set while a session init is pending; sessionInitSuccess and the final sessionInitFail clear
     * it, and sessionInitSave sets it when Gson returns null for the body, as with an empty body.
     */
    protected boolean sessionInitLock = false;
    /**
     * Callbacks waiting on the current session init: run in order by sessionInitSuccess, or all
     * told of the error by the final sessionInitFail.
     */
    protected List<SessionInitCallBack> sessionInitCallBacks = new ArrayList<SessionInitCallBack>();

    /**
     * Listeners per event name in registration order; emit removes once-listeners from these lists
     * in place.
     */
    private Map<String, List<EventEmitterRowrawResCallback>> eventEmitterListMap = new HashMap<String, List<EventEmitterRowrawResCallback>>();

    public String configDir = "/wap/config";

    /**
     * Restores the session from storage; the expires time goes through Integer.valueOf, so the
     * stored value must be a decimal string within int range.
     */
    public ApiRESTfulCommon() {
        sessionId = PreferenceAppService.getInstance().getItemAndroid(SESSION_ID);
        sessionKey = PreferenceAppService.getInstance().getItemAndroid(SESSION_KEY);
        cardId = PreferenceAppService.getInstance().getItemAndroid(SESSION_CARD);
        headersPrefix = PreferenceAppService.getInstance().getItemAndroid(SESSION_HEADERS_PREFIX);
        sessionExpiresTime = Integer.valueOf(PreferenceAppService.getInstance().getItemAndroid(SESSION_DATA_EXPIRES_TIME));
        String sessionCard = PreferenceAppService.getInstance().getItemAndroid(SESSION_CARD);
        if(sessionCard!=null&&sessionCard.equals(""))
        {
            cardId = sessionCard;
        }
    }

    /**
     * Builds a numeric id from the current epoch second followed by the per-second counter, turned
     * into base 36 when is_10 is false. For example, second 100 and counter 2 give "1002", which
     * in base 36 is "ru" (27 is r, 30 is u).
     */
    public String createPid(boolean is_10)
    {
        Date date = new Date();
        long now_t = date.getTime();
        now_t = now_t/1000;
        // The counter restarts at 1 when the second differs from the previous call's, so calls
        // within one second get ids that differ.
        if(createNewidTimeLast != now_t){
            createNewidTimeLast = now_t;
            createNewidSumLast = 0;
        }
        String pid = String.valueOf(now_t) + String.valueOf(++createNewidSumLast);
        if(!is_10){
            pid = Long.toString(Long.valueOf(pid), 36);
        }
        return pid;
    }

    public static UUID createGuid(){
        return UUID.randomUUID();
    }

    /**
     * Makes a random UUID and overwrites its tail with the hex form of createPid(true), walking
     * both strings from the end. The UUID's last group has 12 characters, so a hex pid of up to 12
     * characters meets no hyphen and just replaces that many trailing characters: pid "3ea" (from
     * 1002) turns ...-1234567890ab into ...-1234567893ea.
     */
    public String createRequestId(){
        String uid = createGuid().toString();
        String pid = Long.toString(Long.valueOf(createPid(true)), 16);
        byte[] uidBytes = uid.getBytes();
        byte[] pidBytes = pid.getBytes();
        int uidLength = uidBytes.length;
        int pidLength = pidBytes.length;
        byte spec = "-".getBytes()[0];
        int time = 0;
        for(int i=0;i<pidLength;i++){
            if(uidBytes[uidLength - i - 1] != spec){
                uidBytes[uidLength - i - time - 1] = pidBytes[pidLength - i - 1];
            }else{
                time++;
                uidBytes[uidLength - i - time - 1] = pidBytes[pidLength - i - 1];
            }
        }
        return new String(uidBytes);
    }

    /**
     * Reads the session-init response body as JSON. For type "update" with session_data present,
     * it stores key, id, card, header prefix, server time and the clock offset, then reloads the
     * fields from storage; any other type skips that part. Unless it returned early, it then sets
     * the expiry to now plus expiresTimeSplit and stores it.
     */
    public void sessionInitSave(RowrawRes rowrawres){
        String jsonData = new String(rowrawres.body);
        SessionBean sessionBean = new Gson().fromJson(jsonData, SessionBean.class);
        if(sessionBean == null){
            sessionInitLock = true;
            return;
        }
        if(sessionBean.getType().equals("update")){
            SessionBean.SessionDataBean sessionDataBean = sessionBean.getSession_data();
            if(sessionDataBean==null){
                return;
            }
            Date date = new Date();
            long now_time = date.getTime()/1000;
            long server_time = Long.valueOf(sessionDataBean.getServer_time());
            // Seconds the server clock runs ahead of this device, negative if behind, which getUTC
            // adds back; a server_time 30 above local time stores "30".
            String differentTime = String.valueOf(server_time - now_time);
            PreferenceAppService.getInstance().setItemAndroid(SESSION_KEY,sessionDataBean.getSession_key());
            PreferenceAppService.getInstance().setItemAndroid(SESSION_ID,sessionDataBean.getSession_id());
            PreferenceAppService.getInstance().setItemAndroid(SESSION_CARD,sessionDataBean.getSession_card());
            PreferenceAppService.getInstance().setItemAndroid(SESSION_HEADERS_PREFIX,sessionDataBean.getSession_prefix());
            PreferenceAppService.getInstance().setItemAndroid(DIFFERENT_TIME,differentTime);
            PreferenceAppService.getInstance().setItemAndroid(SESSION_SERVER_TIME,String.valueOf(server_time));
            sessionId = PreferenceAppService.getInstance().getItemAndroid(SESSION_ID);
            sessionKey = PreferenceAppService.getInstance().getItemAndroid(SESSION_KEY);
            cardId = PreferenceAppService.getInstance().getItemAndroid(SESSION_CARD);
            headersPrefix = PreferenceAppService.getInstance().getItemAndroid(SESSION_HEADERS_PREFIX);
            // This read-back value is overwritten by the new expiry a few lines below.
            sessionExpiresTime = Integer.valueOf(PreferenceAppService.getInstance().getItemAndroid(SESSION_DATA_EXPIRES_TIME));
            String sessionCard = PreferenceAppService.getInstance().getItemAndroid(SESSION_CARD);
            if(sessionCard!=null&&sessionCard.equals(""))
            {
                cardId = sessionCard;
            }
        }
        Date date = new Date();
        sessionExpiresTime = date.getTime()/1000;
        sessionExpiresTime = sessionExpiresTime + expiresTimeSplit;
        PreferenceAppService.getInstance().setItemAndroid(SESSION_DATA_EXPIRES_TIME,String.valueOf(sessionExpiresTime));
    }

    /**
     * Reads the stored values fresh rather than the fields, under the keys "session_Id",
     * "session_key", "card_Id", "headers_prefix" and "session_expires_time", with mixed case as
     * written.
     */
    public Map<String,String> getSessionDataMap(){
        String session_id = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon.SESSION_ID);
        String session_key = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon.SESSION_KEY);
        String card_id = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon.SESSION_CARD);
        String headers_prefix = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon.SESSION_HEADERS_PREFIX);
        String session_expires_time = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon.SESSION_DATA_EXPIRES_TIME);
        Map<String,String> sessionData;
        sessionData = new HashMap<String,String>();
        sessionData.put("session_Id",session_id);
        sessionData.put("session_key",session_key);
        sessionData.put("card_Id",card_id);
        sessionData.put("headers_prefix",headers_prefix);
        sessionData.put("session_expires_time",session_expires_time);

        return sessionData;
    }

    /**
     * Same sources and keys as getSessionDataMap, built as a JSONObject; a JSONException is only
     * printed and leaves the entries put before it.
     */
    public JSONObject getSessionDataJo(){
        String session_id = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon.SESSION_ID);
        String session_key = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon.SESSION_KEY);
        String card_id = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon.SESSION_CARD);
        String headers_prefix = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon.SESSION_HEADERS_PREFIX);
        String session_expires_time = PreferenceAppService.getInstance().getItemAndroid(ApiRESTfulCommon.SESSION_DATA_EXPIRES_TIME);
        JSONObject sessionData = new JSONObject();
        try {
            sessionData.put("session_Id", session_id);
            sessionData.put("session_key", session_key);
            sessionData.put("card_Id", card_id);
            sessionData.put("headers_prefix", headers_prefix);
            sessionData.put("session_expires_time", session_expires_time);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sessionData;
    }

    /**
     * The head is taken each time: callbacks run in registration order, and ones added meanwhile
     * run too. Null entries are skipped.
     */
    public void sessionInitSuccess(){
        while(sessionInitCallBacks.size()>0){
            SessionInitCallBack callBack = sessionInitCallBacks.get(0);
            if(callBack != null){
                callBack.onSessionInitSucceed();
            }
            sessionInitCallBacks.remove(0);
        }
        sessionInitCallBacks.clear();
        // Clearing the lock and the retry count lets the next session init start with a full set
        // of attempts.
        sessionInitLock = false;
        sessionInitTryTime = 0;
    }

    /**
     * Counts a failed session request. The first five leave sessionInitLock set, and ApiRESTful
     * sends the request again; the fourth and fifth retries first reset the stored id and key, and
     * the ones that sign, to "0" and "session_key". The sixth failure is reported to every pending callback and resets
     * the state.
     */
    public void sessionInitFail(RowrawRes error){
        if(sessionInitTryTime < 5){
            if(sessionInitTryTime > 2){
                PreferenceAppService.getInstance().setItemAndroid(SESSION_KEY,"session_key");
                PreferenceAppService.getInstance().setItemAndroid(SESSION_ID,"0");
                sessionKey = "session_key";
                sessionId = "0";
            }
            sessionInitTryTime++;
        }else {
            for (SessionInitCallBack callBack : sessionInitCallBacks) {
                callBack.onSessionInitFail(error);
            }
            sessionInitCallBacks.clear();
            sessionInitLock = false;
            sessionInitTryTime = 0;
        }
    }

    /**
     * Builds the session-init Authorization value. The prefix
     * session-init-v1/requestId/sessionId/cardId/UTC/offset is signed with the session key to get
     * a signing key. A second fresh request id is appended, and the whole string is signed with
     * that key and the result appended. The map's "requestId" holds the first id only.
     */
    public HashMap<String, String> sessionInitRun()
    {
        String requestId = createRequestId();
        String authorization ="session-init-v1";
        authorization = authorization + "/" + requestId;
        // Missing credentials fall back to "0" and "session_key", the same values sessionInitFail
        // stores, and the fields keep them afterwards.
        if(sessionId==null){
            sessionId = "0";
        }
        if(sessionKey==null) {
            sessionKey = "session_key";
        }
        authorization = authorization + "/" + sessionId;
        authorization = authorization + "/" + cardId;
        authorization = authorization + "/" + getUTC();
        authorization = authorization + "/" + expiredTimeOffset;
        String signing_key = "";
        // If the HMAC call throws, the trace is only printed and signing_key stays empty for the
        // next step.
        try {
            signing_key = ApiRESTfulUtil.encodeHmacSHA256(authorization.getBytes(), sessionKey.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A second, newly made request id goes in before the final signature; if that HMAC throws,
        // the string is returned without a signature part.
        authorization = authorization + "/" + createRequestId();
        try {
            authorization = authorization + "/" + ApiRESTfulUtil.encodeHmacSHA256(authorization.getBytes(), signing_key.getBytes());
        } catch (Exception e) {e.printStackTrace();}
        HashMap<String, String> sessionSign = new HashMap<String,String>();
        sessionSign.put("requestId",requestId);
        sessionSign.put("authorization",authorization);
        return sessionSign;
    }

    /**
     * Rewrites the callback in place into its canonical request and adds the Authorization header;
     * a sender then uses method, path, query, body and headers as left here. Any Authorization
     * header passed in is dropped and replaced.
     */
    public void getSign(ApiCallback callback)
    {
        if (callback.request_id == null) {
            callback.request_id = createRequestId();
        }
        // Upper-casing means "post" is signed as POST; null becomes GET.
        callback.method = callback.method == null ? "GET" : callback.method.toUpperCase();
        List<String> queryList = new ArrayList<>();
        if (callback.path == null) {
            callback.path = "/";
        } else {
            // A query embedded in the path is split off, with each key and value trimmed and
            // URL-encoded, and the path keeps only its path part.
            Uri pathUrlTemp = Uri.parse(callback.path);
            String queryStr = pathUrlTemp.getQuery();
            if (queryStr != null && !queryStr.equals("")) {
                List<String> queryListT = new ArrayList<>();
                for (String t : queryStr.split("&")) {
                    // Every pair needs an '='; without one, indexOf gives -1 and substring throws
                    // StringIndexOutOfBoundsException.
                    int index = t.indexOf("=");
                    String key = t.substring(0, index);
                    String value = t.substring(index + 1);
                    queryListT.add(ApiRESTfulUtil.urlEncode(key.trim()) + "=" + ApiRESTfulUtil.urlEncode(value.trim()));
                }
                queryStr = ApiRESTfulUtil.listToString(queryListT, '&');
            } else {
                queryStr = "";
            }
            queryStrAddArray(queryStr, queryList);
            callback.path = pathUrlTemp.getPath();
            callback.path = callback.path == null ? "/" : callback.path;
        }
        // Pairs from callback.query are only trimmed, not URL-encoded like the ones taken from the
        // path.
        queryStrAddArray(callback.query, queryList);
        // Ensures a leading slash, so "users" becomes "/users"; the path must be non-empty here,
        // since substring(0, 1) throws on an empty string.
        callback.path = (callback.path.substring(0, 1).equals("/") ? "" : "/") + callback.path;
        String data_body_str = "";
        if (callback.data != null) {
            data_body_str = ApiRESTfulUtil.buildParams(callback.data);
        }
        // For GET the form data joins the signed query and the body is emptied; other methods
        // carry it as the body instead, outside the query.
        if (callback.method.equals("GET")) {
            queryStrAddArray(data_body_str, queryList);
            callback.body = "".getBytes();
        } else {
            callback.body = data_body_str.getBytes();
        }
        // Sorting makes the signed query independent of insertion order: "b=2" and "a=1" become
        // "a=1&b=2". The sorted string also replaces callback.query, so what is sent matches what
        // was signed.
        Collections.sort(queryList);
        callback.query = ApiRESTfulUtil.listArrayToString(queryList, "&");
        // Header names are trimmed and the four signed ones get fixed casing; values are trimmed.
        // Two names that normalize to the same key keep whichever the map yields last.
        if (callback.headers == null || callback.headers.isEmpty()) {
            callback.headers = new HashMap<>();
        } else {
            Map<String, String> headers_temp = new HashMap<>();
            for (Map.Entry<String, String> entry : callback.headers.entrySet()) {
                String key = entry.getKey().trim();
                switch (key.toLowerCase()) {
                    case "authorization":
                        continue;
                    case "host":
                        key = "Host";
                        break;
                    case "content-length":
                        key = "Content-Length";
                        break;
                    case "content-type":
                        key = "Content-Type";
                        break;
                    case "content-md5":
                        key = "Content-Md5";
                        break;
                }
                headers_temp.put(key, entry.getValue().trim());
            }
            callback.headers = headers_temp;
        }
        Uri modelUrlTemp = Uri.parse(modelUrl);
        callback.protocol = modelUrlTemp.getScheme();
        callback.port = modelUrlTemp.getPort();
        // With no port in modelUrl, the scheme picks the default: http gives 80, anything else
        // 443; a missing scheme makes this equals call throw.
        if (callback.port == -1) {
            callback.port = callback.protocol.equals("http") ? 80 : 443;
        }
        // A caller's Host header is kept; otherwise the host of modelUrl is used and signed.
        if(!callback.headers.containsKey("Host")){
            callback.headers.put("Host",modelUrlTemp.getHost());
        }

        // Only for a non-empty body: Content-Length and Content-Type keep the caller's values or
        // get defaults (body length, form-urlencoded UTF-8). Content-Md5 is always recomputed from
        // the body, replacing any given value.
        if (callback.body != null && callback.body.length > 0) {
            callback.headers.put("Content-Length",callback.headers.containsKey("Content-Length")?callback.headers.get("Content-Length"):String.valueOf(callback.body.length));
            callback.headers.put("Content-Type",callback.headers.containsKey("Content-Type")?callback.headers.get("Content-Type"):"application/x-www-form-urlencoded; charset=UTF-8");
            callback.headers.put("Content-Md5",ApiRESTfulUtil.getMD5ToBase64(callback.body));
        }

        List<String> headers_string_list = new ArrayList<>();
        List<String> canonical_headers_list = new ArrayList<>();
        headersPrefix.length();
        // Only Host, Content-Length, Content-Type and Content-Md5 enter the signature. Names go
        // into the list in map iteration order, while the name:value lines are URL-encoded and
        // then sorted.
        for (String key : callback.headers.keySet()) {
            String key_lower = key.toLowerCase();
            if (ApiRESTfulUtil.arrayIndexOf(new String[]{"host", "content-length", "content-type", "content-md5"}, key_lower) > -1) {
                headers_string_list.add(key_lower);
                canonical_headers_list.add(ApiRESTfulUtil.urlEncode(key_lower) + ":" + ApiRESTfulUtil.urlEncode(callback.headers.get(key)));
            }
        }
        Collections.sort(canonical_headers_list);
        String headers_string = ApiRESTfulUtil.listArrayToString(headers_string_list, ";");
        String canonical_headers = ApiRESTfulUtil.listArrayToString(canonical_headers_list, LF);
        if (sessionKey == null) {
            sessionKey = "session_key";
        }
        // Same layout as in sessionInitRun but prefixed app-auth-v2; this prefix, up to the time
        // offset, is signed with the session key to give the per-request signing key. If a signing
        // step throws, its trace is printed and an empty value is used.
        String authorization = "app-auth-v2";
        authorization += "/" + callback.request_id;
        authorization += "/" + sessionId;
        authorization += "/" + cardId;
        authorization += "/" + getUTC();
        authorization += "/" + expiredTimeOffset;
        String signing_key = "";
        try {
            signing_key = ApiRESTfulUtil.encodeHmacSHA256(authorization.getBytes(), sessionKey.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The fields are joined by LF, so any change to this layout or its order changes every
        // signature.
        String canonical_request = callback.method + LF + ApiRESTfulUtil.urlEncodeExceptSlash(callback.path) + LF + callback.query + LF + canonical_headers;
        String session_sign = "";
        try {
            session_sign = ApiRESTfulUtil.encodeHmacSHA256(canonical_request.getBytes(), signing_key.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Final form:
        // app-auth-v2/requestId/sessionId/cardId/UTC/offset/signedHeaderNames/signature, with
        // names such as host;content-type for a request with a body.
        authorization += "/" + headers_string + "/" + session_sign;
        callback.headers.put("Authorization", authorization);
    }

    /**
     * Appends each trimmed key=value pair, split at the first '=', so "a= 1&b=x=y" adds "a=1" and
     * "b=x=y". Null or empty input adds nothing, and a pair without '=' throws as in getSign.
     */
    private void queryStrAddArray(String query, List<String> queryList) {
        if (query != null && !query.equals("")) {
            for (String t : query.split("&")) {
                int index = t.indexOf("=");
                String key = t.substring(0, index);
                String value = t.substring(index + 1);
                queryList.add(key.trim() + "=" + value.trim());
            }
        }
    }

    /**
     * Joins entries as key=value with '&' and no encoding. A nested map contributes its own pairs
     * without the outer key, so {a=1, b={c=2}} gives "a=1&c=2" in map order, and an empty nested
     * map leaves a bare '&'.
     */
    public String queryToString( Map<Object,Object> Q_map){
        StringBuilder temp = new StringBuilder();
        for (Object key : Q_map.keySet()) {
            Object value = Q_map.get(key);
            if (temp.length() > 0) {
                temp.append("&");
            }
            if (value instanceof Map<?, ?>) {
                temp.append(queryToString((Map<Object, Object>) value));
            } else {
                temp.append(key);
                temp.append("=");
                temp.append(value);
            }
        }
        return temp.toString();
    }

    /**
     * Formats the current time shifted by the stored server offset as yyyy-MM-dd'T'HH:mm:ss'Z' in
     * GMT. The DIFFERENT_TIME value must parse as a long; an offset of 30 adds 30000 ms.
     */
    public String getUTC() {
        Calendar cd = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        long differentTime = Long.valueOf(PreferenceAppService.getInstance().getItemAndroid(DIFFERENT_TIME));
        long now_time = cd.getTime().getTime();
        long UTCTime = now_time + (differentTime * 1000);
        return sdf.format(UTCTime);
    }

    public void destroy() {

    }

    /**
     * Sends one request asynchronously on a new OkHttpClient. Network results reach the callback
     * on OkHttp's thread, but if building the request throws, requestFail runs on the calling
     * thread. The RowrawRes starts as status "0" with UNKNOW_ERROR, which requestFail sees
     * whenever no response arrives.
     */
    public void requestHttp(String method,final String url, byte[] body,Map<String,String> headers,final RequestCallback callback) {
        final RowrawRes rowrawres = new RowrawRes();
        rowrawres.status = "0";
        rowrawres.statusText = "UNKNOW_ERROR";
        rowrawres.protocol = "APIMODELPROXY";
        rowrawres.type = "response";
        try {
            URL Url = new URL(url);
            OkHttpClient httpClient = new OkHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.url(Url);
            if(headers!=null){
                for(Map.Entry<String,String> entry : headers.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
            // A GET, or a null method, is sent as POST when the body is non-empty, and as a GET
            // without a body otherwise.
            if(method==null || method.toUpperCase().equals("GET"))
            {
                builder.method(body!=null && body.length > 0?"POST":"GET", body!=null && body.length > 0? RequestBody.create(null, body): null);
            }
            else
            {
                // Other methods always get a body made from the given bytes with no media type;
                // exceptions while building go to the catch below and then to requestFail.
                builder.method(method,RequestBody.create(null, body));
            }
            Call call = httpClient.newCall(builder.build());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if(e!=null) {
                        rowrawres.stack = e.getStackTrace();
                    }
                    callback.requestFail(rowrawres);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int code = response.code();
                    rowrawres.status = String.valueOf(code);
                    rowrawres.statusText = response.message();
                    rowrawres.protocol = "APIMODELPROXY";
                    rowrawres.type = "response";
                    rowrawres.body = response.body().bytes();
                    if(rowrawres.body==null) {
                        rowrawres.body = "".getBytes();
                    }
                    // An error_id in a JSON body replaces the HTTP reason text, and msg becomes
                    // errorMsg; an empty error_id keeps the reason text. A body that is empty, not
                    // JSON, or has no error_id falls back to "OK" for 2xx and UNKNOW_ERROR
                    // otherwise.
                    try {
                        RowrawResJson rowrawresHttp = new Gson().fromJson(rowrawres.bodyToString(), RowrawResJson.class);
                        if (!rowrawresHttp.getError_id().isEmpty()) {
                            rowrawres.statusText = rowrawresHttp.getError_id();
                        }
                        rowrawres.errorMsg = rowrawresHttp.getMsg();
                    }catch (Exception e){
                        rowrawres.statusText = (code>=200&&code<300)?"OK":"UNKNOW_ERROR";
                    }

                    rowrawres.startSource = rowrawres.protocol + "/" + rowrawres.version[0] + "." + rowrawres.version[1] + " " + rowrawres.status + " " + rowrawres.statusText;
                    // Success depends only on the HTTP code, so a 2xx carrying an error_id still
                    // goes to requestSuccess.
                    if(code>=200 && code<300){
                        callback.requestSuccess(rowrawres);
                    }else {
                        callback.requestFail(rowrawres);
                    }
                }
            });
        }catch (Exception e){
            if(e!=null) {
                rowrawres.stack = e.getStackTrace();
            }
            callback.requestFail(rowrawres);
        }
    }

    /**
     * Registers a listener that emit calls once and then drops.
     */
    public void once(String event,EventEmitterRowrawResCallback callback){
        on(event,true,callback);
    }

    /**
     * Array events are keyed by the string ApiRESTfulUtil.arrayToString builds with "::", so emit
     * must use that same joined form.
     */
    public void once(String event[],EventEmitterRowrawResCallback callback){
        once(ApiRESTfulUtil.arrayToString(event, "::"),callback);
    }

    public void on(String event[],EventEmitterRowrawResCallback callback){
        on(ApiRESTfulUtil.arrayToString(event, "::"),false,callback);
    }

    public void on(String event,EventEmitterRowrawResCallback callback){
        on(event,false,callback);
    }

    /**
     * Writes the event name and once flag onto the callback itself, so registering one callback
     * object twice leaves it with the last flags. Duplicates are kept, and each one runs.
     */
    private void on(String event,boolean isOnce,EventEmitterRowrawResCallback callback){
        callback.event = event;
        callback.isOnce = isOnce;
        List<EventEmitterRowrawResCallback>list;
        if(eventEmitterListMap.containsKey(event)){
            list = eventEmitterListMap.get(event);
        }else {
            list = new ArrayList<EventEmitterRowrawResCallback>();
        }
        list.add(callback);
        eventEmitterListMap.put(event,list);
    }

    /**
     * Removes a single occurrence, from the first event list that holds it, then stops.
     */
    public void removeListener(EventEmitterRowrawResCallback callback){
        for (List<EventEmitterRowrawResCallback> callbacks: eventEmitterListMap.values())
        {
            if(callbacks.contains(callback)) {
                callbacks.remove(callback);
                break;
            }
        }
    }

    public void removeListener(String event){
        eventEmitterListMap.remove(event);
    }

    public void removeAllListener(){
        eventEmitterListMap.clear();
    }

    public void offAll(){
        removeAllListener();
    }

    public void off(String event){
        removeListener(event);
    }

    public void off(EventEmitterRowrawResCallback callback){
        removeListener(callback);
    }

    /**
     * Runs the listeners for the exact event string in registration order, and does nothing for
     * unknown events. After a once-listener runs, it is removed and the index steps back, so with
     * [A once, B] both run and only B stays.
     */
    public void emit(String event,RowrawRes rowrawres){
        if(eventEmitterListMap.containsKey(event)){
            List<EventEmitterRowrawResCallback> callbacks = eventEmitterListMap.get(event);
            EventEmitterRowrawResCallback callback;
            for (int i = 0; i < callbacks.size(); i++) {
                callback = callbacks.get(i);
                callback.callback(rowrawres);
                if(callback.isOnce) {
                    callbacks.remove(callback);
                    i--;
                }
            }
        }
    }

}
