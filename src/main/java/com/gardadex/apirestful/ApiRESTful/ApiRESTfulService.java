/*
 * Keeps one WebSocket to the push server at serverCommon.pushWs and runs a request/response
 * protocol over it in binary frames built by ApiRESTfulUtil. Each request goes through requestWs,
 * which tags it with a request_id, queues it, and then either sends the queue or starts a
 * connection; onOpen drains the queue through a single-thread executor. Incoming "response" frames
 * are matched back to their callback by request_id, and "request" frames become events that emit
 * passes to ApiRESTfulCommon and then to the added handlers. A background thread wakes every 5
 * seconds and, through a Handler, sends a PING whose result can reopen push, the OPEN request made
 * by pushOpen. Boolean flags decide whether a call connects, sends or waits, and the queue and
 * callback map are guarded by the service's monitor.
 */
package com.gardadex.apirestful.ApiRESTful;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardadex.apirestful.ALog;
import com.gardadex.apirestful.Beans.RowrawRes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketCall;
import okhttp3.ws.WebSocketListener;

import okio.Buffer;

public class ApiRESTfulService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder object, but every one hands back this same service
        // instance.
        return new ServiceIBinder();
    }

    class ServiceIBinder extends Binder {
        public ApiRESTfulService getService() {
            return ApiRESTfulService.this;
        }
    }

    private static final String TAG = "ApiRESTfulService";

    private Context mContext;
    /**
     * 网络获取
     */
    private IntentFilter mNetWorkFilter;
    /**
     *  servers common
     */
    private ApiRESTfulCommon serverCommon;
    /**
     * push
     */
    public static final String PUSH_EVENT_PUSH_OPEN = "push::server::push_open";
    /**
     * Emitted with the last failure once the OPEN request has failed three times in a row;
     * PUSH_EVENT_PUSH_OPEN is emitted on success.
     */
    public static final String PUSH_EVENT_PUSH_OPEN_ERROR = "push::server::push_open_error";

    /**
     * Event name for which pushEventInit registers pushSignV1_0; a push request with method PING
     * and path /v1_0/sign is re-emitted under exactly this name.
     */
    public static final String WS_EVENT_SIGN = "push::ping::/v1_0/sign";

    /**
     * Its handler in pushEventInit does nothing, so heartbeat events are accepted and dropped.
     */
    private static final String WS_EVENT_HEARTBEAT = "push::heartbeat";

    /**
     * emit result 数组
     */
    private List<EventEmitterRowrawResHandler> eventEmitterRowrawResHandlerList;


    /**
     * 线程池
     */
    private ExecutorService mSendMsgThreadPool;
    /**
     * websocket
     */
    protected WebSocket mWebSocketClient;

    private boolean isWsOpened = false;
    /**
     * isWsConned is true from onOpen until onFailure, onClose or reOpenPush; while it is true,
     * requestWs sends at once instead of connecting.
     */
    private boolean isWsConned = false;
    /**
     * Set before webSocketConnect by requestWs and pushSignV1_0, so only one connection attempt is
     * started by them at a time; onOpen, onClose and requestConnectError clear it.
     */
    private boolean isWsConning = false;

    /**
     * okHttpClient
     */
    protected final OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
            .readTimeout(3000, TimeUnit.SECONDS)
            .writeTimeout(3000, TimeUnit.SECONDS)
            .connectTimeout(3000, TimeUnit.MILLISECONDS)
            .build();

    /**
     * 连接错误重连标识符
     */
    private boolean reconnecting = false;
    /**
     * 重连次数
     */
    private int reconnectTime = 0;
    /**
     * Retry limit for onFailure: the first attempt plus three retries, so the fourth failure in a
     * row fails the queue.
     */
    private int mClosedReconnectedTime = 3;

    /**
     * ws相关的请求队列
     */
    protected List<RequestCallback> mRequestWsConnects;
    /**
     * Holds callbacks still waiting for an answer, keyed by request_id; mRequestWsConnects holds
     * only those not yet handed to the send executor.
     */
    protected Map<String, RequestCallback> mRequestWsCallbacks;


    private boolean mIsPushOpened = false;
    /**
     * Set by pushOpen and not cleared here; once set, a failed ping makes the service reopen push.
     */
    private boolean mIsTryPushOpen = false;
    private long mLastPingWsTime = 0;
    private boolean mIsPushOpening = false;
    /**
     * Counts OPEN failures in a row; reset on success and after the error event.
     */
    private int mPushOpenTryTimes = 0;
    private boolean mHasRegisteredBroadcast = false;

    private boolean lastHeartbeatIsResp = true;


    /**
     * heartBeat检测上的参数
     */
    private static final int MSG_CONN_HEARTBEAT = 1001;
    /**
     * Time the heartbeat thread sleeps between ticks, in milliseconds.
     */
    private static final long CHECK_CONN_INTERVAL = 5000;
    private static final long CHECK_CONN_MAS_RESP_TIME = 3000;
    /**
     * Bound to the looper of the thread that builds the service, so ping ticks and the delayed
     * pushOpen retries run there.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_CONN_HEARTBEAT:
                    long time = System.currentTimeMillis();
                    pingWs(time);
                    break;
            }
        }
    };
    private Thread mConnHeartbeatThread = new Thread(new Runnable() {
        private boolean stop = false;

        @Override
        public void run() {
            // Ends either when the interrupt flag is seen between sleeps or when an interrupt
            // arrives during sleep.
            while (!Thread.interrupted() && !stop) {
                try {
                    Thread.sleep(CHECK_CONN_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    stop = true;
                    // onDestroy has cleared mHandler: nothing is posted.
                    break;
                }
                mHandler.sendMessage(mHandler.obtainMessage(MSG_CONN_HEARTBEAT));
            }

            ALog.d(TAG, "轮询线程关闭");
        }
    });

    /**
     * create
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.mSendMsgThreadPool = Executors.newSingleThreadExecutor();
        this.serverCommon = new ApiRESTfulCommon();
        // Needs serverCommon to exist already, since it registers handlers on it.
        this.pushEventInit();
        this.eventEmitterRowrawResHandlerList = new ArrayList<EventEmitterRowrawResHandler>();
        this.mRequestWsConnects = new ArrayList<RequestCallback>();
        this.mRequestWsCallbacks = new HashMap<String, RequestCallback>();
        PreferenceAppService.init(this);
        mNetWorkFilter = new IntentFilter();
        mNetWorkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        mContext = this;

        // Started last so the first tick, five seconds later, finds every field set up.
        this.mConnHeartbeatThread.start();
    }

    public ApiRESTfulCommon getServerCommon() {
        return this.serverCommon;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag keeps unregisterReceiver from being called for a receiver that was never
        // registered.
        if (mNetReceiver != null && mHasRegisteredBroadcast) {
            try {
                unregisterReceiver(mNetReceiver);
            } catch (Exception e) {
            }
            mHasRegisteredBroadcast = false;
        }
        if (mHandler != null) {
            // Drops pending heartbeat ticks and any pushOpen retry posted with a 500 ms delay.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mConnHeartbeatThread != null) {
            // Wakes the thread out of Thread.sleep, which makes it set stop and leave its loop.
            mConnHeartbeatThread.interrupt();
            mConnHeartbeatThread = null;
        }
        // The socket is closed on the send thread, after the frames already queued, and then that
        // thread ends.
        mSendMsgThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (mWebSocketClient != null) {
                    try {
                        // Code 1000 is the WebSocket normal-closure status.
                        mWebSocketClient.close(1000, "service destroyed");
                    } catch (Exception e) {
                    }
                }
            }
        });
        // Queued tasks still run, but any later execute, such as one from sendWsMessage, is
        // rejected with RejectedExecutionException.
        mSendMsgThreadPool.shutdown();
    }

    /**
     * 请求WS
     *
     * @param severStartLineString
     */
    public synchronized void requestWs(Map<String, String> headers, byte[] body, String severStartLineString, RequestCallback requestWsCallback) {
        // The id is written into the caller's map, which must therefore be mutable; a
        // caller-supplied id is kept, and reusing one replaces the earlier callback in
        // mRequestWsCallbacks.
        if (!headers.containsKey("request_id")) {
            headers.put("request_id", this.serverCommon.createRequestId());
        }

        // The frame is built once here, so later changes to headers or body are not sent.
        requestWsCallback.request_raw = ApiRESTfulUtil.joinDataHeaderAndDataBody(severStartLineString, headers, body);
        requestWsCallback.request_id = headers.get("request_id");
        requestWsCallback.add_time = String.valueOf(new Date().getTime());
        this.mRequestWsCallbacks.put(requestWsCallback.request_id, requestWsCallback);
        this.mRequestWsConnects.add(requestWsCallback);

        // When connected, this request and anything still queued are sent now; otherwise onOpen
        // sends the queue once the connection attempt succeeds.
        if (this.isWsConned) {
            requestWsRun();
        } else {
            if (!this.isWsConning) {
                this.isWsConning = true;
                webSocketConnect();
            }
        }
    }

    /**
     * 执行ws队列
     */
    public synchronized void requestWsRun() {
        for (RequestCallback callback : this.mRequestWsConnects) {
            if (this.mWebSocketClient == null) {
                // keep the queue until the socket is open
                webSocketConnect();
                return;
            }

            final byte[] message = callback.request_raw;
            sendWsMessage(message, callback);
        }

        // Reached only after every entry was handed to sendWsMessage; their callbacks stay in
        // mRequestWsCallbacks until an answer arrives.
        this.mRequestWsConnects.clear();
    }

    /**
     * responseWs运行
     */
    public synchronized void responseWsRun(RowrawRes msg) {
        // An answer with an unknown or already-answered request_id finds nothing and is ignored.
        final RequestCallback requestWsCallback = this.mRequestWsCallbacks.get(msg.headers.get("request_id"));
        if (requestWsCallback != null) {
            try {
                // For example "204" calls requestSuccess, "404" calls requestFail, and a
                // non-numeric status throws NumberFormatException and ends in the catch below.
                int status = Integer.valueOf(msg.status);
                if (status >= 200 && status < 300) {
                    requestWsCallback.requestSuccess(msg);
                } else {
                    requestWsCallback.requestFail(msg);
                }

                // The entry is found by identity and the loop breaks right after remove, so the
                // iterator is never advanced over a changed map.
                for (Map.Entry<String, RequestCallback> requestWsCallbackEntry : this.mRequestWsCallbacks.entrySet()) {
                    if (requestWsCallbackEntry.getValue() == requestWsCallback) {
                        this.mRequestWsCallbacks.remove(requestWsCallbackEntry.getKey());
                        break;
                    }
                }

            } catch (Exception e) {
                // An exception thrown inside requestSuccess also ends here, so that callback then
                // receives requestFail as well.
                requestWsCallback.requestFail(msg);

                for (Map.Entry<String, RequestCallback> requestWsCallbackEntry : this.mRequestWsCallbacks.entrySet()) {
                    if (requestWsCallbackEntry.getValue() == requestWsCallback) {
                        this.mRequestWsCallbacks.remove(requestWsCallbackEntry.getKey());
                        break;
                    }
                }

            }
        }
    }

    /**
     * The flags are reset first, so the next requestWs starts a fresh connection with a full retry
     * budget.
     */
    private void requestConnectError(RowrawRes errorMsg) {
        this.reconnecting = false;
        this.isWsConning = false;
        this.reconnectTime = 0;
        this.onConnectError(errorMsg);
    }

    /**
     * 连接错误
     *
     * @param errorMsg
     */
    private synchronized void onConnectError(RowrawRes errorMsg) {
        // The queue is emptied before the callbacks run, so a request that one of them sends,
        // such as a failed ping reopening push, is kept.
        List<RequestCallback> failed = new ArrayList<RequestCallback>(this.mRequestWsConnects);
        // Only queued, unsent requests are failed; sent ones still waiting in mRequestWsCallbacks
        // are dropped with no callback.
        this.mRequestWsConnects.clear();
        this.mRequestWsCallbacks.clear();
        for (RequestCallback requestWsCallback : failed) {
            requestWsCallback.requestFail(errorMsg);
        }
    }

    /**
     * 网络链接
     */
    private void webSocketConnect() {
        // The connection is made asynchronously; its outcome arrives at mWebSocketListener.
        Request request = new Request.Builder()
                .url(this.serverCommon.pushWs)
                .build();
        WebSocketCall webSocketCall = WebSocketCall.create(mOkHttpClient, request);
        webSocketCall.enqueue(mWebSocketListener);
    }

    /**
     * Its methods run on OkHttp's threads, not on the thread of mHandler.
     */
    private WebSocketListener mWebSocketListener = new WebSocketListener() {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            ALog.d(TAG, "onOpen:socketClient open");
            mWebSocketClient = webSocket;
            isWsConning = false;
            isWsConned = true;
            reconnectTime = 0;
            // Sends everything queued while the connection was being made.
            requestWsRun();
        }

        @Override
        public void onFailure(IOException e, Response response) {
            ALog.e(TAG, "onError:" + e.toString());
            isWsConned = false;
            mIsPushOpened = false;
            // Trace: reconnectTime goes 0, 1, 2, 3 over three failures, each starting a new
            // attempt; the fourth failure sees 3 and gives up.
            if (reconnectTime < mClosedReconnectedTime) {//重连
                reconnecting = true;
                webSocketConnect();
                reconnectTime++;
            } else {
                reconnecting = false;
                mIsPushOpening = false;
                // Status "0" falls outside 200 to 299, so each queued callback treats this as a
                // failure.
                requestConnectError(new RowrawRes(
                        "0",
                        e.getMessage(),
                        e.getStackTrace()
                ));
            }
        }

        @Override
        public void onMessage(ResponseBody message) throws IOException {
            ALog.d(TAG, "onMessage receiver");

            final RowrawRes response = ApiRESTfulUtil
                    .byteBufferDecode(ByteBuffer.wrap(message.bytes()));

            ALog.d(TAG, "onMessage receiver message:" + response.toString());

            // Any other type is ignored.
            if (response.type.equals("response")) {
                responseWsRun(response);
            } else if (response.type.equals("request")) {
                // For example protocol "PUSH" is emitted as "protocol::push", which pushEventInit
                // listens for.
                emit("protocol::" + response.protocol.toLowerCase(), response);
            }
        }

        @Override
        public void onPong(Buffer payload) {
        }

        @Override
        public void onClose(int code, String reason) {
            ALog.i(TAG,"onClose=>reason message : "+reason+"code:"+code);
            isWsConning = false;
            isWsConned = false;
            mIsPushOpened = false;
            mIsPushOpening = false;
            // Clearing these lets the next requestWs start a new connection.
            reconnectTime = 0;

        }

    };


    /**
     * event 事件广播
     *
     * @param event
     * @param data
     */
    public void emit(String event, RowrawRes data) {
        data.whatType = "service";
        this.serverCommon.emit(event, data);
        // whatType is read after serverCommon.emit has run, so the event reaches the handler list
        // only if whatType is still "service" at that point.
        if (data.whatType != null && data.whatType.equals("service")) {
            emitApi(event, data);
        }
    }


    /**
     * 执行api操作
     */
    private void emitApi(String event, RowrawRes data) {
        for (int i = 0; i < eventEmitterRowrawResHandlerList.size(); i++) {
            try {
                EventEmitterRowrawResHandler callback = eventEmitterRowrawResHandlerList.get(i);
                callback.callback(event, data);
            } catch (Exception e) {
                try {
                    // A handler that throws is removed, and stepping i back keeps the handler that
                    // slides into slot i from being skipped.
                    eventEmitterRowrawResHandlerList.remove(i);
                    i--;
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * 注册广播
     */
    public void registerBroadcast() {
        // Guarded so the receiver is registered at most once; onDestroy relies on the same flag.
        if (!mHasRegisteredBroadcast) {
            registerReceiver(mNetReceiver, mNetWorkFilter);
            mHasRegisteredBroadcast = true;
        }
    }


    public void pushOpen() {
        this.mIsTryPushOpen = true;
        // A second call while OPEN is under way or push is already open sends nothing.
        if (!this.mIsPushOpened && !this.mIsPushOpening) {
            this.mIsPushOpening = true;
            this.registerBroadcast();
            Map<String, String> payload = new HashMap<String, String>();
            payload.put("bodytype", "buffer");
            requestWs(payload, "".getBytes(), "OPEN /v1_0/init PUSH/1.0", new RequestCallback() {
                @Override
                public void requestSuccess(RowrawRes msg) {
                    mIsPushOpened = true;
                    mPushOpenTryTimes = 0;
                    ApiRESTfulService.this.emit(PUSH_EVENT_PUSH_OPEN, msg);
                    ALog.d(TAG, "requestSuccess: pushOpen success");
                    mIsPushOpening = false;
                }

                @Override
                public void requestFail(RowrawRes msg) {
                    mIsPushOpened = false;
                    mIsPushOpening = false;
                    // Trace: failures with tries 0 and 1 each schedule a retry 500 ms later and
                    // count up to 2; the third failure sees 2, emits the error event and resets
                    // the count.
                    if (mPushOpenTryTimes < 2) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ApiRESTfulService.this.pushOpen();
                            }
                        }, 500);
                        mPushOpenTryTimes++;
                        ALog.d(TAG, "requestFail: pushOpenTry:try time:" + mPushOpenTryTimes);
                    } else {
                        ApiRESTfulService.this.emit(PUSH_EVENT_PUSH_OPEN_ERROR, msg);
                        mPushOpenTryTimes = 0;
                    }
                }
            });
        }
    }


    /**
     * WS事件
     */
    public void pushEventInit() {
        this.serverCommon.on("protocol::push", new EventEmitterRowrawResCallback() {
            @Override
            public void callback(RowrawRes data) {
                // Builds the event from the request, e.g. method "PING" and path "/v1_0/sign" give
                // "push::ping::/v1_0/sign".
                ApiRESTfulService.this.emit("push::" + data.method.toLowerCase() + "::" + data.path, data);
            }
        });

        this.serverCommon.on(WS_EVENT_SIGN, new EventEmitterRowrawResCallback() {
            @Override
            public void callback(RowrawRes data) {
                ApiRESTfulService.this.pushSignV1_0(data);
            }
        });

        this.serverCommon.on(WS_EVENT_HEARTBEAT, new EventEmitterRowrawResCallback() {
            @Override
            public void callback(RowrawRes data) {
            }
        });
    }

    private void reOpenPush() {
        // Skipped while an OPEN or a connection is already under way; otherwise the flags are
        // reset so pushOpen's request starts a new connection.
        if(!mIsPushOpening && !isWsConning){
            this.mIsPushOpened = false;
            this.mIsPushOpening = false;
            this.isWsConned = false;
            this.isWsConning = false;
            this.reconnectTime = 0;
            this.pushOpen();
        }
    }

    /**
     * @param time
     */
    private void pingWs(long time) {
        // Throttles to one ping per second, e.g. a tick at 10500 after a ping at 10000 sends
        // nothing.
        if (time - mLastPingWsTime >= 1000) {
            mLastPingWsTime = time;

            lastHeartbeatIsResp = false;

            Map<String, String> header = new HashMap<String, String>();
            String severStartLineString = "PING /v1_0/init PUSH/1.0";
            this.requestWs(header, "".getBytes(), severStartLineString,
                    new RequestCallback() {
                        @Override
                        public void requestSuccess(RowrawRes msg) {
                            lastHeartbeatIsResp = true;
                            long nowTime = System.currentTimeMillis();
                            // A ping that succeeds while push is closed reopens push over the socket
                            // it came back on.
                            if (!mIsPushOpened) {
                                pushOpen();
                            }
                            ALog.d(TAG, "pingWs()->requestSuccess:" + msg.bodyToString());
                        }

                        @Override
                        public void requestFail(RowrawRes msg) {
                            lastHeartbeatIsResp = true;
                            // mIsTryPushOpen keeps failed pings from opening push unless pushOpen
                            // has been called before.
                            if (mIsTryPushOpen) {
                                reOpenPush();
                            }

                            ALog.d(TAG, "pingWs()->requestFail:" + msg.bodyToString());
                        }
                    });
        }
    }



    /**
     * Only logs whether a network is available; it starts no connection.
     */
    private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
