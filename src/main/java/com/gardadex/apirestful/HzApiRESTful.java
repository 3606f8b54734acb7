/*
 * Bridges script calls from the web view to the shared ApiRESTful client. The setup methods copy
 * non-empty options (model URL, session card id, header prefix, session path) onto the single
 * instance returned by ApiRESTful.getApiRESTful(), so each setting stays in force for every later
 * request until it is set again. Each request method first runs createCallback, which reads path,
 * method, request_id, query, headers and data from the options and decodes the last three into
 * maps on an ApiCallback. It then passes that callback's fields, and the callback itself, to the
 * client's get, post, put or delete. The response comes back through the callback and is reported
 * to the same module context: a JSON object body as success, and anything else as an error.
 */
package com.gardadex.apirestful;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.gardadex.apirestful.ApiRESTful.ApiCallback;
import com.gardadex.apirestful.ApiRESTful.ApiRESTful;
import com.gardadex.apirestful.ApiRESTful.SessionInitCallBack;
import com.gardadex.apirestful.Beans.RowrawRes;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no request state of its own beyond the log tag; every setting lives in the ApiRESTful
 * singleton, so a second module instance sees the same configuration.
 */
public class HzApiRESTful extends UZModule {
    private static final String TAG = "HzApiRESTful";

    public HzApiRESTful(UZWebView webView) {
        super(webView);
        ALog.d(TAG, "HzApiRESTful: ");
    }
    @Override
    protected void onClean() {
        super.onClean();
    }

    /**
     * config
     * @param moduleContext  options:
                                    session_card:string 会话卡
                                    model_url:string api接口地址前部分
                                    session_path:string 获取会话的接口后部分
                                    prefix:string 接口头部信息，前缀头
     *
     */
    public void jsmethod_config(final UZModuleContext moduleContext){
        ALog.d(TAG, "jsmethod_config:");
        String session_card = moduleContext.optString("session_card");
        String model_url = moduleContext.optString("model_url");
        String prefix = moduleContext.optString("prefix");
        String session_path = moduleContext.optString("session_path");
        ApiRESTful apiRESTful = ApiRESTful.getApiRESTful();

        // Each option is applied only when it is present and non-empty, so one config call can
        // change some settings and leave the others as they were; an empty string never clears a
        // stored value.
        if(session_card != null && !session_card.equals("")){
            apiRESTful.setCardId(session_card);
            ALog.d(TAG, "jsmethod_config:session_card:"+session_card);
        }
        if (prefix != null && !prefix.equals("")){
            apiRESTful.setHeadersPrefix(prefix);
            ALog.d(TAG, "jsmethod_config:prefix:"+prefix);

        }
        if (session_path != null && !session_path.equals("")){
            apiRESTful.setSessionInitPath(session_path);
            ALog.d(TAG, "jsmethod_config:session_path:"+session_path);
        }
        // Only model_url decides the reply. If it is missing, an error is sent even though any
        // card id, prefix or session path given in the same call has already been stored above.
        if (model_url != null && !model_url.equals("")){
            apiRESTful.setModelUrl(model_url);
            ALog.d(TAG, "jsmethod_config:model_url:"+model_url);
            moduleContext.success(AUtils.createSuccessJO("model_url:"+model_url),true);
        }else{
            JSONObject jsonObject = AUtils.createErrorJO(AUtils.ERROR_CODE_JS,"model_url can not be null","js","");
            moduleContext.error(null,jsonObject,true);
        }
    }

    /**
     * 设置api地址url,外部自己设置，不必调用config()
     * @param moduleContext
     * model_url:string api地址url
     */
    public void jsmethod_setBaseUrl(final UZModuleContext moduleContext){
        ALog.d(TAG, "jsmethod_setBaseUrl");
        String model_url = moduleContext.optString("model_url");

        // Same check and reply as the model_url branch of config, without touching the other three
        // settings.
        if (model_url != null && !model_url.equals("")){
            ApiRESTful apiRESTful = ApiRESTful.getApiRESTful();
            apiRESTful.setModelUrl(model_url);

            moduleContext.success(AUtils.createSuccessJO("model_url:"+model_url),true);
        } else {
            JSONObject jsonObject = AUtils.createErrorJO(AUtils.ERROR_CODE_JS,"model_url can not be null","js","");
            moduleContext.error(null,jsonObject,true);
        }
    }

