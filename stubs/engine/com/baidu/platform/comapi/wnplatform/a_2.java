package com.baidu.platform.comapi.wnplatform;

/**
 * Stand-in for the Baidu map SDK (a map renderer with its own sign-in, not served by any registry): the navigation settings; h() is the marker label mode, 2 for numbered labels.
 */
public class a_2 {
    private static final a_2 INSTANCE = new a_2();
    private int labelMode;

    public static a_2 a() {
        return INSTANCE;
    }

    public int h() {
        return labelMode;
    }

    public void setLabelMode(int labelMode) {
        this.labelMode = labelMode;
    }
}
