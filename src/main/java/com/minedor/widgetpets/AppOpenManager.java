/*
 * Loads and shows a single app-open ad for the app. fetchAd keeps at most one loaded ad and calls
 * its listener once, whether loading succeeds or fails. showAdIfAvailable shows the cached ad,
 * clears it when dismissed and loads the next one at once, or starts a load when nothing is ready.
 * The isShowingAd flag stops a second show from starting while one is on screen.
 */
package com.minedor.widgetpets;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenManager {

    private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private AppOpenAd appOpenAd;

    /**
     * Static, so it is shared by every manager instance.
     */
    private static boolean isShowingAd = false;

    AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }


    public interface OnAdLoadedListener {
        void onLoaded();
    }

    /**
     * The pending callback. Each path clears it after one call, so it fires at most once per
     * fetch.
     */
    private OnAdLoadedListener mOnAdLoadedListener;

    public void fetchAd(OnAdLoadedListener onAdLoadedListener) {
        mOnAdLoadedListener = onAdLoadedListener;

        // A cached ad satisfies the request at once, without a new load.
        if (isAdAvailable()) {
            if (mOnAdLoadedListener != null) {
                mOnAdLoadedListener.onLoaded();
                mOnAdLoadedListener = null;
            }
            return;
        }

        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        super.onAdLoaded(ad);
                        appOpenAd = ad;
                        if (mOnAdLoadedListener != null) {
                            mOnAdLoadedListener.onLoaded();
                            mOnAdLoadedListener = null;
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // A failure also calls onLoaded, so a waiting caller continues without an
                        // ad.
                        if (mOnAdLoadedListener != null) {
                            mOnAdLoadedListener.onLoaded();
                            mOnAdLoadedListener = null;
                        }
                    }
                };

        AdRequest request = getAdRequest();
        // Loads through the application context in portrait orientation; the result arrives in
        // loadCallback.
        AppOpenAd.load(App.getContext(), AD_UNIT_ID, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }


    /**
     * Shows the ad if one isn't already showing.
     */
    public void showAdIfAvailable(final Activity activity) {
        if (!isShowingAd && isAdAvailable()) {

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // A shown ad is used only once, so it is dropped and a replacement is
                            // loaded, passing on any listener still pending.
                            appOpenAd = null;
                            isShowingAd = false;
                            fetchAd(mOnAdLoadedListener);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                        }
                    };

            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.show(activity);

        } else {
            // When there is nothing to show, or an ad is already on screen, loading starts so that
            // a later call can show one.
            fetchAd(mOnAdLoadedListener);
        }
    }

    public boolean isAdAvailable() {
        return appOpenAd != null;
    }

}
