/* Stand-in for play-services-ads 19.x (com.google.android.gms.ads), which no registry serves; not the real library. */
package com.google.android.gms.ads;

public final class AdRequest {
    /** The server had no ad to give. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
