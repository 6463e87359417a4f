/*
 * Drives MainActivity and the screens it opens through the base class helpers. Each test loads a
 * server list from a JSON file, builds the main screen, clicks views or advances the clock, then
 * checks labels, drawables, started intents and AppConfig state. engineConnected makes the OpenVPN
 * status read as connected, for the tests whose screens act only on an open connection. Tests
 * share AppConfig, so each one sets the keys and flags it depends on before building a screen.
 */
package com.elvozo.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNThread;
import de.blinkt.openvpn.core.VpnStatus;

public class MainScreenTest extends AppTestCase {

    /**
     * Returns the resource id the ImageView's drawable was created from, via Robolectric's shadow,
     * so tests can compare it with R.drawable ids.
     */
    static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** What the OpenVPN engine reports while a connection stays up. */
    static void engineConnected() {
        // Stores "openvpn" as the protocol, the value AppConfig.isOpenVpn stores for a plain
        // config, before reporting LEVEL_CONNECTED.
        AppConfig.putString(AppKeys.proto, "openvpn");
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
    }

    @Test
    public void mainScreenShowsTheFirstServerAndTheBellByNotificationCount() throws Exception {
        load(list("stubs/servers.json", false));
        String first = AppConfig.newAppModel.getConfig().getData().get(0).getCountry();
        MainActivity activity = main().get();
        // The location label shows the first server of the loaded list, read back from the parsed
        // model instead of being written into the test.
        assertEquals(first, text(activity, R.id.lblLocation));
        // With servers.json, which carries notifications, the bell shows its "on" image and runs
        // an animation.
        assertEquals(R.drawable.img_not_on, image(activity.findViewById(R.id.imgBells)));
        assertNotNull(activity.findViewById(R.id.imgBells).getAnimation());
        // No connection has been made, so the status reads disconnected and the timer sits at
        // zero.
        assertEquals(activity.getString(R.string.vpn_disconnect), text(activity, R.id.lblStatus));
        assertEquals("00:00:00", text(activity, R.id.lblTime));

        load(list("stubs/servers-down.json", false));
        MainActivity quiet = main().get();
        // servers-down.json has no notifications, so the bell shows its "off" image and has no
        // animation.
        assertEquals(R.drawable.img_not_off, image(quiet.findViewById(R.id.imgBells)));
        assertNull(quiet.findViewById(R.id.imgBells).getAnimation());
    }

    @Test
    public void timerCountsFromTheStoredStampPastADayAndSurvivesLeavingTheScreen() throws Exception {
        load(list("stubs/servers.json", false));
        engineConnected();
        // The stamp lies 25*3600+2*60+5 = 90,125 s in the past, which is 25 h 2 min 5 s. The label
        // must therefore show 25 hours, not wrap at a day, and the prefix check leaves the last
        // seconds digit open.
        AppConfig.putString(AppKeys.timeStamp, String.valueOf(System.currentTimeMillis() - (25 * 3600 + 2 * 60 + 5) * 1000L));
        ActivityController<MainActivity> main = main();
        advance(1000);
        assertTrue(text(main.get(), R.id.lblTime).startsWith("25:02:0"));
        // While paused the timer must not write: the label is cleared, the clock moves 3 s, and
        // the label stays empty.
        main.pause();
        ((TextView) main.get().findViewById(R.id.lblTime)).setText("");
        advance(3000);
        assertEquals("", text(main.get(), R.id.lblTime));
        // After resuming, the label is rebuilt from the stored stamp, so it reads the same hours
        // and minutes as before.
        main.resume();
        advance(1000);
        assertTrue(text(main.get(), R.id.lblTime).startsWith("25:02:0"));
    }

    @Test
    public void ipDialogShowsTheStoredAddressAndCloses() throws Exception {
        load(list("stubs/servers.json", false));
        AppConfig.putString(AppKeys.privateIp, "127.0.0.1");
        AppConfig.putString(AppKeys.privateFlag, "de");
        MainActivity activity = main().get();
        activity.findViewById(R.id.relIp).performClick();
        // The dialog is built from the intent that the click on relIp started.
        IpDialog dialog = Robolectric.buildActivity(IpDialog.class, started(IpDialog.class)).setup().get();
        // The title shows the stored private address.
        assertEquals("127.0.0.1", text(dialog, R.id.lblTitle));
        dialog.findViewById(R.id.btnCancel).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void shareOpensAChooserWithTheShareText() throws Exception {
        load(list("stubs/servers.json", false));
        MainActivity activity = main().get();
        activity.findViewById(R.id.relShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a chooser whose wrapped intent carries the share string as its
        // text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bellListsTheNotificationsAndMarksThemRead() throws Exception {
        load(list("stubs/servers.json", false));
        MainActivity activity = main().get();
        // servers.json's notifications count as unread before the bell is opened.
        assertTrue(AppConfig.hasUnreadNote());
        activity.findViewById(R.id.relBells).performClick();
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class, started(MessageActivity.class)).setup().get();
        LinearLayout list = messages.findViewById(R.id.linMessages);
        // Two notification views are listed, and the first one holds the text asserted below.
        assertEquals(2, list.getChildCount());
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().contains("Tap the button to connect."));
        // After the list is shown, the stored read ids are exactly "0,1,2" and no note counts as
        // unread.
        assertEquals("0,1,2", AppConfig.getString(AppKeys.noteIds, ""));
        assertFalse(AppConfig.hasUnreadNote());
    }

