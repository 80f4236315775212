// Stand-in for Google's mobile ads SDK: a banner view that the layout inflates. It draws only its
// layout background; loading fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing in this stub, unlike the SDK, which requests a banner and shows it.
     */
    public void loadAd(AdRequest request) {
    }
}
