/*
 * Base for handlers that receive a RowrawRes through callback, tagged by type.
 */
package com.gardadex.apirestful.ApiRESTful;

import com.gardadex.apirestful.Beans.RowrawRes;

public abstract class ApiHandleMessage {
    public String type = "unknow";

    abstract public void callback(RowrawRes rowrawres);
}
