/*
 * Keeps its own stack of activity controllers in place of the system's back stack. After every
 * slice of looper time it turns what the top activity started or requested into new screens,
 * results or printed lines, and prints what changed.
 */
package com.elvozo.org;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.ads.nativetemplates.TemplateView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.ConfigServer;

/**
 * The start command's host (README), not a test: runs the app under Robolectric as a phone's
 * launcher would. It starts the stub config server with -Dlist (none: no server), with the VPN
 * stand-in ports open unless -Dservers=down, points the app's settings at it, starts the launcher
 * activity from its launcher intent and runs the main looper in real time. It follows each activity
 * that the app starts, grants what a person would grant (VPN consent, notification permission),
 * sets the phone's language from -Dlocale, works through -Dtaps (a number waits that many seconds, "back" presses back, "launch" starts the
 * app again from the launcher, "open:NAME" starts the app's activity NAME as a shell would, any
 * other word taps the view of that id on the top screen), runs -Dseconds more, and prints each
 * screen's class and visible texts as they change.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * The last element is the top screen. open pushes and follow removes finishing activities, and
     * runFor stops once the stack is empty.
     */
    private final List<Screen> stack = new ArrayList<>();
    private PackageManager packageManager;
    /**
     * Counts of toasts and log lines already printed, so print reports only the new ones.
     */
    private int toasts, logs;
    /**
     * getLastRequestedPermission keeps returning the same object, so this reference is compared by
     * identity to grant each request once.
     */
    private Object lastPermissionRequest;

    /**
     * requestCode is -1 for screens not started for a result. resumed keeps pause from running
     * twice. printed is the activity whose header was last printed, and shown holds the lines
     * printed for it.
     */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        int requestCode;
        boolean resumed = true;
        Activity printed;
        List<String> shown = new ArrayList<>();
    }

    /**
     * The locale and the stub server are both set before launch, so the first activity inflates in
     * that locale and the launcher's fetch reaches the stub.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // frames run as the clock advances, so that the endless bell animation keeps the clock in real time
        ShadowChoreographer.setPaused(true);
        packageManager = app.getPackageManager();
        // the phone's language and region, e.g. de-rDE
        RuntimeEnvironment.setQualifiers(System.getProperty("locale", "en-rUS"));
        // With list "none" no server starts and the app's stored addresses stay as they are.
        String list = System.getProperty("list", "stubs/servers.json");
        ConfigServer server = null;
        if (!list.equals("none")) {
            // The ports are open unless the servers property is exactly "down".
            server = new ConfigServer(list, System.getProperty("country", "de"), !"down".equals(System.getProperty("servers")));
            server.pointAppHere();
        }
        System.out.println("host: list " + list);
        launch();
        // Splitting an empty taps value gives one empty word, which the isEmpty check skips. For
        // example, "3 relAction back" runs 3000 ms, then 300 ms and the relAction tap, then 300 ms
        // and a back press.
        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            if (tap.matches("\\d+")) {
                runFor(Integer.parseInt(tap) * 1000L);
            } else if (!tap.isEmpty()) {
                // Lets the looper handle what earlier steps posted before the tap acts.
                runFor(300);
                tap(tap);
            }
        }
        // The default of 20 seconds gives 20000 ms.
        runFor(Long.parseLong(System.getProperty("seconds", "20")) * 1000L);
        if (server != null) {
            server.close();
        }
    }

    private void launch() throws Exception {
        // The launcher intent names the launcher activity, and -1 marks it as not started for a
        // result.
        open(packageManager.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()), -1);
    }

    private void tap(String name) throws Exception {
        Activity top = top().controller.get();
        System.out.println("host: tap " + name + " on " + top.getClass().getSimpleName());
        // Resolved for every word but used only when the word is none of the commands. For a name
        // with no such id, findViewById returns null and the word is reported as missing.
        View view = top.findViewById(top.getResources().getIdentifier(name, "id", top.getPackageName()));
        if (name.equals("launch")) {
            launch();
        } else if (name.startsWith("open:")) {
            // "open:ReportActivity" drops the five-character prefix and opens the package name
            // plus ".ReportActivity".
            open(new Intent().setClassName(top, top.getPackageName() + "." + name.substring(5)), -1);
        } else if (name.equals("back")) {
            // A finish that this triggers is picked up by the next follow.
            top.onBackPressed();
        } else if (view == null) {
            System.out.println("host: no view " + name + " here");
        } else {
            view.performClick();
        }
    }

    /**
     * Sleeps 100 ms of wall time and then advances the fake clock by up to 100 ms, so background
     * threads keep pace with the looper. The clock checked is the looper's, so 250 ms runs as 100,
     * 100 and 50.
     */
    private void runFor(long millis) throws Exception {
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end && !stack.isEmpty()) {
            Thread.sleep(100);
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, end - SystemClock.uptimeMillis())));
            } catch (NullPointerException e) {
                // Robolectric's recreate() asks for window focus before the paused Choreographer has
                // drawn the new window; the recreated activity is already resumed, so go on
            }
            follow();
        }
    }

    /**
     * The caller must make sure the stack is not empty.
     */
    private Screen top() {
        return stack.get(stack.size() - 1);
    }

    /**
     * setup runs create, start and resume, so the new screen begins resumed, matching the field's
     * default. The intent must name a component that loads as an Activity class.
     */
    private void open(Intent intent, int requestCode) throws Exception {
        if (!stack.isEmpty() && top().resumed) {
            top().controller.pause();
            top().resumed = false;
        }
        Screen screen = new Screen();
        screen.requestCode = requestCode;
        screen.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        stack.add(screen);
        print();
    }

    /**
     * Each call handles the top activity's starts and its latest permission request, removes
     * finishing screens, and then prints.
     */
    private void follow() throws Exception {
        Activity top = top().controller.get();
        List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
        // Each start is inserted at the front, which reverses the order in which the shadow
        // returns them.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(top).getNextStartedActivityForResult()) != null; ) {
            starts.add(0, next);
        }
        for (ShadowActivity.IntentForResult started : starts) {
            Intent intent = started.intent;
            // Activities of the app's own package are pushed with the request code they were
            // started with.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(top.getPackageName())) {
                open(intent, started.requestCode);
            } else if (started.requestCode >= 0 && intent.getAction() == null) {
                System.out.println("host: granted VPN consent (request " + started.requestCode + ")");
                ShadowVpnService.setPrepareResult(null);
                shadowOf(top().controller.get()).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null);
            } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                Intent shown = inner != null ? inner : intent;
                System.out.println("host: outside the app: " + intent.getAction() + " " + shown.getDataString() + " " + shown.getStringExtra(Intent.EXTRA_TEXT));
            }
        }
        // Read again because the opens above may have changed the top.
        top = top().controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request != null && request != lastPermissionRequest) {
            lastPermissionRequest = request;
            System.out.println("host: granted " + String.join(",", request.requestedPermissions));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every requested
            // permission reads as granted.
            int[] granted = new int[request.requestedPermissions.length];
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // Walking from the top down keeps removals by index from shifting entries not yet visited.
        // The screen below gets a result and a resume only when the removed screen was the top,
        // which is when i equals the new size.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (screen.controller.get().isFinishing()) {
                stack.remove(i);
                close(screen);
                if (i == stack.size() && !stack.isEmpty()) {
                    Screen under = top();
                    if (screen.requestCode >= 0) {
                        ShadowActivity finished = shadowOf(screen.controller.get());
                        shadowOf(under.controller.get()).callOnActivityResult(screen.requestCode, finished.getResultCode(), finished.getResultIntent());
                    }
                    under.controller.resume();
                    under.resumed = true;
                    // Clearing shown makes print show the uncovered screen's header and all its
                    // lines again.
                    under.shown.clear();
                }
            }
        }
        if (stack.isEmpty()) {
            System.out.println("host: the app has closed");
            return;
        }
        print();
    }

    /**
     * Pauses only a resumed screen, then stops and destroys it.
     */
    private void close(Screen screen) {
        if (screen.resumed) {
            screen.controller.pause();
        }
        screen.controller.stop().destroy();
    }

    private void print() {
        Screen screen = top();
        List<String> shown = new ArrayList<>();
        collect(screen.controller.get().getWindow().getDecorView(), shown);
        // The header is printed when nothing is recorded yet, or when the controller now holds a
        // different activity object, as after a recreate.
        if (screen.shown.isEmpty() || screen.printed != screen.controller.get()) {
            screen.printed = screen.controller.get();
            screen.shown.clear();
            View content = ((ViewGroup) screen.printed.findViewById(android.R.id.content)).getChildAt(0);
            // The raw direction counts only a layout that sets right-to-left itself, not one that
            // inherits it.
            boolean rtl = content != null && content.getRawLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            System.out.println("== " + screen.printed.getClass().getSimpleName() + (rtl ? " (right-to-left layout)" : ""));
        }
        // Only lines absent from the last print appear. Replacing the set afterwards lets a line
        // that disappears and returns be printed again.
        for (String line : shown) {
            if (!screen.shown.contains(line)) {
                System.out.println("   " + line);
            }
        }
        screen.shown = shown;
        // Only the latest toast's text is printed, so two toasts between prints show as one.
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        // logs persists between calls, so each log item is looked at once; only the Ads and VPN
        // tags are printed.
        for (; logs < items.size(); logs++) {
            if (items.get(logs).tag.equals("Ads") || items.get(logs).tag.equals("VPN")) {
                System.out.println("   " + items.get(logs).tag + ": " + items.get(logs).msg);
            }
        }
    }

    /**
     * A view that is not shown skips itself and its whole subtree. Views with a positive id get
     * their resource name as a prefix.
     */
    private void collect(View view, List<String> shown) {
        if (!view.isShown()) {
            return;
        }
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
        if (view instanceof TemplateView) {
            shown.add(name + "[native ad]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.add(name + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            shown.add(name + "[" + drawableName(((ImageView) view).getDrawable()) + "]");
        } else if (view.getId() > 0 && view.getBackground() != null && drawableName(view.getBackground()).startsWith("btn_")) {
            shown.add(name + "[" + drawableName(view.getBackground()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }

    /**
     * Uses the resource id the drawable was loaded from; a drawable built in code has none and
     * reads as "image".
     */
    private String drawableName(android.graphics.drawable.Drawable drawable) {
        int id = shadowOf(drawable).getCreatedFromResId();
        return id > 0 ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) : "image";
    }
}
