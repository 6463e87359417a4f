/*
 * Starts the app through its launcher intent and checks what SplashActivity does with the server
 * list. On a first run it fetches, caches and parses the list, preloads ads and opens MainActivity
 * together with the language dialog; on later runs it opens MainActivity alone. It also falls back
 * to a second route when the first body does not parse, and tells the user when nothing can be
 * fetched or read from the cache. A last test checks that the list route refuses a request
 * carrying a wrong header value.
 */
package com.elvozo.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class StartTest extends AppTestCase {

    /**
     * Waits until the splash either finishes or shows a toast, so tests of success and of failure
     * can both use it.
     */
    static SplashActivity launch() throws InterruptedException {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.elvozo.org");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        until(() -> splash.isFinishing() || ShadowToast.shownToastCount() > 0);
        return splash;
    }

    @Test
    public void launcherFetchesAndCachesTheListPreloadsAdsAndOpensMainWithLanguageOnFirstRun() throws Exception {
        serve("stubs/servers.json", false);
        assertTrue(launch().isFinishing());
        assertTrue(AppConfig.getString(AppKeys.appCache, "").contains("Netherlands"));
        // servers.json holds two servers, and the cached body contains the Netherlands entry.
        assertEquals(2, AppConfig.newAppModel.getConfig().getData().size());
        assertEquals("stub-splash", AppConfig.getString(AppKeys.fullSplash, ""));
        assertTrue(AppConfig.isSplashLoaded && AppConfig.isNativeLoaded);
        assertNotNull(started(MainActivity.class));
        assertTrue(started(LanguageDialog.class).getBooleanExtra("splash", false));
        assertTrue(AppConfig.isLangFromSplash);

        // Marks the app as past its first run and clears the flag, so the second launch must open
        // main without the language dialog.
        AppConfig.putString(AppKeys.isFirst, "0");
        AppConfig.isLangFromSplash = false;
        launch();
        assertNotNull(started(MainActivity.class));
        assertNull(started(LanguageDialog.class));
    }

    @Test
    public void secondRouteServesWhenTheFirstBodyDoesNotParse() throws Exception {
        serve("stubs/servers.json", false);
        // The first route now points at a path the stub server does not serve with a list. The
        // cached Germany entry shows the list came from the second route.
        AppConfig.putString(AppKeys.baseUrlJson, server.url("missing"));
        assertTrue(launch().isFinishing());
        assertTrue(AppConfig.getString(AppKeys.appCache, "").contains("Germany"));
    }

    @Test
    public void failedFetchWithNothingCachedTellsTheUserAndOpensNothing() throws Exception {
        // No list is served here and nothing is cached, so the splash stays open and shows the
        // fetch failure toast.
        SplashActivity splash = launch();
        assertFalse(splash.isFinishing());
        assertEquals(splash.getString(R.string.fetch_failed), ShadowToast.getTextOfLatestToast());
        assertNull(started(MainActivity.class));
    }

    @Test
    public void wrongHeaderGetsNoList() throws Exception {
        serve("stubs/servers.json", false);
        HttpsURLConnection con = (HttpsURLConnection) new URL(server.url("start")).openConnection();
        // The header named by ApiConfig for the question route is sent with a wrong value, and the
        // server answers 403.
        con.setRequestProperty(ApiConfig.getData(ApiConfig.Route.question), "wrong");
        assertEquals(403, con.getResponseCode());
    }
}
