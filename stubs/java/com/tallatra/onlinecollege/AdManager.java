// Stand-in for the ad service: it loads no ad and leaves the ad layout empty.
package com.tallatra.onlinecollege;

import android.content.Context;
import android.widget.LinearLayout;

public class AdManager {

    static void loadAd(Context context, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
        }
    }

    static void reset() {
    }
}
