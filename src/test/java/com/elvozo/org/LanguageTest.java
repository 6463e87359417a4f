/*
 * Checks that picking Farsi in LanguageDialog stores "fa" and turns the dialog right to left, and
 * that the paused main screen follows once it resumes. It then checks that picking English in a
 * dialog opened as from the splash finishes that dialog and turns main back to left to right. Main
 * is paused before the dialog is built and resumed after it closes, so resuming is where main
 * meets the changed language.
 */
package com.elvozo.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

public class LanguageTest extends AppTestCase {

    /**
     * Reads the direction of the root view that the activity inflated into its content frame, so
     * the check sees what the layout resolved to after any recreation.
     */
    static int direction(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getLayoutDirection();
    }

    /**
     * The German device locale is left to right, so any right-to-left result below can only come
     * from the picked language.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void pickedLanguageIsStoredAppliedAndFollowedByOpenScreens() throws Exception {
        // windows are drawn for the recreated screens; the list has no notifications, so no endless bell animation
        ShadowChoreographer.setPaused(false);
        load(list("stubs/servers-down.json", false));
        // a German phone, no language picked yet: left to right
        assertFalse(AppConfig.isRtl());
        ActivityController<MainActivity> main = main();
        assertEquals(View.LAYOUT_DIRECTION_LTR, direction(main.get()));
        main.get().findViewById(R.id.relLang).performClick();
        // The click only starts an intent; the dialog is then built from that same intent, as the
        // system would do.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ActivityController<LanguageDialog> dialog = Robolectric.buildActivity(LanguageDialog.class, intent).setup();
        dialog.get().findViewById(R.id.relFarsi).performClick();
        // Lets posted work run before the stored value and the dialog's direction are read.
        idle();
        // The "en" default would show only if nothing had been stored, so "fa" proves the pick was
        // saved.
        assertEquals("fa", AppConfig.getString(AppKeys.lang, "en"));
        assertTrue(AppConfig.isRtl());
        assertEquals(View.LAYOUT_DIRECTION_RTL, direction(dialog.get()));
        dialog.get().onBackPressed();
        main.resume();
        idle();
        assertEquals(View.LAYOUT_DIRECTION_RTL, direction(main.get()));

        // Both the flag and the "splash" extra are set, matching what StartTest sees after a first
        // launch.
        AppConfig.isLangFromSplash = true;
        Intent fromSplash = new Intent(main.get(), LanguageDialog.class).putExtra("splash", true);
        LanguageDialog first = Robolectric.buildActivity(LanguageDialog.class, fromSplash).setup().get();
        first.findViewById(R.id.relEnglish).performClick();
        // Opened from the splash, a pick closes the dialog at once instead of leaving it open as
        // in the first half.
        assertTrue(first.isFinishing());
        assertFalse(AppConfig.isRtl());
        main.resume();
        idle();
        assertEquals(View.LAYOUT_DIRECTION_LTR, direction(main.get()));
    }
}
