package com.valvoria.aishanahlaoffline;

/**
 * Stand-in for the ad service: the ad network is not part of this build, so no ad is loaded and
 * the content ad area stays empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd() {
    }

    static void refresh() {
    }
}
