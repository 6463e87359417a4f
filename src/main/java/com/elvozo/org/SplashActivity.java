/*
 * Runs the remote configuration fetch on a background task. Back on the main thread it stores what
 * parsed, reloads AppConfig from the stored copy and moves on; a copy stored on an earlier run
 * covers a failed fetch.
 */
package com.elvozo.org;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Launcher. Fetches the server list (route start, then start2 when the first body does not parse),
 * caches and loads it, preloads the splash interstitial and the native ad, then opens MainActivity,
 * with LanguageDialog over it on the first run.
 */
public class SplashActivity extends LocalizationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // doInBackground runs off the main thread and onPostExecute runs back on it, so the
        // network work and the screen changes each stay on their own thread.
        new getConfig().execute();
    }

    /**
     * Both loads finish asynchronously. Only success callbacks are given, so a failed load leaves
     * the AppConfig ad fields and ready flags as they were.
     */
    private void loadAds() {
        InterstitialAd.load(this, AppConfig.getString(AppKeys.fullSplash, AppConfig.fullSplash), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                super.onAdLoaded(ad);
                AppConfig.interstitialAd = ad;
                AppConfig.isSplashLoaded = true;
            }
        });
        new AdLoader.Builder(this, AppConfig.getString(AppKeys.nativeId, AppConfig.nativeId)).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd ad) {
                AppConfig.nativeAd = ad;
                AppConfig.isNativeLoaded = true;
            }
        }).build().loadAd(new AdRequest.Builder().build());
    }

    private class getConfig extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // Anything that is not a JSON object falls to the second route. That includes null
            // from a failed fetch, because trim on null then throws inside the same try. The
            // second route's result is returned without a check.
            String content = fetch(ApiConfig.Route.start);
            try {
                new JSONObject(content.trim());
            } catch (Exception e) {
                content = fetch(ApiConfig.Route.start2);
            }
            return content;
        }

        /**
         * Decrypts the whole response body. Any failure, including an HTTP error status that
         * getInputStream raises or a decrypt error, yields null.
         */
        private String fetch(ApiConfig.Route route) {
            try {
                HttpsURLConnection con = (HttpsURLConnection) new URL(ApiConfig.getData(route)).openConnection();
                con.setRequestProperty(ApiConfig.getData(ApiConfig.Route.question), ApiConfig.getData(ApiConfig.Route.answer));
                return CryptoManager.getShared().decrypt(ApiConfig.getRequestResult(con.getInputStream()));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // Only a body that parses as a JSON object replaces the cached copy.
                AppConfig.putString(AppKeys.appCache, new JSONObject(s.trim()).toString());
            } catch (Exception e) {
                // If a copy is cached from an earlier run, the failure falls through and that copy
                // is used. With none, a toast appears and the splash stays open.
                if (AppConfig.getString(AppKeys.appCache, "").isEmpty()) {
                    AppConfig.showToast(SplashActivity.this, getString(R.string.fetch_failed));
                    return;
                }
            }
            // setIds and canShow run after reloadCache, so both see the configuration just stored.
            AppConfig.reloadCache();
            AppConfig.setIds();
            if (AppConfig.canShow()) {
                loadAds();
            }
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            // A missing isFirst counts as "1", so the language dialog opens unless the setting
            // holds "0".
            if (!AppConfig.getString(AppKeys.isFirst, "1").equals("0")) {
                AppConfig.isLangFromSplash = true;
                startActivity(new Intent(SplashActivity.this, LanguageDialog.class).putExtra("splash", true));
            }
            finish();
        }
    }
}
