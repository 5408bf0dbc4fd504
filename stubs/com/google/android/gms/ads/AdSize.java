// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): no ads are served here.
package com.google.android.gms.ads;

/** A banner size in dp; -1 wide and -2 high stretch to the screen. */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
