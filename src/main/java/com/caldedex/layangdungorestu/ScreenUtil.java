package com.caldedex.layangdungorestu;

import android.content.Context;

/**
 * Facts about the screen.
 */
final class ScreenUtil {

    private ScreenUtil() {
    }

    /**
     * @return true on a phone-sized screen, whose smallest width is under 600 dp
     */
    static boolean isHandset(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * @return the screen width in pixels
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
