/*
 * Mutable record of one HTTP-style result: protocol, path, method and version, headers as both a
 * map and raw lines, a byte body, status and error text, a callback id and an optional stack
 * trace. Both constructors run init, so the header collections are never null after construction,
 * and status defaults to "0".
 */
package com.gardadex.apirestful.Beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RowrawRes {

    public String whatType = "";

    public String startSource;

    public byte[] body = null;

    public StackTraceElement stack[];

    public Map<String, String> headers;

    public List<String> headersRaw;

    public String type;

    public String protocol;

    public String path;

    public String method;

    public String status;

    public String statusText;

    public String errorMsg;

    /**
     * init replaces this two-slot array with {1, 0}, which toString prints as 1.0.
     */
    public Integer[] version = new Integer[2];

    public String callback_id;

    public RowrawRes() {
        init();
    }

    private void init() {
        this.headers = new HashMap<String, String>();
        this.headersRaw = new ArrayList<String>();
        this.type = "response";
        this.protocol = "unknow";
        this.path = "";
        this.status = "0";
        this.statusText = "";
        this.errorMsg = "unknow error";
        this.version = new Integer[]{1, 0};
        this.callback_id = "";

    }


    /**
     * Status and text are set after init, so they override its defaults.
     */
    public RowrawRes(String status, String statusText, StackTraceElement stack[]) {
        init();
        this.stack = stack;
        this.status = status;
        this.statusText = statusText;

    }


    public String bodyToString() {

        if (this.body == null) {
            return "";
        } else {
            // Decoded with the platform default charset.
            return new String(this.body);
        }

    }

    public String getErrorMsg() {
        return this.errorMsg;
    }

    /**
     * Parses status, so a non-numeric status such as "OK" throws NumberFormatException; the
     * default "0" gives 0.
     */
    public Integer getCode() {
        return Integer.valueOf(this.status);
    }


    /**
     * Labels run together without separators, and fields that were never set, such as method,
     * print as null.
     */
    public String toString() {
        String str = "";
        {
            str += "startSource :" + startSource;

            str += "map headers : " + headers.toString();
            str += "list headers :" + headersRaw.toString();
            str += "protocol :" + protocol;
            str += "status :" + status;
            str += "statusText :" + statusText;
            str += "path :" + path;
            str += "method :" + method;
            str += "version :" + version[0] + "." + version[1];
            str += "\r\n body : " + bodyToString();
        }
        return str;
    }
}
