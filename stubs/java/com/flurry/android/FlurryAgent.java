// Stand-in for the Flurry analytics agent: nothing is logged or sent.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }
}