    /**
     * 设置会话卡id
     * @param moduleContext
     * session_card:string session_card id
     */
    public void jsmethod_setSessionCardId(final UZModuleContext moduleContext){
        ALog.d(TAG, "jsmethod_setSessionCardId");
        String session_card = moduleContext.optString("session_card");

        // An empty or missing id is rejected and the previously stored card id stays unchanged.
        if (session_card != null && !session_card.equals("")){
            ApiRESTful apiRESTful = ApiRESTful.getApiRESTful();
            apiRESTful.setCardId(session_card);

            moduleContext.success(AUtils.createSuccessJO("session_card_id:"+session_card),true);
        } else {
            JSONObject jsonObject = AUtils.createErrorJO(AUtils.ERROR_CODE_JS,"session card id is null","","");
            moduleContext.error(null,jsonObject,true);
        }

    }

    /**
     * 设置header前缀
     * @param moduleContext
     * prefix:string headers前缀
     */
    public void jsmethod_setHeadersPrefix(final UZModuleContext moduleContext){
        ALog.d(TAG, "jsmethod_setHeadersPrefix");
        String prefix = moduleContext.optString("prefix");

        // As with the card id, empty input is reported as an error instead of clearing a stored
        // prefix.
        if (prefix != null && !prefix.equals("")){
            ApiRESTful apiRESTful = ApiRESTful.getApiRESTful();
            apiRESTful.setHeadersPrefix(prefix);

            moduleContext.success(AUtils.createSuccessJO("headers_prefix:"+prefix),true);
        } else {
            JSONObject jsonObject = AUtils.createErrorJO(AUtils.ERROR_CODE_JS,"headers prefix is null","","");
            moduleContext.error(null,jsonObject,true);
        }
    }

    /**
     * 设置会话接口地址
     * @param moduleContext
     * session_path:string 会话会话接口地址
     */
    public void jsmethod_setSessionInitPath(final UZModuleContext moduleContext){
        ALog.d(TAG, "jsmethod_setSessionInitPath");
        String session_path = moduleContext.optString("session_path");

        // Empty input is rejected and the stored session path stays unchanged.
        if (session_path != null && !session_path.equals("")){
            ApiRESTful apiRESTful = ApiRESTful.getApiRESTful();
            apiRESTful.setSessionInitPath(session_path);
            moduleContext.success(AUtils.createSuccessJO("session_init_path:"+session_path),true);

        } else {
            JSONObject jsonObject = AUtils.createErrorJO(AUtils.ERROR_CODE_JS,"session_path is null","","");
            moduleContext.error(null,jsonObject,true);
        }
    }

    /**
     *get方法
     * @param moduleContext:
     *      path: string  请求路径
     *      method:string 请求方法 GET POST DELETE PUT
     *      query:object  get请求参数
     *      data:object   body里的data参数
     *      headers:object 请求header
     */
    public void jsmethod_get(final UZModuleContext moduleContext){
        ALog.d(TAG, "jsmethod_get:");

        // The HTTP verb is fixed by this method, so the method option read by createCallback is
        // ignored here. The path is passed as read, even when it is empty.
        ApiCallback callback = createCallback(moduleContext);
        ApiRESTful.getApiRESTful().get(callback.path,callback.getParams,callback.data,callback.headers,callback);

    }

    /**
     *post方法
     * @param moduleContext
     *params:
     *   path: string  请求路径
     *   method:string 请求方法 GET POST DELETE PUT
     *   query:object  get请求参数
     *   data:object data参数，无需 {"data" ：xxx}
     *   headers:object 请求header
     */
    public void jsmethod_post(final UZModuleContext moduleContext){
        ALog.d(TAG, "jsmethod_post:");

        // Same flow as jsmethod_get with the POST verb; data is the decoded body map, not wrapped
        // in a further "data" key.
        ApiCallback callback = createCallback(moduleContext);
        ApiRESTful.getApiRESTful().post(callback.path,callback.getParams,callback.data,callback.headers,callback);

    }

    /**
     *put方法
     * @param moduleContext
     *params:
     *   path: string  请求路径
     *   method:string 请求方法 GET POST DELETE PUT
     *   query:object  get请求参数
     *   data:object params参数，无需 {"data" ：xxx}
     *   headers:object 请求header
     */
    public void jsmethod_put(final UZModuleContext moduleContext){
        ALog.d(TAG, "jsmethod_put:");

        // Same flow as jsmethod_get with the PUT verb.
        ApiCallback callback = createCallback(moduleContext);
        ApiRESTful.getApiRESTful().put(callback.path,callback.getParams,callback.data,callback.headers,callback);
    }

    /**
     *delete方法
     * @param moduleContext
     *params:
     *   path: string  请求路径
     *   method:string 请求方法 GET POST DELETE PUT
     *   query:object  get请求参数
     *   data:object params参数，无需 {"data" ：xxx}
     *   headers:object 请求header
     */
    public void jsmethod_delete(final UZModuleContext moduleContext){
        ALog.d(TAG, "jsmethod_delete:");

            // Same flow as jsmethod_get with the DELETE verb.
            ApiCallback callback = createCallback(moduleContext);
            ApiRESTful.getApiRESTful().delete(callback.path,callback.getParams,callback.data,callback.headers,callback);
    }

