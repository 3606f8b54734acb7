/*
 * Tests the module's service mode, where session init, requests and push messages travel as frames
 * over one socket to the in-process back end instead of as plain HTTP, and also tests the frame
 * codec and the listener registry on their own. Each test relies on the base setup having started
 * the back end and cleared the singletons. The tests drive the app with services.runUntil and
 * runFor, then read the back end's log lines to see which transport each call used. Results and
 * Events gather callbacks into copy-on-write lists that the test reads while the app is still
 * running.
 */
package com.gardadex.apirestful;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.gardadex.apirestful.ApiRESTful.ApiCallback;
import com.gardadex.apirestful.ApiRESTful.ApiRESTful;
import com.gardadex.apirestful.ApiRESTful.ApiRESTfulCommon;
import com.gardadex.apirestful.ApiRESTful.ApiRESTfulService;
import com.gardadex.apirestful.ApiRESTful.ApiRESTfulUtil;
import com.gardadex.apirestful.ApiRESTful.EventEmitterRowrawResCallback;
import com.gardadex.apirestful.ApiRESTful.RequestCallback;
import com.gardadex.apirestful.ApiRESTful.SessionInitCallBack;
import com.gardadex.apirestful.Beans.RowrawRes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceModeTest extends ModuleTestBase {
    /**
     * One client for the test's own direct HTTP calls to the back end, kept apart from the
     * module's traffic.
     */
    private final OkHttpClient http = new OkHttpClient();

    /**
     * Records the body text of every push frame delivered to the listener, in arrival order.
     */
    private static class Events extends EventEmitterRowrawResCallback {
        final List<String> bodies = new CopyOnWriteArrayList<>();

        @Override
        public void callback(RowrawRes rowrawRes) {
            bodies.add(rowrawRes.bodyToString());
        }
    }

    /**
     * Sorts each request's outcome into successes or fails, so a wait can end on either one.
     */
    private static class Results extends ApiCallback {
        final List<RowrawRes> successes = new CopyOnWriteArrayList<>();
        final List<RowrawRes> fails = new CopyOnWriteArrayList<>();

        @Override
        public void success(RowrawRes rowrawres) {
            successes.add(rowrawres);
        }

        @Override
        public void fail(RowrawRes rowrawres) {
            fails.add(rowrawres);
        }
    }

    /**
     * Posts straight to the back end, bypassing the module, and returns the answer's body as text;
     * execute blocks until the answer arrives.
     */
    private String post(String path, RequestBody body) throws Exception {
        return http.newCall(new Request.Builder().url(backend.url(path)).post(body).build()).execute().body().string();
    }

    @Test
    public void requestsSessionAndPushGoOverTheServicesSocket() throws Exception {
        // The delegate's start in setup already made an instance; clearing it again lets
        // getApiRESTful(app, true) build a fresh service-mode one.
        reset(ApiRESTful.class, "apiRESTful");
        ApiRESTful api = ApiRESTful.getApiRESTful(app, true);
        // The model URL is the back end's root, and push uses its /ws path on the same server.
        api.setModelUrl(backend.url(""));
        api.setPushWs(backend.url("/ws"));
        api.setAutoToWs(true);
        List<Boolean> session = new CopyOnWriteArrayList<>();
        api.sessionInit(new SessionInitCallBack() {
            public void onSessionInitSucceed() {
                session.add(true);
            }

            public void onSessionInitFail(RowrawRes rowrawRes) {
                session.add(false);
            }
        });
        // Session init must succeed before any request is sent; [true] also shows the callback
        // fired exactly once.
        services.runUntil(() -> !session.isEmpty(), 10000);
        assertEquals(List.of(true), session);
        Results posted = new Results();
        Results got = new Results();
        // The get can only read back the title if the post was handled first, which is why each
        // call waits for its answer.
        api.post("/v1/n", new HashMap<>(Map.of("title", "by socket")), posted);
        services.runUntil(() -> posted.successes.size() + posted.fails.size() > 0, 10000);
        api.get("/v1/n", got);
        services.runUntil(() -> got.successes.size() + got.fails.size() > 0, 10000);
        assertEquals("by socket", new JSONObject(got.successes.get(0).bodyToString()).getString("title"));
        assertEquals(1, logged("FRAME GET /session/init APIMODELPROXY/1.0 for http://127.0.0.1:" + backend.url("").split(":")[2]));
        // No plain HTTP GET for /v1/n was logged, so the request travelled by socket.
        assertEquals(0, logged("HTTP GET /v1/n"));
        services.runFor(5500); // a heartbeat ping answered while push is closed reopens it on this socket
        assertEquals(1, logged("HTTP GET /ws"));

        Events news = new Events();
        Events once = new Events();
        // on keeps the listener for every matching event, while once drops it after the first; the
        // event name joins its parts with "::".
        api.on("push::push::/v1_0/news", news);
        api.once("push::push::/v1_0/news", once);
        api.pushOpen();
        api.pushOpen();
        // The test waits for the push OPEN frame and then 200 ms more, so the subscription is in
        // place before anything is posted.
        services.runUntil(() -> logged("FRAME OPEN /v1_0/init PUSH/1.0") > 0, 10000);
        services.runFor(200);
        // "sent":1 shows a single push connection received the message, even though pushOpen was
        // called twice.
        assertEquals("{\"sent\":1}", post("/push/v1_0/news", RequestBody.create(MediaType.parse("text/plain"), "first")));
        post("/push/v1_0/news", RequestBody.create(MediaType.parse("text/plain"), "second"));
        services.runUntil(() -> news.bodies.size() == 2, 10000);
        assertEquals(List.of("first", "second"), news.bodies);
        assertEquals(List.of("first"), once.bodies);

        // The signing answer for a push path and method must carry an Authorization value in the
        // app-auth-v2 scheme; the whole JSON serves as the failure message.
        JSONObject signed = new JSONObject(post("/push-sign", new FormBody.Builder().add("path", "/v1_0/x").add("method", "GET").build()));
        assertTrue(signed.toString(), signed.getString("Authorization").startsWith("app-auth-v2/"));

        // Counts registered receivers for connectivity changes; exactly one must exist at this
        // point.
        int receivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            receivers += wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION) ? 1 : 0;
        }
        assertEquals(1, receivers);

        api.setConfigDir("/other");
        assertEquals("/other", api.getConfigDir());

        // Destroying the service must raise nothing on any thread in the next 300 ms. Afterwards a
        // push reaches no connection ("sent":0), so push was closed.
        assertEquals(List.of(), uncaughtWhile(() -> services.get(ApiRESTfulService.class).onDestroy(), 300));
        assertEquals("{\"sent\":0}", post("/push/v1_0/news", RequestBody.create(MediaType.parse("text/plain"), "third")));
    }

    /** What escapes on any thread while the action runs and the app then runs for the time. */
    private List<Throwable> uncaughtWhile(Runnable action, long millis) {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Only exceptions that reach the default handler are captured; a thread that has its own
        // handler bypasses it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            action.run();
            services.runFor(millis);
        } finally {
            // The previous handler is restored even if the action throws, so later tests are
            // unaffected.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        return uncaught;
    }

    @Test
    public void framesAreReadBackIntoStartLineHeadersAndBody() {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("request_id", "r1");
        headers.put("headers", "{\"Authorization\":\"a:b\"}");
        // The body holds a CRLF blank line of its own, which must come back whole rather than be
        // taken as the end of the headers. LinkedHashMap fixes header order, which headersRaw
        // keeps as "name: value" lines.
        RowrawRes request = ApiRESTfulUtil.byteBufferDecode(ByteBuffer.wrap(
                ApiRESTfulUtil.joinDataHeaderAndDataBody("PING /v1_0/sign PUSH/1.0", headers, "body\r\n\r\nrest".getBytes())));
        // A start line that begins with a method decodes as a request, with method, path and
        // protocol split out.
        assertEquals("request", request.type);
        assertEquals("PING", request.method);
        assertEquals("/v1_0/sign", request.path);
        assertEquals("PUSH", request.protocol);
        assertEquals("{\"Authorization\":\"a:b\"}", request.headers.get("headers"));
        assertEquals(List.of("request_id: r1", "headers: {\"Authorization\":\"a:b\"}"), request.headersRaw);
        assertEquals("body\r\n\r\nrest", request.bodyToString());

        // A start line that begins with protocol/version decodes as a response: "1.0" becomes two
        // version numbers, the code becomes 403, and the status text is everything after the code,
        // spaces included.
        RowrawRes response = ApiRESTfulUtil.byteBufferDecode(ByteBuffer.wrap(
                ApiRESTfulUtil.joinDataHeaderAndDataBody("APIMODELPROXY/1.0 403 Forbidden Here", Map.of("request_id", "r2"), new byte[0])));
        assertEquals("response", response.type);
        assertEquals("APIMODELPROXY", response.protocol);
        assertEquals("1.0", response.version[0] + "." + response.version[1]);
        assertEquals(403, (int) response.getCode());
        assertEquals("Forbidden Here", response.statusText);
        assertEquals("APIMODELPROXY/1.0 403 Forbidden Here", response.startSource);
        assertEquals("r2", response.headers.get("request_id"));
        // An empty body decodes to an empty string.
        assertEquals("", response.bodyToString());
    }

    @Test
    public void listenersOnOnceOffAndRemoveListener() {
        ApiRESTfulCommon common = new ApiRESTfulCommon();
        Events on = new Events();
        Events once = new Events();
        Events other = new Events();
        // A String[] of parts registers the same event as the joined name "push::a".
        common.on(new String[]{"push", "a"}, on);
        common.once("push::a", once);
        common.on("push::b", other);
        common.emit("push::a", frame("1"));
        common.emit("push::a", frame("2"));
        assertEquals(List.of("1", "2"), on.bodies);
        assertEquals(List.of("1"), once.bodies);

        // removeListener detaches by listener object, while off detaches every listener of an
        // event name.
        common.removeListener(on);
        common.emit("push::a", frame("3"));
        assertEquals(2, on.bodies.size());
        common.off("push::b");
        common.emit("push::b", frame("4"));
        assertEquals(0, other.bodies.size());
    }

    /**
     * Builds a frame with only a body, since that is all Events reads.
     */
    private static RowrawRes frame(String body) {
        RowrawRes res = new RowrawRes();
        res.body = body.getBytes();
        return res;
    }

    @Test
    public void queuedRequestsFailOnceTheSocketCannotConnect() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket yields a port that was free and has nothing
        // listening once closed.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        app.startService(new Intent(app, ApiRESTfulService.class));
        ApiRESTfulService service = services.get(ApiRESTfulService.class);
        // Pointing push at that port makes the socket connect fail.
        service.getServerCommon().pushWs = "http://127.0.0.1:" + closedPort + "/ws";
        List<RowrawRes> failed = new CopyOnWriteArrayList<>();
        for (String path : new String[]{"/a", "/b"}) {
            service.requestWs(new HashMap<>(), new byte[0], "GET " + path + " APIMODELPROXY/1.0", new RequestCallback() {
                public void requestSuccess(RowrawRes rowrawRes) {
                }

                public void requestFail(RowrawRes rowrawRes) {
                    failed.add(rowrawRes);
                }
            });
        }
        // Both requests queued behind the failed connect must fail; status "0" means no HTTP
        // status was received.
        services.runUntil(() -> failed.size() == 2, 10000);
        assertEquals(2, failed.size());
        assertEquals("0", failed.get(0).status);
        // After pushOpen, the heartbeat's failed ping (5 s on) reopens push from inside the failure.
        assertEquals(List.of(), uncaughtWhile(service::pushOpen, 6000));
    }
}