// 如果相等的话就说明网络状态发生了变化
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (mConnectivityManager.getActiveNetworkInfo() == null || !mConnectivityManager.getActiveNetworkInfo().isAvailable()) {
                    ALog.d(TAG, "NetworkReceiver 网络断开");
                } else {
                    ALog.d(TAG, "NetworkReceiver 网络连接");
                }
            }
        }
    };


    /**
     * push ping sign v1_0
     * 客户端响应
     *
     * @param rowrawRes
     */
    private synchronized void pushSignV1_0(RowrawRes rowrawRes) {
        final ApiCallback apiServerCallback = new ApiCallback() {
            @Override
            public void success(RowrawRes rowrawRes) {

            }

            @Override
            public void fail(RowrawRes rowrawRes) {

            }
        };
        // The server's sign request carries the target path, method, id and a JSON object of
        // headers, which are passed to getSign.
        apiServerCallback.path = rowrawRes.headers.get("path");
        apiServerCallback.method = rowrawRes.headers.get("method");
        apiServerCallback.request_id = rowrawRes.headers.get("request_id");
        apiServerCallback.headers = new Gson().fromJson(rowrawRes.headers.get("headers"), new TypeToken<Map<String, String>>() {
        }.getType());
        //计算sign
        this.serverCommon.getSign(apiServerCallback);
        // The server's request_id is put back into the reply headers so the server can match this
        // reply.
        apiServerCallback.headers.put("request_id", apiServerCallback.request_id);
        final RequestCallback requestWsCallback = new RequestCallback() {
            @Override
            public void requestSuccess(RowrawRes msg) {

            }

            @Override
            public void requestFail(RowrawRes msg) {

            }
        };

        requestWsCallback.add_time = String.valueOf(new Date().getTime());
        requestWsCallback.request_id = apiServerCallback.request_id;
        // A reply with an empty body, queued but not added to mRequestWsCallbacks, so no answer is
        // awaited; its empty callbacks only run if the connection fails.
        requestWsCallback.request_raw = ApiRESTfulUtil.joinDataHeaderAndDataBody("PUSH/1.0 200 OK",
                apiServerCallback.headers, "".getBytes());

        this.mRequestWsConnects.add(requestWsCallback);

        // Same send-or-connect step as requestWs, so the reply goes out with anything else queued.
        if (this.isWsConned) {
            requestWsRun();
        } else {
            if (!this.isWsConning) {
                this.isWsConning = true;
                webSocketConnect();
            }
        }
    }

    /**
     * 发送消息
     *
     * @param message
     */
    private void sendWsMessage(final byte[] message, final RequestCallback callback) {
        // The single-thread executor keeps frames in send order and off the caller's thread. A
        // send that throws IOException fails its request, which then waits for no answer.
        mSendMsgThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // If the client is null when the task runs, the frame is dropped and its request
                // stays pending with no callback.
                if (mWebSocketClient != null) {
                    try {
                        mWebSocketClient.sendMessage(RequestBody.create(WebSocket.BINARY, message));
                    } catch (IOException e) {
                        // Locked because this runs on the executor thread, while the other map
                        // users run under the service's monitor.
                        synchronized (ApiRESTfulService.this) {
                            mRequestWsCallbacks.remove(callback.request_id);
                        }
                        callback.requestFail(new RowrawRes("0", e.getMessage(), e.getStackTrace()));
                    }
                }
            }
        });
    }

    /**
     * Handlers are called by emitApi in the order they were added, and any handler that throws is
     * removed.
     */
    public void addHandlerEventEmitterCallback(EventEmitterRowrawResHandler eventEmitterRowrawResCallback) {
        eventEmitterRowrawResHandlerList.add(eventEmitterRowrawResCallback);
    }

}
