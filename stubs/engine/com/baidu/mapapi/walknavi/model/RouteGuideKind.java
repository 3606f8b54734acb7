package com.baidu.mapapi.walknavi.model;

/**
 * Stand-in for the Baidu map SDK (a map renderer with its own sign-in, not served by any registry): the kinds of route-guide turn that a marker shows.
 */
public enum RouteGuideKind {
    FRONT, LEFT, RIGHT
}