    @Test
    public void ratingIsAskedOnTheFourthCheckAndNoMoreOnceRated() throws Exception {
        load(list("stubs/servers.json", true));
        engineConnected();
        // Each round builds a fresh main screen in connected state and waits 11.6 s. The rating
        // dialog is started only in the fourth round.
        for (int check = 1; check <= 4; check++) {
            main();
            advance(11600);
            assertEquals(check == 4, started(RateDialog.class) != null);
        }
        RateDialog dialog = Robolectric.buildActivity(RateDialog.class).setup().get();
        dialog.findViewById(R.id.btnRate).performClick();
        // Rating opens the store page for this package through the market scheme, and the dialog
        // then finishes.
        assertEquals("market://details?id=com.elvozo.org", shadowOf(dialog).getNextStartedActivity().getDataString());
        assertTrue(dialog.isFinishing());
        // Once rated, three further rounds start no rating dialog.
        for (int check = 5; check <= 7; check++) {
            main();
            advance(11600);
            assertNull(started(RateDialog.class));
        }
    }

    @Test
    public void reportShowsTheConnectedServerAndTheAfterConnectAd() {
        // The report reads the connected country, flag code and address from AppConfig; the code
        // "de" maps to the R.drawable.de image.
        AppConfig.putString(AppKeys.prefsConnectedCountryName, "Germany");
        AppConfig.putString(AppKeys.prefsConnectedCountryCode, "de");
        AppConfig.putString(AppKeys.connectedIp, "127.0.0.1");
        // An after-connect ad that is loaded but not yet shown is handed in, and creating the
        // report marks it shown.
        AppConfig.afterConnectAd = ad();
        AppConfig.isAfterConnectLoaded = true;
        AppConfig.isAfterConnectShown = false;
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        assertEquals("Germany", text(report, R.id.lblCountry));
        assertEquals("127.0.0.1", text(report, R.id.lblIp));
        assertEquals(R.drawable.de, image(report.findViewById(R.id.imgFlag)));
        assertTrue(AppConfig.isAfterConnectShown);
        report.findViewById(R.id.btnClose).performClick();
        assertTrue(report.isFinishing());
    }

    @Test
    public void adsShowOnlyWhenTheListSaysSo() throws Exception {
        serve("stubs/servers.json", true);
        // This list allows ads. The interstitial and the native ad are marked loaded beforehand so
        // the screen can use them without waiting.
        load(list("stubs/servers.json", true, 0));
        AppConfig.interstitialAd = ad();
        AppConfig.isSplashLoaded = true;
        AppConfig.nativeAd = new NativeAd();
        AppConfig.isNativeLoaded = true;
        MainActivity activity = main().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relAdmob).getVisibility());
        // The splash interstitial counts as shown only after 1.5 s: it is still unshown at 1.4 s
        // and shown 0.1 s later.
        advance(1400);
        assertFalse(AppConfig.isSplashShown);
        advance(100);
        assertTrue(AppConfig.isSplashShown);
        activity.findViewById(R.id.relAction).performClick();
        // With ads allowed, tapping connect first shows the before-connect ad and leaves the
        // status at disconnected.
        assertTrue(AppConfig.isBeforeConnectShown);
        assertEquals(activity.getString(R.string.vpn_disconnect), text(activity, R.id.lblStatus));
        connect(activity);
        assertTrue(AppConfig.isAfterConnectLoaded);
        // After connecting, the after-connect ad is loaded and the before-connect unit has been
        // shown.
        assertTrue(adShown("stub-before-connect"));

        // The running engine is stopped and the splash flag reset, so the second half starts from
        // a disconnected state with no ad shown.
        OpenVPNThread.stop();
        load(list("stubs/servers.json", false, 0));
        AppConfig.isSplashShown = false;
        MainActivity noAds = main().get();
        // With a list that allows no ads, the ad container is hidden and no splash ad appears even
        // after 2 s.
        assertEquals(View.INVISIBLE, noAds.findViewById(R.id.relAdmob).getVisibility());
        advance(2000);
        assertFalse(AppConfig.isSplashShown);
        noAds.findViewById(R.id.relAction).performClick();
        // Without ads, a tap goes straight to connecting.
        assertEquals(noAds.getString(R.string.vpn_connecting), text(noAds, R.id.lblStatus));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        load(list("stubs/servers.json", false));
        MainActivity activity = main().get();
        // The first press only shows the exit toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.back_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After 2.1 s the earlier press has expired, so the next press counts as a first one
        // again. Only an immediate second press finishes the screen.
        advance(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