    /**
     * apicloud中使用api
     * @param moduleContext
     *      options:
     *          path: string
     *          method: string 可选值：POST，GET，PUT，DELETE
     *          query: object // 请求时携带的参数,json格式
     *          data: object // 请求时携带的body json格式
     *          headers: object // 自定义的请求头部json格式
     *          request_id: string // 请求id
     */
    public void jsmethod_api(final UZModuleContext moduleContext){
        ALog.d(TAG, "jsmethod_api: ");
        // Unlike the four fixed-verb methods, the verb comes from the method option and is matched
        // case-insensitively, so "post" and "POST" both send a POST.
        ApiCallback callback = createCallback(moduleContext);

        // A method outside GET, POST, PUT and DELETE, or none, sends no request and answers code 1.
        switch (callback.method.toUpperCase()){
            case "GET":
                ApiRESTful.getApiRESTful().get(callback.path,callback.getParams,callback.data,callback.headers,callback);
                break;
            case "POST":
                ApiRESTful.getApiRESTful().post(callback.path,callback.getParams,callback.data,callback.headers,callback);
                break;
            case "PUT":
                ApiRESTful.getApiRESTful().put(callback.path,callback.getParams,callback.data,callback.headers,callback);
                break;
            case "DELETE":
                ApiRESTful.getApiRESTful().delete(callback.path,callback.getParams,callback.data,callback.headers,callback);
                break;
            default:
                moduleContext.error(null,AUtils.createErrorJO(AUtils.ERROR_CODE_JS,"method must be one of GET, POST, PUT, DELETE","js",""),true);
        }
    }

    /**
     * 用户在自身业务逻辑使用，请求前打印参数
     * @param moduleContext
     *      options:
     *          path: string// 请求路径
     *          method: string // 可选值：POST，GET，PUT，DELETE
     *          query: object // 请求时携带的参数，json格式
     *          data: object // 请求时携带的数据，json格式
     *          headers: object // 自定义的请求头部，json格式
     *          request_id: string // 请求id
     */
    public void jsmethod_queryApi(final UZModuleContext moduleContext){
        ALog.d(TAG, "jsmethod_queryApi: ");
        // Same dispatch and error reply as jsmethod_api, except that the decoded query and body
        // maps are logged before the request is sent.
        ApiCallback callback = createCallback(moduleContext);

        switch (callback.method.toUpperCase()){
            case "GET":
                ALog.d(TAG, "jsmethod_queryApi: get "+ " query param:" + callback.getParams.toString());
                ALog.d(TAG, "jsmethod_queryApi: get "+ " body param:" + callback.data.toString());
                ApiRESTful.getApiRESTful().get(callback.path,callback.getParams,callback.data,callback.headers,callback);
                break;
            case "POST":
                ALog.d(TAG, "jsmethod_queryApi: post "+ " query param:" + callback.getParams.toString());
                ALog.d(TAG, "jsmethod_queryApi: post "+ " body param:" + callback.data.toString());
                ApiRESTful.getApiRESTful().post(callback.path,callback.getParams,callback.data,callback.headers,callback);
                break;
            case "PUT":
                ALog.d(TAG, "jsmethod_queryApi: put "+ " param:" + callback.getParams.toString()+"data:"+callback.data.toString());

                ApiRESTful.getApiRESTful().put(callback.path,callback.getParams,callback.data,callback.headers,callback);
                break;
            case "DELETE":
                ALog.d(TAG, "jsmethod_queryApi: delete "+ " param:" + callback.getParams.toString()+"data:"+callback.data.toString());

                ApiRESTful.getApiRESTful().delete(callback.path,callback.getParams,callback.data,callback.headers,callback);
                break;
            default:
                moduleContext.error(null,AUtils.createErrorJO(AUtils.ERROR_CODE_JS,"method must be one of GET, POST, PUT, DELETE","js",""),true);
        }
    }

    /**
     * 登录初始化
     * @param moduleContext
     */
    public void jsmethod_sessionInit(final UZModuleContext moduleContext){
        ALog.d(TAG, "jsmethod_sessionInit: ");
        // Both outcomes are reported to the calling context. On failure the error carries the raw
        // response's code, message, status text and body, so script sees what the session request
        // returned.
        SessionInitCallBack callBack = new SessionInitCallBack() {
            @Override
            public void onSessionInitSucceed() {

                moduleContext.success(AUtils.createSuccessJO("sessionInit success"), false);

            }

            @Override
            public void onSessionInitFail(RowrawRes rawRes) {
                JSONObject jsonObject = AUtils.createErrorJO(rawRes.getCode(),rawRes.getErrorMsg(),rawRes.statusText,rawRes.bodyToString());
                moduleContext.error(null,jsonObject, false);
            }
        };
        ApiRESTful.getApiRESTful().sessionInit(callBack);
    }

