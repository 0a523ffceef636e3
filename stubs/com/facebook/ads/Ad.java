/*
 * Stand-in for the ad service's SDK: no network and no ads, only the members StyleActivity calls.
 */
package com.facebook.ads;

public interface Ad {
}
