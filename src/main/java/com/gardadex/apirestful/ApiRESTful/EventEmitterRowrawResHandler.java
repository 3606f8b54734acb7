/*
 * Handler binding an event name and a once flag to a callback that takes a RowrawRes.
 */
package com.gardadex.apirestful.ApiRESTful;

import com.gardadex.apirestful.Beans.RowrawRes;

public abstract class EventEmitterRowrawResHandler {

    public String event;
    public boolean isOnce = false;
    public abstract void callback(String eventMsg, RowrawRes mRequest);
}
