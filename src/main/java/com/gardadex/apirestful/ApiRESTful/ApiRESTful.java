/*
 * Runs REST calls for the app through one shared instance, either straight over HTTP or, in
 * service mode with autoToWs on, through a bound ApiRESTfulService. A request goes from the
 * get/post/put/delete overloads through apiJsonDataRun, api, apiSignSend and apiSendRaw. Each
 * result comes back as a Message on a main-looper Handler, and apiHandleMessage matches it to its
 * ApiCallback by a callback id. Two ApiRESTfulCommon objects hold config and session state:
 * apiCommon locally, and serverCommon taken from the service. commonConfigSync copies fields
 * between them in one direction or the other. Work started before the service is bound waits in
 * serviceBindCallbacks until the bind result is known.
 */
package com.gardadex.apirestful.ApiRESTful;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.gardadex.apirestful.Beans.RowrawRes;
import com.gardadex.apirestful.Beans.RowrawResJson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ApiRESTful {
    /* SessionInit 成功状态处理标识 */
    public static final int REQUEST_HTTP_SESSION_SUCCESS = 2111;
    /* SessionInit 失败状态处理标识 */
    public static final int REQUEST_HTTP_SESSION_FAIL = 2110;
    /* SessionInit 成功状态处理标识 */
    public static final int REQUEST_WS_SESSION_SUCCESS = 2211;
    /* SessionInit 失败状态处理标识 */
    public static final int REQUEST_WS_SESSION_FAIL = 2210;
    /* 接口请求 成功状态处理标识 */
    public static final int REQUEST_HTTP_API_SUCCESS = 2121;
    /* 接口请求 失败状态处理标识 */
    public static final int REQUEST_HTTP_API_FAIL = 2120;
    /* 接口请求 成功状态处理标识 */
    public static final int REQUEST_WS_API_SUCCESS = 2221;
    /* 接口请求 失败状态处理标识 */
    public static final int REQUEST_WS_API_FAIL = 2220;

    /* 事件回调处理标识 */
    public static final int EVENT_EMITTER_ROWRAWRES_CALLBACK = 1111;
    /* service是否已绑定 */
    private boolean isServerBinded = false;
    /* common 同步标记 */
    private boolean isCommonConfigSyncWait = false;
    /* service 是否存在 */
    private boolean isHasServer;
    /* 上下文 */
    private Context mContext;

    /**
     * Pending request callbacks, keyed by "S" or "A" plus the request id. apiSendRaw adds entries,
     * sometimes on a Timer thread after a session refresh. apiHandleMessage removes them on the
     * main thread, hence the concurrent map.
     */
    private Map<String, ApiCallback> apiCallbackMap;
    //service
    private ApiRESTfulService mService;
    /**
     * Null whenever nothing is bound, so serverUnbind can be called repeatedly without unbinding
     * twice.
     */
    private ServiceConnection serviceConnection;
    /**
     * Work that must wait until the service is bound; serviceBindCallback runs it once with the
     * bind result and then empties the list.
     */
    private List<ServiceBindCallback> serviceBindCallbacks;
    //config
    private ApiRESTfulCommon serverCommon;
    /**
     * The local copy of config and session state; getters and setters act on it, and destroy sets
     * it to null.
     */
    private ApiRESTfulCommon apiCommon;
    /**
     * The single instance behind both getApiRESTful methods; destroy clears it.
     */
    private static ApiRESTful apiRESTful;
    /**
     * Counts rebind attempts after a disconnect; onServiceConnected resets it to 0, and a
     * disconnect after three attempts is reported as a failed bind.
     */
    private int bindServiceTryNum = 0;

    /**
     * Bound to the main looper, so every request result and emitted event is handled on the main
     * thread; null after destroy, and every sender checks for that before posting.
     */
    Handler mHandler;
    private EventEmitterRowrawResHandler eventEmitterRowrawResHandler;

    /**
     * Preferences are set up before anything else. In service mode the service is started and a
     * bind is requested before init() creates the handler, the maps and apiCommon.
     */
    private ApiRESTful(Context context, boolean isHasServer) {
        mContext = context;
        PreferenceAppService.init(mContext);
        this.isHasServer = isHasServer;
        if(this.isHasServer) {
            serverStart();
            serverBind();
        }
        init();
    }

    /**
     * Only the first call creates the instance; later calls return it and ignore both arguments,
     * so the context and mode are fixed until destroy.
     */
    public static ApiRESTful getApiRESTful(Context context, boolean isHasServer) {
        if(apiRESTful == null) {
            synchronized (ApiRESTful.class) {
                apiRESTful = new ApiRESTful(context, isHasServer);
            }
        }
        return apiRESTful;
    }

    /**
     * Throws ApiRESTfulException before the first getApiRESTful(context, isHasServer) call, and
     * again after destroy.
     */
    public static ApiRESTful getApiRESTful() {
        if(apiRESTful == null) {
            throw new ApiRESTfulException("Api RESTful has not been instantiated yet and needs to be instantiated first");
        }
        return apiRESTful;
    }

    private void init() {

        // Service events reach this handler on whatever thread the service uses. It wraps the
        // event name and result in a HashMap message so that apiHandleMessage deals with them on
        // the main thread.
        eventEmitterRowrawResHandler = new EventEmitterRowrawResHandler() {
            @Override
            public void callback(String event, RowrawRes rowrawRes) {
                if (mHandler != null) {
                    HashMap<String, Object> obj = new HashMap<>();
                    obj.put("event", event);
                    obj.put("rowrawRes", rowrawRes);
                    Message msg = mHandler.obtainMessage();
                    msg.what = EVENT_EMITTER_ROWRAWRES_CALLBACK;
                    msg.obj = obj;
                    mHandler.sendMessage(msg);
                }
            }
        };

        serviceBindCallbacks = new ArrayList<>();
        apiCallbackMap = new ConcurrentHashMap<>();
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg){
                apiHandleMessage(msg);
            }
        };
        apiCommon = new ApiRESTfulCommon();
    }

    /**
     * Also turns service mode on, so a client-mode instance can switch to the service after
     * construction.
     */
    public void serverBind() {
        isHasServer = true;
        serverStart();
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bindServiceTryNum = 0;
                mService = ((ApiRESTfulService.ServiceIBinder)service).getService();
                serverCommon = mService.getServerCommon();
                isServerBinded = true;
                mService.addHandlerEventEmitterCallback(eventEmitterRowrawResHandler);
                commonConfigSync();
                serviceBindCallback(true);
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                if(bindServiceTryNum < 3) {
                    bindServiceTryNum++;
                    serverUnbind();
                    serverBind();
                } else {
                    isServerBinded = false;
                    serviceBindCallback(false);
                }
            }
        };
        mContext.bindService(new Intent(mContext, ApiRESTfulService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void serverUnbind() {
        if (serviceConnection != null) {
            mContext.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    public void serverStart() {
        if(isHasServerCheck()) {
            mContext.startService(new Intent(mContext, ApiRESTfulService.class));
        }
    }

    public void serverStop() {
        if(isHasServerCheck()) {
            mContext.stopService(new Intent(mContext, ApiRESTfulService.class));
        }

    }

    /**
     * Stops the service and then starts it again, but only in service mode.
     */
    public void serverRestart() {
        if(isHasServerCheck()) {
            serverStop();
            serverStart();
        }
    }

    /**
     * Throws only in service mode when there is no context. In client mode it returns false, so
     * start, stop and restart do nothing.
     */
    private boolean isHasServerCheck() {
        if(this.isHasServer && mContext == null) {
            throw new ApiRESTfulException("activity cannot be null");
        }
        return this.isHasServer;
    }

    /**
     * Clearing mHandler makes every in-flight request callback drop its result. The instance is
     * forgotten, so the next getApiRESTful(context, isHasServer) makes a new one.
     */
    public void destroy() {
        // Clearing the static instance first means later getApiRESTful() calls throw, even while
        // the rest of the teardown runs.
        apiRESTful = null;
        serverUnbind();
        apiCommon = null;
        isServerBinded = false;
        // Queued result messages for all eight request codes are removed, so no callback fires
        // from a message that was already posted.
        if (mHandler != null) {
            mHandler.removeMessages(REQUEST_HTTP_SESSION_SUCCESS);
            mHandler.removeMessages(REQUEST_HTTP_SESSION_FAIL);
            mHandler.removeMessages(REQUEST_HTTP_API_SUCCESS);
            mHandler.removeMessages(REQUEST_HTTP_API_FAIL);
            mHandler.removeMessages(REQUEST_WS_SESSION_SUCCESS);
            mHandler.removeMessages(REQUEST_WS_SESSION_FAIL);
            mHandler.removeMessages(REQUEST_WS_API_SUCCESS);
            mHandler.removeMessages(REQUEST_WS_API_FAIL);
        }
        mHandler = null;
    }

    // service 绑定结果回调
    private void serviceBindCallback(boolean state) {
        // Success callbacks run after isServerBinded is true, so the sessionInit, apiSignSend and
        // commonConfigSync calls they make go straight through instead of queueing here again.
        for(ServiceBindCallback bindCallback : serviceBindCallbacks) {
            if(state) {
                bindCallback.success();
            } else {
                bindCallback.fail();
            }
        }
        // Each waiting callback runs once; a later reconnect does not run it again.
        serviceBindCallbacks.clear();
    }

    /**
     * 初始化会话
     */
    public synchronized void sessionInit(final SessionInitCallBack callBack) {
        // In server mode before binding, the session waits for the bind result, as api() does.
        if(this.isHasServer && !this.isServerBinded) {
            this.serviceBindCallbacks.add(new ServiceBindCallback() {
                @Override
                public void success() {
                    sessionInit(callBack);
                }

                @Override
                public void fail() {
                    RowrawRes rowrawRes = new RowrawRes();
                    rowrawRes.status = "0";
                    rowrawRes.errorMsg = "Netwrod error";
                    callBack.onSessionInitFail(rowrawRes);
                }
            });
            return;
        }
        // Each caller's callback is queued, but only the caller that finds the lock free sends a
        // request. Later callers share that one session result, and ApiRESTfulCommon decides when
        // the lock is released.
        this.apiCommon.sessionInitCallBacks.add(callBack);
        if(!this.apiCommon.sessionInitLock) {
            this.apiCommon.sessionInitLock = true;
            sessionInitSend();
        }
    }

    /**
     * Sends the session request; a failure that ApiRESTfulCommon.sessionInitFail retries sends it again.
     */
    private void sessionInitSend() {
        // serverCommon is assigned only in onServiceConnected; sessionInit waits for it.
        if(this.isHasServer && this.serverCommon.autoToWs) {
            // The service-side lock is set as well, so both commons treat a session request as in
            // flight.
            this.serverCommon.sessionInitLock = true;
            HashMap sessionSign = this.serverCommon.sessionInitRun();
            // Session results are never stored in apiCallbackMap. The id only has to be non-null,
            // because apiHandleMessage drops any result whose callback_id is null.
            final String callback_id = "S" + sessionSign.get("requestId");
            // With sessionInitPath "/s", the proxy start line is "GET /s APIMODELPROXY/1.0".
            String start = "GET " + this.serverCommon.sessionInitPath + " APIMODELPROXY/1.0";
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("request_id", String.valueOf(sessionSign.get("requestId")));
            // The Authorization header is sent as a JSON string built by hand; an authorization of
            // abc gives {"Authorization":"abc"}.
            headers.put("headers", "{\"Authorization\":\"" + sessionSign.get("authorization") + "\"}");
            headers.put("config_dir", this.serverCommon.configDir);

            Uri uri = Uri.parse(this.serverCommon.modelUrl);
            String protocol= uri.getScheme();
            int port=uri.getPort();
            // Uri.getPort gives -1 when the URL has no port. The http scheme then gets 80 and any
            // other scheme gets 443, while an explicit port such as 8080 is kept.
            if(port==-1){
                if(protocol.equals("http")){
                    port=80;
                } else {
                    port=443;
                }
            }
            headers.put("port", String.valueOf(port));
            headers.put("host", uri.getHost());
            headers.put("protocol", protocol);
           
            // The session request has an empty body; the authorization travels in the headers map.
            this.mService.requestWs(headers, "".getBytes(), start, new RequestCallback() {
                @Override
                public void requestSuccess(RowrawRes rowrawres) {
                    // After destroy mHandler is null, so a late session result is dropped.
                    if(mHandler != null) {
                        Message msg =  mHandler.obtainMessage();
                        msg.what = REQUEST_WS_SESSION_SUCCESS;
                        rowrawres.callback_id = callback_id;
                        msg.obj = rowrawres;
                        mHandler.sendMessage(msg);
                    }
                }
                @Override
                public void requestFail(RowrawRes rowrawres) {
                    if(mHandler != null) {
                        Message msg =  mHandler.obtainMessage();
                        msg.what = REQUEST_WS_SESSION_FAIL;
                        rowrawres.callback_id = callback_id;
                        msg.obj = rowrawres;
                        mHandler.sendMessage(msg);
                    }
                }
            });
        } else {
            // HTTP path: the session is signed and saved through apiCommon, and the "A" prefix
            // marks the result as coming from client-side state.
            HashMap sessionSign = this.apiCommon.sessionInitRun();
            final String callback_id = "A" + sessionSign.get("requestId");
            HashMap<String, String> headersHttp = new HashMap<String, String>();
            headersHttp.put("Authorization", String.valueOf(sessionSign.get("authorization")));
            // The URL is plain string concatenation of modelUrl and sessionInitPath, so exactly
            // one of them must carry the joining slash.
            this.apiCommon.requestHttp("GET", this.apiCommon.modelUrl +  this.apiCommon.sessionInitPath, "".getBytes(), headersHttp, new RequestCallback() {
                @Override
                public void requestSuccess(RowrawRes rowrawres) {
                    if(mHandler != null) {
                        Message msg =  mHandler.obtainMessage();
                        msg.what = REQUEST_HTTP_SESSION_SUCCESS;
                        rowrawres.callback_id = callback_id;
                        msg.obj = rowrawres;
                        mHandler.sendMessage(msg);
                    }
                }
                @Override
                public void requestFail(RowrawRes rowrawres) {
                    if(mHandler != null) {
                        Message msg =  mHandler.obtainMessage();
                        msg.what = REQUEST_HTTP_SESSION_FAIL;
                        rowrawres.callback_id = callback_id;
                        msg.obj = rowrawres;
                        mHandler.sendMessage(msg);
                    }
                }
            });
        }
    }

    /**
     * Only method, path, data and headers are stored on the callback here; body, query, protocol
     * and port, which apiSendRaw reads, are not set anywhere in this class. isActivityRun is set
     * true for every request.
     */
    private void api(String method, String path, Map<String, Object> params, Map<String, String> headers, ApiCallback callback) {
        callback.method = method;
        callback.path = path;
        callback.data = params;
        callback.headers = headers;
        callback.isActivityRun = true;
        // In service mode before binding, the request waits. A failed bind reports status "0" with
        // a network error to the caller without sending anything.
        if(this.isHasServer && !this.isServerBinded) {
            this.serviceBindCallbacks.add(new ServiceBindCallback() {
                @Override
                public void success() {
                    apiSignSend(callback);
                }

                @Override
                public void fail() {
                    RowrawRes rowrawRes = new RowrawRes();
                    rowrawRes.status = "0";
                    rowrawRes.errorMsg = "Netwrod error";
                    callback.fail(rowrawRes);
                }
            });
        } else {
            apiSignSend(callback);
        }

    }

    /**
     * Compares the session expiry, in seconds, with the current time. It uses the service's copy
     * in service mode and the local copy otherwise.
     */
    private void apiSignSend(final ApiCallback callback) {
        Date date = new Date();
        long nowTime = date.getTime() / 1000;
        long sessionExpiresTime;
        if(this.isHasServer) {
            sessionExpiresTime = this.serverCommon.sessionExpiresTime;
        } else {
            sessionExpiresTime = this.apiCommon.sessionExpiresTime;
        }
        // A session with one second or less left is refreshed first. With expiry 1000, now 999
        // gives 1 and refreshes, while now 998 gives 2 and sends.
        if(sessionExpiresTime - nowTime <= 1) {
            this.sessionInit(new SessionInitCallBack() {
                @Override
                public void onSessionInitSucceed() {
                    // The retry runs 50 ms later on the Timer's own thread, so apiSignSend and
                    // apiSendRaw may run off the main thread. Cancelling the timer after its
                    // single run ends that thread, and the retry checks the expiry again before it
                    // sends.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            apiSignSend(callback);
                            timer.cancel();
                        }
                    }, 50);
                }

                @Override
                public void onSessionInitFail(RowrawRes error) {
                    callback.fail(error);
                }
            });
        } else {
            // Signs with the same common whose expiry was checked.
            if (this.isHasServer) {
                this.serverCommon.getSign(callback);
            } else {
                this.apiCommon.getSign(callback);
            }
            apiSendRaw(callback);
        }
    }

    /**
     * The id is taken from apiCommon when the request has none. The prefix follows the mode, not
     * the transport, so service mode over plain HTTP still uses "S".
     */
    private void apiSendRaw(final ApiCallback callback) {
        if (callback.request_id == null) {
            callback.request_id = this.apiCommon.createRequestId();
        }
        final String callback_id = (this.isHasServer ? "S" : "A") + callback.request_id;
        // The callback is registered before the request goes out, so even an immediate response
        // finds its entry.
        this.apiCallbackMap.put(callback_id, callback);
        // Requests go over the service's socket only in service mode with autoToWs on; every other
        // case uses HTTP through apiCommon.
        if (this.isHasServer && this.isAutoToWs()) {
            this.serverCommon.getSign(callback);
            final Map<String, String> headersR = new HashMap<>();
            headersR.put("request_id", callback.request_id);
            // The request's own headers are sent as one JSON string inside the proxy headers; host
            // is taken from their Host entry.
            headersR.put("headers", new Gson().toJson(callback.headers));
            headersR.put("config_dir", this.apiCommon.configDir);
            headersR.put("protocol", callback.protocol);
            headersR.put("host", callback.headers.get("Host"));
            headersR.put("port", String.valueOf(callback.port));
           
            // A null or empty query adds nothing. Method GET, path /a and query x=1 give "GET
            // /a?x=1 APIMODELPROXY/1.0".
            final String start = callback.method + " " + callback.path + ((callback.query == null || callback.query.equals("")) ? "" : ("?" + callback.query)) + " APIMODELPROXY/1.0";
            this.mService.requestWs(headersR, callback.body, start, new RequestCallback() {
                @Override
                public void requestSuccess(RowrawRes rowrawres) {
                    if(mHandler != null) {
                        Message msg =  mHandler.obtainMessage();
                        msg.what = REQUEST_WS_API_SUCCESS;
                        rowrawres.callback_id = callback_id;
                        msg.obj = rowrawres;
                        mHandler.sendMessage(msg);
                    }
                }

                @Override
                public void requestFail(RowrawRes rowrawres) {
                    if(mHandler != null) {
                        Message msg =  mHandler.obtainMessage();
                        msg.what = REQUEST_WS_API_FAIL;
                        rowrawres.callback_id = callback_id;
                        msg.obj = rowrawres;
                        mHandler.sendMessage(msg);
                    }
                }
            });
        } else {
            // The full URL is modelUrl, then the path, then "?" and the query when one is present.
            this.apiCommon.requestHttp(
                    callback.method,
                    this.apiCommon.modelUrl + callback.path + ((callback.query == null || callback.query.equals("")) ? "" : ("?" + callback.query)),
                    callback.body,
                    callback.headers,
                    new RequestCallback() {
                        @Override
                        public void requestSuccess(RowrawRes rowrawres) {
                            if (mHandler != null) {
                                Message msg = mHandler.obtainMessage();
                                msg.what = REQUEST_HTTP_API_SUCCESS;
                                rowrawres.callback_id = callback_id;
                                msg.obj = rowrawres;
                                mHandler.sendMessage(msg);
                            }
                        }

                        @Override
                        public void requestFail(RowrawRes rowrawres) {
                            if (mHandler != null) {
                                Message msg = mHandler.obtainMessage();
                                msg.what = REQUEST_HTTP_API_FAIL;
                                rowrawres.callback_id = callback_id;
                                msg.obj = rowrawres;
                                mHandler.sendMessage(msg);
                            }
                        }
                    }
            );
        }
        
    }

    /**
     * Runs on the main thread. Request results arrive as a RowrawRes in msg.obj; service events
     * arrive as a HashMap that holds the event name and its RowrawRes.
     */
    private void apiHandleMessage(final Message msg) {
        RowrawRes rowrawRes = null;
        String event = null;
        if(msg.obj != null) {
            if (msg.obj instanceof RowrawRes) {
                rowrawRes = (RowrawRes)msg.obj;
            } else if(msg.obj instanceof HashMap) {
                HashMap obj = (HashMap)msg.obj;
                if (obj.containsKey("event") && obj.containsKey("rowrawRes")) {
                    try {
                        event = String.valueOf(obj.get("event"));
                        rowrawRes =  (RowrawRes)obj.get("rowrawRes");
                        // A null value passes the cast but fails instanceof, and a wrong type
                        // throws on the cast and is caught. Either way both values are cleared and
                        // the message is ignored.
                        if (!(rowrawRes instanceof RowrawRes)) {
                            event = null;
                            rowrawRes = null;
                        }

                    } catch (Exception e) {
                        event = null;
                        rowrawRes = null;
                    }
                }
            }
        }
        // Anything without a callback_id is dropped here, service events included, so an event
        // whose RowrawRes has a null callback_id never reaches listeners.
        if (rowrawRes != null && rowrawRes.callback_id != null) {
            switch (msg.what) {
                //SessionInit 成功
                case REQUEST_HTTP_SESSION_SUCCESS:
                case REQUEST_WS_SESSION_SUCCESS:
                    //同步config 信息
                    apiCommon.sessionInitSave(rowrawRes);
                    if (this.isHasServer && this.serverCommon != null && this.isServerBinded) {
                        this.serverCommon.sessionInitSave(rowrawRes);
                        serverCommon.isConfigInit = false;
                        this.commonConfigSync();
                    }
                    // api 回调
                    apiCommon.sessionInitSuccess();
                    if (this.isHasServer && this.serverCommon != null && this.isServerBinded) {
                        this.serverCommon.sessionInitSuccess();
                    }
                    break;
                //SessionInit 失败
                case REQUEST_HTTP_SESSION_FAIL:
                case REQUEST_WS_SESSION_FAIL:
                    // Both commons record the failure; when apiCommon still holds the lock
                    // afterwards, the request is sent again.
                    apiCommon.sessionInitFail(rowrawRes);
                    if (this.isHasServer && this.serverCommon != null && this.isServerBinded) {
                        this.serverCommon.sessionInitFail(rowrawRes);
                    }
                    // Still locked: sessionInitFail counted a retry, so the request goes out again.
                    if (apiCommon.sessionInitLock) {
                        sessionInitSend();
                    }
                    break;
                //接口请求 成功
                case REQUEST_HTTP_API_SUCCESS:
                case REQUEST_WS_API_SUCCESS:
                    // Unknown or already handled ids are ignored, so a duplicate response for the
                    // same request reaches its callback at most once.
                    if (this.apiCallbackMap.containsKey(rowrawRes.callback_id)) {
                        ApiCallback apiCallback = this.apiCallbackMap.get(rowrawRes.callback_id);
                        apiCallback.success(rowrawRes);
                        this.apiCallbackMap.remove(rowrawRes.callback_id);
                    }
                    break;
                //接口请求 失败
                case REQUEST_HTTP_API_FAIL:
                case REQUEST_WS_API_FAIL:
                    if (this.apiCallbackMap.containsKey(rowrawRes.callback_id)) {
                        ApiCallback apiCallback = this.apiCallbackMap.get(rowrawRes.callback_id);
                        apiCallback.fail(rowrawRes);
                        this.apiCallbackMap.remove(rowrawRes.callback_id);
                    }
                    break;
                case EVENT_EMITTER_ROWRAWRES_CALLBACK:
                    // Only events typed "service" are re-emitted; emit() then gives them to the
                    // local listeners.
                    if(event != null && rowrawRes != null && rowrawRes.whatType.equals("service")) {
                        ApiRESTful.this.emit(event, rowrawRes);
                    }
                    break;
                default:break;
            }
            Log.d("dddd", "apiHandleMessage: ");
        }

    }

    /**
     * In service mode, "service" events go to local listeners and any other event is passed on to
     * the service, which needs a bound mService. In client mode everything stays local.
     */
    public void emit(String event, RowrawRes rowrawRes) {
        if(this.isHasServer) {
            if(rowrawRes.whatType.equals("service")) {
                this.apiCommon.emit(event, rowrawRes);
            } else {
                this.mService.emit(event, rowrawRes);
            }
        } else {
            this.apiCommon.emit(event, rowrawRes);
        }
    }

    // config配置项 同步
    private void commonConfigSync() {
        if(this.isServerBinded) {
            this.commonConfigSyncRun();
            this.isCommonConfigSyncWait = false;
        } else if(!this.isCommonConfigSyncWait){
            this.isCommonConfigSyncWait = true;
            this.serviceBindCallbacks.add(new ServiceBindCallback() {
                @Override
                public void success() {
                   commonConfigSync();
                }
                @Override
                public void fail() {
                }
            });
        }
    }

    /**
     * A setter's new value goes to the service, not the other way round.
     */
    private void commonConfigPush() {
        // Clearing isConfigInit makes commonConfigSyncRun copy apiCommon into serverCommon. In
        // client mode isServerBinded stays false, so the new value lives only in apiCommon.
        if(this.serverCommon != null) {
            this.serverCommon.isConfigInit = false;
        }
        this.commonConfigSync();
    }

    /**
     * The direction depends on serverCommon.isConfigInit. When it is true, the service's config
     * and session overwrite the local copy, as on a bind to a service that is already set up. When
     * it is false, the local values go to the service and the flag is set, so later binds read
     * from the service.
     */
    private void commonConfigSyncRun() {
        if(this.apiCommon != null) {
            if(this.serverCommon.isConfigInit) {
                this.apiCommon.cardId = this.serverCommon.cardId;
                this.apiCommon.modelUrl = this.serverCommon.modelUrl;
                this.apiCommon.pushWs = this.serverCommon.pushWs;
                this.apiCommon.autoToWs = this.serverCommon.autoToWs;
                this.apiCommon.isUseProxy = this.serverCommon.isUseProxy;
                this.apiCommon.headersPrefix = this.serverCommon.headersPrefix;
                this.apiCommon.expiresTimeSplit = this.serverCommon.expiresTimeSplit;
                this.apiCommon.sessionId = this.serverCommon.sessionId;
                this.apiCommon.sessionKey = this.serverCommon.sessionKey;
                this.apiCommon.sessionExpiresTime = this.serverCommon.sessionExpiresTime;
                this.apiCommon.sessionInitPath = this.serverCommon.sessionInitPath;
                this.apiCommon.expiresTimeSplit = this.serverCommon.expiresTimeSplit;
                this.apiCommon.configDir = this.serverCommon.configDir;

            } else {
                this.serverCommon.cardId = this.apiCommon.cardId;
                this.serverCommon.modelUrl = this.apiCommon.modelUrl;
                this.serverCommon.pushWs = this.apiCommon.pushWs;
                this.serverCommon.autoToWs = this.apiCommon.autoToWs;
                this.serverCommon.isUseProxy = this.apiCommon.isUseProxy;
                this.serverCommon.headersPrefix = this.apiCommon.headersPrefix;
                this.serverCommon.sessionId = this.apiCommon.sessionId;
                this.serverCommon.sessionExpiresTime = this.apiCommon.sessionExpiresTime;
                this.serverCommon.sessionInitPath = this.apiCommon.sessionInitPath;
                this.serverCommon.expiresTimeSplit = this.apiCommon.expiresTimeSplit;
                this.serverCommon.sessionKey = this.apiCommon.sessionKey;
                this.serverCommon.configDir = this.apiCommon.configDir;
                this.serverCommon.isConfigInit = true;
            }
        }
    }

    public String getModelUrl() {
        return this.apiCommon.modelUrl;
    }

    public void setModelUrl(String modelUrl){
        this.apiCommon.modelUrl = modelUrl;
        this.commonConfigPush();
    }
    public String getSessionInitPath(){
        return this.apiCommon.sessionInitPath;
    }

    public Map<String, String> getSessionDataMap() {
        return this.apiCommon.getSessionDataMap();
    }

    public JSONObject getSessionDataJo() {
        return this.apiCommon.getSessionDataJo();
    }

    public void setSessionInitPath(String sessionInitPath){
        this.apiCommon.sessionInitPath = sessionInitPath;
        this.commonConfigPush();
    }

    public boolean isAutoToWs(){
        return this.apiCommon.autoToWs;
    }

    public void setAutoToWs(boolean autoToWs){
        this.apiCommon.autoToWs = autoToWs;
        this.commonConfigPush();
    }

    public void setUseProxy(boolean isUseProxy){
        this.apiCommon.isUseProxy = isUseProxy;
        this.commonConfigPush();
    }

    public String getHeadersPrefix(){
        return this.apiCommon.headersPrefix;
    }

    public void setHeadersPrefix(String headersPrefix){
        this.apiCommon.headersPrefix = headersPrefix;
        this.commonConfigPush();
    }

    public String getPushWs(){
        return this.apiCommon.pushWs;
    }

    public void setPushWs(String pushWs){
        this.apiCommon.pushWs = pushWs;
        this.commonConfigPush();
    }

    /**
     * A card id that ApiRESTfulUtil.isCardId rejects is not stored or pushed, and the method
     * returns false.
     */
    public boolean setCardId(String phoneCardId) {
        if (ApiRESTfulUtil.isCardId(phoneCardId)) {
            this.apiCommon.cardId = phoneCardId;
            this.commonConfigPush();
            return true;
        } else {
            return false;
        }
    }

    /**
     * All listener registration and removal goes to apiCommon, which is also where emit delivers
     * the service events that are re-emitted locally.
     */
    public void once(String event, EventEmitterRowrawResCallback callback) {
        this.apiCommon.once(event, callback);
    }

    public void once(String[] event, EventEmitterRowrawResCallback callback) {
        this.apiCommon.once(event, callback);
    }

    public void on(String[] event, EventEmitterRowrawResCallback callback) {
        this.apiCommon.on(event, callback);
    }

    public void on(String event, EventEmitterRowrawResCallback callback) {
        this.apiCommon.on(event, callback);
    }

    public void removeListener(EventEmitterRowrawResCallback callback) {
        this.apiCommon.removeListener(callback);
    }

    public void removeListener(String event) {
        this.apiCommon.removeListener(event);
    }

    public void removeAllListener() {
        this.apiCommon.removeAllListener();
    }

    /**
     * The off methods are aliases for the matching removeListener calls.
     */
    public void offAll() {
        this.removeAllListener();
    }

    public void off(String event) {
        this.removeListener(event);
    }

    public void off(EventEmitterRowrawResCallback callback) {
        this.removeListener(callback);
    }

    public String getConfigDir(){
        return this.apiCommon.configDir;
    }

    public void setConfigDir(String configDir){
        this.apiCommon.configDir = configDir;
        this.commonConfigPush();
    }
    /**
     * Builds the query into the path, then wraps the caller's callback so that the HTTP status
     * decides success or failure. A 403 is retried after a fresh session, using tryNum to limit
     * the retries.
     */
    public void apiJsonDataRun(String method, final String path, final Map<String, Object> getParms, final Map<String, Object> bodyParms, Map<String, String> headers, final ApiCallback callback, final int tryNum) {
        final String getParmsBody;
        if (getParms != null && !getParms.isEmpty()) {
            getParmsBody = ApiRESTfulUtil.buildParams(getParms);
        } else {
            getParmsBody = "";
        }
        final String api_path;
        // The query is joined with "&" when the path already has "?". With path "/a?x=1" and
        // params that buildParams turns into "b=2", api_path is "/a?x=1&b=2".
        if (!getParmsBody.equals("") && getParmsBody.length() > 0) {
            String paramStr = (path.contains("?") ? "&" : "?") + getParmsBody;
            api_path = path + paramStr;
        } else {
            api_path = path;
        }

        this.api(method, api_path, bodyParms, headers, new ApiCallback() {
            @Override
            public void success(RowrawRes rowrawRes) {
                try {
                    // A JSON body can set statusText from error_id and errorMsg from msg. If
                    // parsing fails, or error_id is missing, statusText falls back to "OK" for 2xx
                    // and "UNKNOW_ERROR" otherwise.
                    RowrawResJson rowrawResJson = new Gson().fromJson(rowrawRes.bodyToString(), RowrawResJson.class);
                    if ( !rowrawResJson.getError_id().isEmpty()) {
                        rowrawRes.statusText = rowrawResJson.getError_id();
                    }
                    rowrawRes.errorMsg = rowrawResJson.getMsg();
                } catch (Exception e) {
                    Integer code = Integer.valueOf(rowrawRes.status);
                    rowrawRes.statusText = (code >= 200 && code < 300) ? "OK" : "UNKNOW_ERROR";
                }
                Integer code = Integer.valueOf(rowrawRes.status);
                // A transport success with a non-2xx status, such as 404, is still reported as a
                // failure; the status "0" from a failed bind falls here as well.
                if (code >= 200 && code < 300) {
                    callback.success(rowrawRes);
                } else {
                    callback.fail(rowrawRes);
                }
            }

            @Override
            public void fail(final RowrawRes rowrawRes) {
                try {
                    RowrawResJson rowrawResJson = new Gson().fromJson(rowrawRes.bodyToString(), RowrawResJson.class);
                    if ( !rowrawResJson.getError_id().isEmpty()) {
                        rowrawRes.statusText = rowrawResJson.getError_id();
                    }
                    rowrawRes.errorMsg = rowrawResJson.getMsg();
                } catch (Exception e) {
                    Integer code = Integer.valueOf(rowrawRes.status);
                    rowrawRes.statusText = (code >= 200 && code < 300) ? "OK" : "UNKNOW_ERROR";
                }
                Integer code = Integer.valueOf(rowrawRes.status);
                // A 403 triggers a session refresh and a retry on the main handler 50 ms later.
                // tryNum 0, 1 and 2 retry, so at most four attempts are made, and at 3 the failure
                // goes to the caller.
                if (rowrawRes.status.equals("403") && tryNum < 3) {
                    // 会话过期, 重新初始化会话后重试请求
                    ApiRESTful.this.sessionInit(new SessionInitCallBack(){
                        @Override
                        public void onSessionInitSucceed() {
                            ApiRESTful.this.mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ApiRESTful.this.apiJsonDataRun(method, path, getParms, bodyParms, headers, callback, tryNum + 1);
                                }
                            }, 50);
                        }
                        @Override
                        public void onSessionInitFail(RowrawRes rowrawRes) {
                            callback.fail(rowrawRes);
                        }
                    });
                } else {
                    callback.fail(rowrawRes);
                }
            }
        });
    }

    /**
     * 开启推送
     */
    public void pushOpen() {
        // Needs a bound service, because mService is set only in onServiceConnected.
        this.mService.pushOpen();
    }

    /*
     * get api
     */
    public void get(String path, ApiCallback callback) {
        get(path, new HashMap<String, Object>(), callback);
    }
    /**
     * Each shorter overload fills the missing maps with empty ones, so apiJsonDataRun gets no null
     * maps from these entry points.
     */
    public void get(String path, Map<String, Object> getParams, ApiCallback callback) {
        get(path, getParams, new HashMap<String, String>(), callback);
    }
    public void get(String path, Map<String, Object> getParams, Map<String, String> headers, ApiCallback callback) {
        get(path, getParams, new HashMap<String, Object>(), headers, callback);
    }

    /**
     * GET also passes body parameters into the request data, and every public call starts with
     * tryNum 0 so that it gets the full 403 retry budget.
     */
    public void get(String path, Map<String, Object> getParams, Map<String, Object> bodyParams, Map<String, String> headers, ApiCallback callback) {
        apiJsonDataRun("GET", path, getParams, bodyParams, headers, callback, 0);
    }
    
    /*
     * post api
     */
    public void post(String path, Map<String, Object> getParms, Map<String, Object> bodyParms, Map<String, String> headers, ApiCallback callback) {
        // POST sends the query parameters through the path and the body parameters as the request
        // data.
        apiJsonDataRun("POST", path, getParms, bodyParms, headers, callback, 0);
    }
    public void post(String path, Map<String, Object> bodyParms, Map<String, String> headers, ApiCallback callback) {
        apiJsonDataRun("POST", path, new HashMap<String, Object>(), bodyParms, headers, callback, 0);
    }
    public void post(String path, Map<String, Object> bodyParms, ApiCallback callback) {
        apiJsonDataRun("POST", path, new HashMap<String, Object>(), bodyParms, new HashMap<String, String>(), callback, 0);
    }
    /**
     * Sends a POST with no query, body or extra headers.
     */
    public void post(String path, ApiCallback callback) {
        apiJsonDataRun("POST", path, new HashMap<String, Object>(), new HashMap<String, Object>(), new HashMap<String, String>(), callback, 0);
    }

    /*
     * put api
     */
    public void put(String path, Map<String, Object> getParms, Map<String, Object> bodyParms, Map<String, String> headers, ApiCallback callback) {
        // PUT follows the same query, body and header handling as POST.
        apiJsonDataRun("PUT", path, getParms, bodyParms, headers, callback, 0);
    }
    public void put(String path, Map<String, Object> bodyParms, Map<String, String> headers, ApiCallback callback) {
        apiJsonDataRun("PUT", path, new HashMap<String, Object>(), bodyParms, headers, callback, 0);
    }
    public void put(String path, Map<String, Object> bodyParms, ApiCallback callback) {
        apiJsonDataRun("PUT", path, new HashMap<String, Object>(), bodyParms, new HashMap<String, String>(), callback, 0);
    }
    public void put(String path, ApiCallback callback) {
        apiJsonDataRun("PUT", path, new HashMap<String, Object>(), new HashMap<String, Object>(), new HashMap<String, String>(), callback, 0);
    }

    /*
     * delete api
     */
    public void delete(String path, Map<String, Object> getParms, Map<String, Object> bodyParms, Map<String, String> headers, ApiCallback callback) {
        // DELETE may also carry body parameters, which are sent as the request data.
        apiJsonDataRun("DELETE", path, getParms, bodyParms, headers, callback, 0);
    }
    public void delete(String path, Map<String, Object> bodyParms, Map<String, String> headers, ApiCallback callback) {
        apiJsonDataRun("DELETE", path, new HashMap<String, Object>(), bodyParms, headers, callback, 0);
    }
    public void delete(String path, Map<String, Object> bodyParms, ApiCallback callback) {
        apiJsonDataRun("DELETE", path, new HashMap<String, Object>(), bodyParms, new HashMap<String, String>(), callback, 0);
    }
    public void delete(String path, ApiCallback callback) {
        // Sends a DELETE with no query, body or extra headers.
        apiJsonDataRun("DELETE", path, new HashMap<String, Object>(), new HashMap<String, Object>(), new HashMap<String, String>(), callback, 0);
    }
}
