/*
 * Describes one API request and receives its outcome. ApiRESTfulCommon.getSign rewrites method,
 * path, query, port, protocol, data, headers and body in place, starting from these defaults.
 * Subclasses get the result through success or fail.
 */
package com.gardadex.apirestful.ApiRESTful;

import com.gardadex.apirestful.Beans.RowrawRes;

import java.util.HashMap;
import java.util.Map;

public abstract class ApiCallback {
    public boolean isActivityRun = false;

    public String request_id;
    public String method = "GET";
    public String path = "/";
    public String query = "";
    public int port = 80;
    public String protocol = "http";
    public Map<String,Object> data = new HashMap<String,Object>();
    public Map<String,String> headers = new HashMap<String,String>();

    public byte[] body = "".getBytes();
    public Map<String,Object> getParams = new HashMap<String,Object>();

    abstract public void success(RowrawRes rowrawres);

    abstract public void fail(RowrawRes rowrawres);
}
