// Stand-in for the ad service, which is not rebuilt: it loads no ad and leaves the ad area empty.
package com.mivorio.dev665279.app946753;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void loadAd(Activity activity, LinearLayout container, AdTypes.AdPosition position) {
    }

    public static void reset() {
    }
}
