// Stand-in for Google's mobile ads SDK, which no registry here serves: an ad request with no
// targeting, built as the app builds it. No network, no ad content.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
