package com.elvozo.org;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.OpenVPNThread;
import de.blinkt.openvpn.core.VpnStatus;
import stubs.ConfigServer;

/** The app's surroundings for the tests: the stub config server, a loaded server list, the clock. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    ConfigServer server;
    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();
    private static final List<Intent> startedIntents = new ArrayList<>();

    @Before
    public void setUpApp() {
        ShadowChoreographer.setPaused(true);
        startedIntents.clear();
        AppConfig.isSplashLoaded = AppConfig.isSplashShown = AppConfig.isNativeLoaded = false;
        AppConfig.isAfterConnectLoaded = AppConfig.isAfterDisconnectLoaded = AppConfig.isLangFromSplash = false;
        AppConfig.isDisconnect = false;
    }

    @After
    public void tearDownApp() throws Exception {
        for (ActivityController<MainActivity> screen : screens) {
            VpnStatus.removeStateListener(screen.get());
        }
        OpenVPNThread.stop();
        AppConfig.stopV2(RuntimeEnvironment.getApplication());
        idle();
        if (server != null) {
            server.close();
        }
    }

    void serve(String list, boolean serversUp) throws Exception {
        server = new ConfigServer(list, "us", serversUp);
        server.pointAppHere();
    }

    /** The list file with ads on or off, keeping only the servers at the given indexes. */
    static String list(String file, boolean ads, int... keep) throws Exception {
        JsonObject list = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), "UTF-8")).getAsJsonObject();
        list.getAsJsonObject("admob").addProperty("show", ads ? "1" : "0");
        JsonArray all = list.getAsJsonObject("config").getAsJsonArray("data");
        JsonArray kept = new JsonArray();
        for (int i : keep) {
            kept.add(all.get(i));
        }
        list.getAsJsonObject("config").add("data", keep.length > 0 ? kept : all);
        return list.toString();
    }

    /** Caches a server list as the launcher does. */
    static void load(String json) {
        AppConfig.putString(AppKeys.appCache, json);
        AppConfig.reloadCache();
        AppConfig.setIds();
    }

    /** MainActivity with VPN consent and the notification permission already given. */
    ActivityController<MainActivity> main() {
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return track(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Main screens stop listening to the engine's static status when their test ends. */
    ActivityController<MainActivity> track(ActivityController<MainActivity> screen) {
        screens.add(screen);
        return screen;
    }

    /** Taps the connect button and runs until the engine has connected and the green status shows (7 s). */
    static void connect(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.relAction).performClick();
        advance(2000);
        until(() -> activity.findViewById(R.id.layout).getVisibility() == View.VISIBLE);
        advance(7000);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** An activity of that class that the app has started and no earlier call returned. */
    static Intent started(Class<?> activity) {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            startedIntents.add(intent);
        }
        for (Intent intent : startedIntents) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                startedIntents.remove(intent);
                return intent;
            }
        }
        return null;
    }

    /** An interstitial ad as the ads SDK hands it over. */
    static InterstitialAd ad() {
        InterstitialAd[] loaded = new InterstitialAd[1];
        InterstitialAd.load(RuntimeEnvironment.getApplication(), "test", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                loaded[0] = interstitialAd;
            }
        });
        idle();
        return loaded[0];
    }

    static boolean adShown(String adUnit) {
        return ShadowLog.getLogsForTag("Ads").stream().anyMatch(item -> item.msg.contains(adUnit));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Passes time on the main looper's fake clock, a tenth of a second at a time. */
    static void advance(long millis) {
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - passed)));
        }
    }

    /**
     * Runs the main looper in real time until the engines' or fetches' background threads have
     * brought the condition about (what they post reaches the looper as its clock advances).
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            advance(50);
        }
    }
}
