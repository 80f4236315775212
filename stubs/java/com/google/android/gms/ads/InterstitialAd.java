// Stand-in for Google's mobile ads SDK: a full-screen ad that counts as loaded once a request is
// made, and shows nothing. No network, no ad content.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
        // Counts as loaded at once in this stub; in the SDK, isLoaded turns true only after an ad
        // has arrived.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
    }
}
