package ads;

import android.util.Log;

/**
 * Stand-in for an ad service's interstitial ad: it reaches no network, load() makes it ready at
 * once and show() logs that an interstitial was shown.
 */
public class InterstitialAd {
    static final String TAG = "InterstitialAd";

    private boolean loaded;

    public void load() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        Log.i(TAG, "Interstitial shown");
    }
}
