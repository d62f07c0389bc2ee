// Stand-in for the ad service's SDK, which can't be had here: an empty view whose loadAd always
// answers onError (no ad), so the app falls back to its web ad view as on any failed ad.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {

    public interface AdViewLoadConfig {
    }

    public interface AdViewLoadConfigBuilder {
        AdViewLoadConfigBuilder withAdListener(AdListener listener);

        AdViewLoadConfig build();
    }

    private AdListener listener;

    /**
     * Placement and size are ignored here, unlike the SDK's view.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder() {
            @Override
            public AdViewLoadConfigBuilder withAdListener(AdListener adListener) {
                listener = adListener;
                return this;
            }

            @Override
            public AdViewLoadConfig build() {
                return new AdViewLoadConfig() {
                };
            }
        };
    }

    // answered later on the main thread, as a real ad request is
    public void loadAd(AdViewLoadConfig config) {
        final AdListener current = listener;
        if (current == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                current.onError(AdView.this, new AdError("No ad service available"));
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
