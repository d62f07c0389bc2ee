// Stand-in for the ad service's SDK, which can't be had here: the members the app calls only.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
