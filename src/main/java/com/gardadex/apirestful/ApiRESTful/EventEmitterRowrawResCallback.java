package com.gardadex.apirestful.ApiRESTful;

import com.gardadex.apirestful.Beans.RowrawRes;

/**
 * A listener of the event emitter in ApiRESTfulCommon. on and once set event and isOnce.
 */
public abstract class EventEmitterRowrawResCallback {

    public String event;
    public boolean isOnce = false;
    public abstract void callback(RowrawRes rowrawRes);
}
