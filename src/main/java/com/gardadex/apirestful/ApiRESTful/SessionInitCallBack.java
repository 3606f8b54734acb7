/*
 * Callback pair for session setup; only the failure hook receives a RowrawRes.
 */
package com.gardadex.apirestful.ApiRESTful;

import com.gardadex.apirestful.Beans.RowrawRes;

/**
 * 注入的函数
 */
public abstract class SessionInitCallBack  {
    public abstract void  onSessionInitSucceed();

    public abstract void onSessionInitFail(RowrawRes rowrawRes);
}
