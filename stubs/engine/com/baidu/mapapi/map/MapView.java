package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK (a map renderer with its own sign-in, not served by any registry): the view that holds the map.
 */
public class MapView {
    private final BaiduMap map = new BaiduMap();

    public BaiduMap a() {
        return map;
    }
}
