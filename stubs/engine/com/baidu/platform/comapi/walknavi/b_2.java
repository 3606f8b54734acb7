package com.baidu.platform.comapi.walknavi;

import com.baidu.mapapi.map.MapView;

/**
 * Stand-in for the Baidu map SDK (a map renderer with its own sign-in, not served by any registry): the walk-navigation engine, which holds the map view.
 */
public class b_2 {
    private static final b_2 INSTANCE = new b_2();
    private final MapView mapView = new MapView();

    public static b_2 a() {
        return INSTANCE;
    }

    public MapView I() {
        return mapView;
    }
}
