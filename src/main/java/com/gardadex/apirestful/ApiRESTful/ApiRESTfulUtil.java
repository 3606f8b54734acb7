/*
 * Produces the encoded and hashed pieces that request signing needs, and packs and unpacks the
 * text frames sent over the WebSocket. joinDataHeaderAndDataBody writes a frame. byteBufferDecode
 * reads a frame back into a RowrawRes, and readProtocol splits out its protocol and version. Every
 * method is static, and the class keeps no state beyond its two constants.
 */
package com.gardadex.apirestful.ApiRESTful;

import com.gardadex.apirestful.Beans.RowrawRes;
import com.gardadex.uploadfile.utils.FileTool;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signing helpers for ApiRESTfulCommon.getSign, and the frame format that ApiRESTfulService sends
 * and reads over its WebSocket: a start line, one "name: value" line a header, an empty line, then
 * the body, lines ending in CRLF.
 */
public class ApiRESTfulUtil {
    /**
     * Ends each frame line; two in a row mark where the head stops and the body starts.
     */
    private static final String CL = "\r\n";
    /**
     * Punctuation that encode keeps as is, beside ASCII letters and digits; it is tested with
     * indexOf.
     */
    private static final String UNRESERVED = "-_.~";

    /**
     * A card id is any text that is not null or blank.
     */
    public static boolean isCardId(String cardId) {
        return cardId != null && !cardId.trim().isEmpty();
    }

    /**
     * Percent-encodes every UTF-8 byte but letters, digits and "-_.~".
     */
    public static String urlEncode(String str) {
        return encode(str, UNRESERVED);
    }

    /**
     * Same escaping, but '/' is also kept so a path keeps its segments: "/a b/c" gives "/a%20b/c".
     */
    public static String urlEncodeExceptSlash(String str) {
        return encode(str, UNRESERVED + "/");
    }

    private static String encode(String str, String keep) {
        StringBuilder sb = new StringBuilder();
        // String.valueOf turns a null input into the text "null" instead of throwing. Each UTF-8
        // byte is tested on its own. Masking with 0xFF maps the bytes of multi-byte characters to
        // 0x80–0xFF, which match no kept character, so they are always escaped: "é" gives
        // "%C3%A9".
        for (byte b : String.valueOf(str).getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || keep.indexOf(c) > -1) {
                sb.append(c);
            } else {
                // Uppercase two-digit hex; a space becomes "%20", never "+".
                sb.append('%').append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }

    /**
     * Lowercase hex HMAC-SHA256 of data under key.
     */
    public static String encodeHmacSHA256(byte[] data, byte[] key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return FileTool.byteArrayToHexString(mac.doFinal(data));
    }

    /**
     * Base64 of the body's MD5, on one line, as a header takes it.
     */
    public static String getMD5ToBase64(byte[] body) {
        try {
            // MD5 gives 16 bytes, so the result is always 24 characters ending in "==". The catch
            // only turns the checked exception into an unchecked one, since every Java platform
            // must offer MD5.
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * "key=value" pairs, both encoded, joined by "&".
     */
    public static String buildParams(Map<String, Object> params) {
        List<String> pairs = new ArrayList<>();
        // Pairs follow the map's iteration order and are not sorted, so a caller that needs a
        // fixed order must pass an ordered map. A null value is written as "null", and an empty
        // map gives "".
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            pairs.add(urlEncode(entry.getKey()) + "=" + urlEncode(String.valueOf(entry.getValue())));
        }
        return listArrayToString(pairs, "&");
    }

    /**
     * Compares with equals and returns -1 when the value is absent.
     */
    public static int arrayIndexOf(String[] array, String value) {
        return Arrays.asList(array).indexOf(value);
    }

    public static String arrayToString(String[] array, String separator) {
        return String.join(separator, array);
    }

    public static String listArrayToString(List<String> list, String separator) {
        return String.join(separator, list);
    }

    public static String listToString(List<String> list, char separator) {
        return listArrayToString(list, String.valueOf(separator));
    }

    /**
     * Headers follow the map's iteration order, and the head is encoded as UTF-8 before the raw
     * body bytes are appended. A null body throws NullPointerException. Example: "PING /v1_0/sign
     * PUSH/1.0", {a=1} and body "x" give "PING /v1_0/sign PUSH/1.0\r\na: 1\r\n\r\nx".
     */
    public static byte[] joinDataHeaderAndDataBody(String startLine, Map<String, String> headers, byte[] body) {
        StringBuilder head = new StringBuilder(startLine).append(CL);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            head.append(entry.getKey()).append(": ").append(entry.getValue()).append(CL);
        }
        head.append(CL);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
        out.write(headBytes, 0, headBytes.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /**
     * Reads a frame back. "PUSH/1.0 200 OK" is a response; "PING /v1_0/sign PUSH/1.0" a request.
     */
    public static RowrawRes byteBufferDecode(ByteBuffer buffer) {
        // Consumes every remaining byte, so the buffer's position ends at its limit.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        // ISO-8859-1 maps each byte to exactly one char, so indexes in text are byte offsets. That
        // is why headEnd + 4 (the two CRLFs) points at the body's first byte, even when the head
        // holds multi-byte UTF-8.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        int headEnd = text.indexOf(CL + CL);
        String head = headEnd < 0 ? text : text.substring(0, headEnd);
        // Without a blank line the whole frame counts as head and the body is empty.
        int bodyStart = headEnd < 0 ? bytes.length : headEnd + 4;

        RowrawRes res = new RowrawRes();
        // Only the head is re-decoded as UTF-8, for reading header text; the body stays as raw
        // bytes.
        String[] lines = new String(head.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).split(CL);
        res.startSource = lines[0];
        // The split stops at three parts, so a status text with spaces stays whole. An empty frame
        // gives one empty part and is read as a request with method "", path "/" and protocol "".
        String[] parts = lines[0].split(" ", 3);
        if (parts[0].contains("/")) {
            res.type = "response";
            readProtocol(res, parts[0]);
            res.status = parts.length > 1 ? parts[1] : "0";
            res.statusText = parts.length > 2 ? parts[2] : "";
        } else {
            res.type = "request";
            res.method = parts[0];
            res.path = parts.length > 1 ? parts[1] : "/";
            readProtocol(res, parts.length > 2 ? parts[2] : "");
        }
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Lines with no colon, or with one in first place, are skipped. Splitting at the first
            // colon lets values hold colons. A repeated name keeps its last value in headers,
            // while headersRaw gets every line.
            if (colon > 0) {
                res.headersRaw.add(lines[i]);
                res.headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        res.body = Arrays.copyOfRange(bytes, bodyStart, bytes.length);
        return res;
    }

    private static void readProtocol(RowrawRes res, String protocolVersion) {
        // "PUSH/1.0" gives protocol "PUSH" and version [1, 0]; "HTTP/2" gives [2, 0]. With no
        // slash the whole text becomes the protocol and version is left untouched.
        int slash = protocolVersion.indexOf('/');
        res.protocol = slash < 0 ? protocolVersion : protocolVersion.substring(0, slash);
        if (slash > -1) {
            String[] version = protocolVersion.substring(slash + 1).split("\\.");
            try {
                res.version = new Integer[]{Integer.valueOf(version[0]), version.length > 1 ? Integer.valueOf(version[1]) : 0};
            } catch (NumberFormatException e) {
                res.version = new Integer[]{1, 0};
            }
        }
    }
}
