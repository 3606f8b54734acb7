package com.baidu.platform.comapi.walknavi.g.b;

import com.autobro.xxc.R;
import com.baidu.mapapi.walknavi.model.RouteGuideKind;

/**
 * Stand-in for the Baidu map SDK (a map renderer with its own sign-in, not served by any registry): the up and down icons of each route-guide kind (plain placeholders).
 */
public class c {
    public static int[] a(RouteGuideKind kind) {
        switch (kind) {
            case LEFT:
                return new int[]{R.drawable.wn_guide_left_up, R.drawable.wn_guide_left_down};
            case RIGHT:
                return new int[]{R.drawable.wn_guide_right_up, R.drawable.wn_guide_right_down};
            default:
                return new int[]{R.drawable.wn_guide_front_up, R.drawable.wn_guide_front_down};
        }
    }
}
