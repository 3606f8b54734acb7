/*
 * Callback with success and fail hooks that take no arguments, so a failure carries no details.
 */
package com.gardadex.apirestful.ApiRESTful;

/**
 * 服务绑定的状态回调
 */
public interface ServiceBindCallback {
   void success();
   void fail();
}
