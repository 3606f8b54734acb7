package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK (a map renderer with its own sign-in, not served by any registry): the map that overlays are put on.
 */
public class BaiduMap {
}
