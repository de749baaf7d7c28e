/* Stand-in for play-services-ads 19.x (com.google.android.gms.ads), which no registry serves; not the real library. */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
