/*
 * Stand-in for the ad service's SDK: no network and no ads, only the members StyleActivity calls.
 */
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50(50);

    final int height;

    AdSize(int height) {
        this.height = height;
    }
}
