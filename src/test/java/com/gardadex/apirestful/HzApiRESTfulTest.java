/*
 * Robolectric tests that drive the REST module through its JSON-taking methods via call and
 * answered from ModuleTestBase, against the test backend, and then check the success or error
 * objects collected in Answers. They cover config and the single setters, session set-up and
 * renewal, the four verbs, and method-driven requests. The last test rebuilds the expected
 * Authorization signature on its own with the encode and hmac helpers.
 */
package com.gardadex.apirestful;

import com.gardadex.apirestful.ApiRESTful.ApiCallback;
import com.gardadex.apirestful.ApiRESTful.ApiRESTful;
import com.gardadex.apirestful.ApiRESTful.ApiRESTfulCommon;
import com.gardadex.apirestful.Beans.RowrawRes;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HzApiRESTfulTest extends ModuleTestBase {
    private HzApiRESTful module;

    @Before
    public void makeModule() {
        module = new HzApiRESTful(webView);
    }

    private void configure() throws Exception {
        // Points the module at the test backend with card "card-7" and header prefix "x-t-"; later
        // assertions read that card back from getSessionData.
        call(module, "config", "{\"model_url\":\"" + backend.url("") + "\",\"session_card\":\"card-7\",\"prefix\":\"x-t-\"}");
    }

    /**
     * Fails with the collected errors unless exactly one success came back, then returns that
     * success.
     */
    private JSONObject success(Answers answers) {
        assertEquals("errors: " + answers.errors, 1, answers.successes.size());
        return answers.successes.get(0);
    }

    @Test
    public void configNeedsModelUrlAndStoresTheOthers() throws Exception {
        Answers missing = call(module, "config", "{\"session_card\":\"c\"}");
        // Without model_url the call is answered with error_code "1".
        assertEquals("1", missing.errors.get(0).getString("error_code"));

        Answers answers = call(module, "config", "{\"model_url\":\"http://h.test\",\"session_card\":\"c\",\"prefix\":\"x-p-\",\"session_path\":\"/s/init\"}");
        success(answers);
        // The values land in the ApiRESTful singleton, so getApiRESTful shows what config stored.
        ApiRESTful apiRESTful = ApiRESTful.getApiRESTful();
        assertEquals("http://h.test", apiRESTful.getModelUrl());
        assertEquals("x-p-", apiRESTful.getHeadersPrefix());
        assertEquals("/s/init", apiRESTful.getSessionInitPath());
    }

    @Test
    public void singleSettersAnswerSuccessWithAValueAndCodeOneWhenEmpty() throws Exception {
        String[][] setters = {{"setBaseUrl", "model_url"}, {"setSessionCardId", "session_card"},
                {"setHeadersPrefix", "prefix"}, {"setSessionInitPath", "session_path"}};
        for (String[] setter : setters) {
            success(call(module, setter[0], "{\"" + setter[1] + "\":\"/v\"}"));
            // An empty value is answered with code "1" and is expected to leave the stored value
            // alone, since "/v" is still read back after the loop.
            assertEquals(setter[0], "1", call(module, setter[0], "{\"" + setter[1] + "\":\"\"}").errors.get(0).getString("error_code"));
        }
        assertEquals("/v", ApiRESTful.getApiRESTful().getModelUrl());
        assertEquals("/v", ApiRESTful.getApiRESTful().getSessionInitPath());
    }

    @Test
    public void sessionInitStoresTheSessionThatGetSessionDataAnswers() throws Exception {
        configure();
        success(answered(module, "sessionInit", "{}"));
        JSONObject data = success(call(module, "getSessionData", "{}"));
        // Session id and key are expected to be 32 characters long, and the expiry is in Unix
        // seconds later than now.
        assertEquals(32, data.getString("session_Id").length());
        assertEquals(32, data.getString("session_key").length());
        assertEquals("card-7", data.getString("card_Id"));
        assertTrue(data.getLong("session_expires_time") > System.currentTimeMillis() / 1000);
    }

    @Test
    public void getPostPutDeleteAnswerTheBackEndsJson() throws Exception {
        configure();
        assertEquals("hello", success(answered(module, "post", "{\"path\":\"/v1/note\",\"data\":{\"title\":\"hello\"}}")).getString("title"));
        assertEquals("hello", success(answered(module, "get", "{\"path\":\"/v1/note\",\"query\":{\"page\":\"2\",\"size\":10}}")).getString("title"));
        assertEquals("2 b", success(answered(module, "put", "{\"path\":\"/v1/note\",\"data\":{\"title\":\"2 b\"}}")).getString("title"));
        assertEquals("2 b", success(answered(module, "delete", "{\"path\":\"/v1/note\"}")).getString("title"));
        // After delete, a get is answered as an error that carries the backend's status code and
        // status text.
        JSONObject gone = answered(module, "get", "{\"path\":\"/v1/note\"}").errors.get(0);
        assertEquals("404", gone.getString("error_code"));
        assertEquals("NOT_FOUND", gone.getString("status_text"));
        // Exactly one GET carries the query, written in the order given with the number as text:
        // page=2&size=10.
        assertEquals(1, logged("GET /v1/note?page=2&size=10"));
    }

    @Test
    public void apiAndQueryApiTakeTheVerbFromMethod() throws Exception {
        configure();
        assertEquals("1", success(answered(module, "api", "{\"method\":\"post\",\"path\":\"/v1/a\",\"data\":{\"x\":\"1\"}}")).getString("x"));
        assertEquals("1", success(answered(module, "queryApi", "{\"method\":\"get\",\"path\":\"/v1/a\"}")).getString("x"));
        assertEquals(1, logged("POST /v1/a"));
        assertEquals(1, logged("GET /v1/a"));
        // A missing method, or one outside the supported verbs such as patch, is answered with
        // code "1".
        assertEquals("1", call(module, "api", "{\"path\":\"/v1/a\"}").errors.get(0).getString("error_code"));
        assertEquals("1", call(module, "queryApi", "{\"method\":\"patch\",\"path\":\"/v1/a\"}").errors.get(0).getString("error_code"));
    }

    @Test
    public void aRefusedSessionIsRenewedAndTheRequestSentOnce() throws Exception {
        configure();
        success(answered(module, "put", "{\"path\":\"/v1/b\",\"data\":{\"y\":\"1\"}}"));
        // After every session is dropped on the backend side, the next request is refused.
        backend.dropSessions();
        assertEquals("1", success(answered(module, "get", "{\"path\":\"/v1/b\"}")).getString("y"));
        // One init came with the earlier put, and the second renews the session after the refusal.
        // The GET goes out once and is refused, then goes once more, with no further retry.
        assertEquals(2, logged("GET /session/init"));
        assertEquals(2, logged("GET /v1/b"));
    }

    @Test
    public void aFailedSessionInitIsAnsweredAndALaterOneSendsAgain() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port, which closes again at the end of the try, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        call(module, "setBaseUrl", "{\"model_url\":\"http://127.0.0.1:" + closedPort + "\"}");
        Answers session = call(module, "sessionInit", "{}");
        Answers waiting = call(module, "get", "{\"path\":\"/v1/c\"}");
        // Both the session init and the request queued behind it must be answered; runUntil gives
        // up after 10000 ms.
        services.runUntil(() -> session.count() > 0 && waiting.count() > 0, 10000);
        // A connection failure is reported with error_code "0", both for the init and for the
        // waiting request.
        assertEquals("0", session.errors.get(0).getString("error_code"));
        assertEquals("0", waiting.errors.get(0).getString("error_code"));

        configure();
        success(answered(module, "sessionInit", "{}"));
        ApiRESTfulCommon stale = new ApiRESTfulCommon();
        // Four failed inits on a fresh instance with no session; sessionInitRun must still return
        // headers whose authorization has "0" as its third field.
        for (int i = 0; i < 4; i++) {
            stale.sessionInitFail(new RowrawRes());
        }
        assertEquals("0", stale.sessionInitRun().get("authorization").split("/")[2]);
    }

    @Test
    public void theSignatureCoversMethodPathSortedQueryAndTheFourHeaders() throws Exception {
        ApiRESTfulCommon common = new ApiRESTfulCommon();
        // The port is taken from the URL, while the canonical text signs the host without the
        // port.
        common.modelUrl = "http://h.test:8080";
        common.sessionId = "sid";
        common.sessionKey = "key";
        common.cardId = "card";
        // The query inside path and the data map are merged, sorted by key (k, y, z), trimmed and
        // encoded: " 2 3" becomes "2%203" and "v/w" becomes "v%2Fw".
        ApiCallback get = request("get", "/a b/c?z=1&y= 2 3", Map.of("k", "v/w"));
        // The lowercase authorization is expected to give way to a generated Authorization, and
        // header names and values are trimmed.
        get.headers = new HashMap<>(Map.of("authorization", "old", " X-Extra ", " e "));
        common.getSign(get);
        assertEquals("/a b/c", get.path);
        assertEquals("k=v%2Fw&y=2%203&z=1", get.query);
        // A GET carries its data in the query and sends an empty body.
        assertEquals(0, get.body.length);
        assertEquals("e", get.headers.get("X-Extra"));
        assertEquals(8080, get.port);
        String[] auth = get.headers.get("Authorization").split("/");
        // Authorization splits on "/" into eight fields. The first four are the tag, request id,
        // session id and card id. The next two only enter the signing key. The last two are the
        // signed header names and the signature.
        assertEquals("app-auth-v2,rid,sid,card", String.join(",", auth[0], auth[1], auth[2], auth[3]));
        assertEquals("host", auth[6]);
        // The first six fields, joined by "/", are HMACed under the session key; that lowercase
        // hex string then keys the HMAC over the canonical text.
        String signingKey = hmac(String.join("/", auth[0], auth[1], auth[2], auth[3], auth[4], auth[5]), "key");
        // Canonical text is the upper-case method, the path encoded with slashes kept, the sorted
        // query, then one lowercase name:value line per signed header; a GET signs only host.
        assertEquals(hmac("GET\n/a%20b/c\nk=v%2Fw&y=2%203&z=1\nhost:h.test", signingKey), auth[7]);

        ApiCallback post = request("post", "/p", Map.of("k", "v"));
        common.getSign(post);
        // For POST the data becomes the form-encoded body, and the query stays empty.
        assertEquals("", post.query);
        assertEquals("k=v", new String(post.body, StandardCharsets.UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(post.body)), post.headers.get("Content-Md5"));
        String[] postAuth = post.headers.get("Authorization").split("/");
        assertEquals(4, postAuth[6].split(";").length);
        String signingKeyPost = hmac(String.join("/", postAuth[0], postAuth[1], postAuth[2], postAuth[3], postAuth[4], postAuth[5]), "key");
        // The signed headers are content-length, content-md5, content-type and host, in sorted
        // order with encoded values. The empty line stands for the empty query, and the body "k=v"
        // is 3 bytes long.
        String canonical = "POST\n/p\n\ncontent-length:3\ncontent-md5:" + encode(post.headers.get("Content-Md5"))
                + "\ncontent-type:" + encode(post.headers.get("Content-Type")) + "\nhost:h.test";
        assertEquals(hmac(canonical, signingKeyPost), postAuth[7]);
    }

    /**
     * Used here only on the Content-Md5 and Content-Type values, which are ASCII, so each byte
     * stands for its own char.
     */
    private static String encode(String value) {
        StringBuilder sb = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) b;
            sb.append(Character.isLetterOrDigit(c) || "-_.~".indexOf(c) > -1 ? String.valueOf(c) : String.format("%%%02X", b));
        }
        return sb.toString();
    }

    private static ApiCallback request(String method, String path, Map<String, Object> data) {
        // The callbacks are empty because getSign is checked only for how it rewrites the request
        // fields.
        ApiCallback callback = new ApiCallback() {
            @Override
            public void success(RowrawRes rowrawres) {
            }

            @Override
            public void fail(RowrawRes rowrawres) {
            }
        };
        callback.request_id = "rid";
        callback.method = method;
        callback.path = path;
        callback.data = new HashMap<>(data);
        return callback;
    }

    /**
     * Lowercase hex, the same form the signature field carries.
     */
    private static String hmac(String data, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
