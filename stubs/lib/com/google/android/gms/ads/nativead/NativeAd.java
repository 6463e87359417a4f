/* Stand-in for the Google Mobile Ads SDK's NativeAd (an ad service, not rebuilt here): a plain ad. */
package com.google.android.gms.ads.nativead;

public class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
