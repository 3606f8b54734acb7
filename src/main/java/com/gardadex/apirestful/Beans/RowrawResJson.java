package com.gardadex.apirestful.Beans;

/**
 * The error fields of a JSON response body, as Gson reads them.
 */
public class RowrawResJson {
    private String error_id;
    private String msg;

    public String getError_id() {
        return error_id;
    }

    public String getMsg() {
        return msg;
    }
}