    /**
     * 获取本地保存的全部session数据
     * @param moduleContext
     */
    public void jsmethod_getSessionData(final UZModuleContext moduleContext){
        ALog.d(TAG, "jsmethod_getSessionData: ");
        // A null result from getSessionDataJo is reported as a JSON decode error; any other object
        // is passed to script unchanged.
        JSONObject data = ApiRESTful.getApiRESTful().getSessionDataJo();
        if (data == null){
            JSONObject jsonObject = AUtils.createErrorJO(AUtils.ERROR_CODE_API,AUtils.ERROR_MSG_JSON_DECODE,"获取本地session信息失败","");
            moduleContext.error(null,jsonObject,false);

        }else {
            moduleContext.success(data,false);
        }
    }

    /**
     * 请求回调
     * @param moduleContext
     * @return
     */
    public static ApiCallback createCallback(final UZModuleContext moduleContext){

        // The callback is built first and its fields are filled in afterwards. The request methods
        // read path, method, getParams, data and headers from it, so all parsing must be finished
        // before it is returned.
        ApiCallback callback = new ApiCallback() {
            @Override
            public void success(RowrawRes rawRes) {
                try {
                    // A body that parses as a JSON object is handed to script as that object.
                    // Anything else, such as plain text or a JSON array, makes the JSONObject
                    // constructor throw, and the body is still returned inside the error together
                    // with the response code and status text.
                    JSONObject resJO = new JSONObject(rawRes.bodyToString());
                    moduleContext.success(resJO,false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    //给用户返回原响应
                    JSONObject jsonObject = AUtils.createErrorJO(rawRes.getCode(),"",rawRes.statusText,rawRes.bodyToString());
                    moduleContext.error(null,jsonObject,false);
                }
            }

            @Override
            public void fail(RowrawRes rawRes) {
                // A failed request is reported with the client's error message along with the same
                // code, status text and body fields used above.
                JSONObject jsonObject = AUtils.createErrorJO(rawRes.getCode(),rawRes.getErrorMsg(),rawRes.statusText,rawRes.bodyToString());
                moduleContext.error(null,jsonObject,false);
            }

        };

        String path = moduleContext.optString("path");
        String request_id = moduleContext.optString("request_id");
        String method = moduleContext.optString("method");
        String data = moduleContext.optString("data");
        String query = moduleContext.optString("query");
        String headers = moduleContext.optString("headers");

        // path is copied even when it is missing or empty. method replaces the callback's default
        // only when it is non-null, and request_id only when it is also non-empty.
        callback.path = path;
        if (method != null){
            callback.method = method;
        }
        if (request_id != null && !request_id.equals("")){
            callback.request_id = request_id;
        }
        if (query != null){
            // Whole JSON numbers stay Long, so query {"page":1} arrives as page=1, not page=1.0.
            Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
            Map<String, Object> getMap = null;
            try {
                getMap = gson.fromJson(query, new TypeToken<Map<String, Object>>(){}.getType());
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            // Gson returns null for empty input such as "", and text that is not a JSON object is
            // left null above. An empty map is used instead, so the request still goes out with no
            // query parameters.
            if(getMap == null){
                getMap = new HashMap<>();
                ALog.e(TAG, "createCallback: json decode query error");
            }
            callback.getParams = getMap;
        }
        // Headers are decoded as string-to-string maps. A header whose value is a nested object or
        // array throws JsonSyntaxException, so the whole map falls back to empty and no custom
        // header is sent. No number policy is set because the values are read as strings.
        if(headers != null){
            Gson gson = new Gson();
            Map<String, String> strmap = null;
            try {
                strmap = gson.fromJson(headers, new TypeToken<Map<String, String>>(){}.getType());
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if(strmap == null){
                strmap = new HashMap<>();
                ALog.e(TAG, "createCallback: json decode headers error");
            }
            callback.headers = strmap;
        }

        if (data != null){
            Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
            Map<String, Object> dataMap = null;
            try {
                dataMap = gson.fromJson(data, new TypeToken<Map<String, Object>>(){}.getType());
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            // Same fallback and number rule as query.
            if(dataMap == null){
                dataMap = new HashMap<>();
                ALog.e(TAG, "createCallback: json decode data error");
            }
            callback.data = dataMap;
        }

        // Options that optString returned as null leave the matching callback fields at whatever
        // ApiCallback starts with.
        return callback;
    }

}
