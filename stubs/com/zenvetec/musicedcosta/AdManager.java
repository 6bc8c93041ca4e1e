package com.zenvetec.musicedcosta;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service: it loads and shows no ad. The screens call it where the app showed
 * its banner; the banner layout stays empty.
 */
public class AdManager {

    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
