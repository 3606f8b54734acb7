/*
 * Abstract holder for a request's success and failure handlers, stamped with its creation time
 * when it is constructed.
 */
package com.gardadex.apirestful.ApiRESTful;

import com.gardadex.apirestful.Beans.RowrawRes;

import java.util.Date;

/**
 * 注入的函数
 */
public abstract class RequestCallback {
    public String request_id = ""; //请求所带的ID
    public  byte[] request_raw = null; //请求所带的原始信息
    public String add_time = ""; //请求所带的时间
    /**
     * add_time is whole seconds since the epoch, stored as a string; a getTime() of 12,345,678 ms
     * gives "12345".
     */
    public RequestCallback() {
        add_time = String.valueOf(new Date().getTime() / 1000);
    }

    /**
     * 请记得用try catch 包围数据
     */
    public abstract void requestSuccess(RowrawRes rowrawRes);

    //失败数据
    public abstract void requestFail(RowrawRes rowrawRes);


}
