/*
 * Runs the main screen of a VPN client that connects to servers from a remotely fetched list,
 * using either OpenVPN or V2Ray, and moves on to the next server when one fails. A tap on the
 * power button goes through action, an optional interstitial ad, the notification permission and
 * VpnService consent, then startVPN; startVPN writes the chosen server into preferences through
 * initServer and launches the matching engine. After each launch, startChecking or startV2Checking
 * waits 10 s and advances serverIndex if no connected status has arrived. Status comes back by two
 * routes: the OpenVPN state listener (updateState) and a broadcast receiver for V2Ray. Both drive
 * connected and disconnected, which update the button, status label, timer and overlay. The flags
 * isConnecting, isConnected, isClicked, isCanceled and isShowConnected, together with serverIndex
 * and tryCount, are shared by all these callbacks; cancel, cancelV and a freshly fetched list
 * reset the counters.
 */
package com.elvozo.org;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.os.StrictMode;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.bumptech.glide.Glide;
import com.elvozo.org.newmodel.NewAppModel;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.GsonBuilder;
import com.v2rayng.NGConst;
import com.v2rayng.NGManager;
import com.v2rayng.NGParser;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Implements VpnStatus.StateListener so that OpenVPN state changes reach updateState while the
 * listener is registered, which is from onResume until onPause or onDestroy.
 */
public class MainActivity extends LocalizationActivity implements VpnStatus.StateListener {

    /**
     * Binder to the OpenVPN service. mConnection sets it only when SDK_INT is above 27 and clears
     * it on disconnect, so on older devices it stays null.
     */
    IOpenVPNServiceInternal mService;
    BroadcastReceiver bc;
    /**
     * Set to true by the first back press and cleared 2 s later by a posted runnable. A second
     * press inside that window exits the screen.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Set to true only by the status callbacks (updateState and the V2Ray receiver), never by the
     * start calls, which set it to false. The failover timeouts read it to decide whether an
     * attempt succeeded.
     */
    boolean isConnected = false;
    boolean isWaiting = false;
    /**
     * Set when failover gives up, so that disconnected shows the try-again text in place of the
     * plain disconnected text.
     */
    boolean isTry = false;

    RelativeLayout relPower, relAction, relAdmob, relBells;
    LottieAnimationView animationView, animLayout;
    TextView lblStatus, lblLocation, lblTime, lblCity, lblMessage;
    ImageView imgFlag, imgClose, imgBells;
    View layout;
    NotificationManager mNotificationManager;
    /**
     * Starts at 171 and is replaced with a random code each time the notification permission is
     * requested. Both result callbacks compare against its current value, so a result that arrives
     * after a newer request has replaced the code is not matched.
     */
    int notifReq = 171;
    /**
     * The per-second timer tick built by startDuration. Each tick reposts itself on handler, so
     * removing it from handler stops the timer.
     */
    Runnable runnable;
    int tryIndex = 0;
    /**
     * Failover retries since the last reset; after three retries failover stops. Example: with ten
     * servers, attempts run on indexes 0, 1, 2 and 3, and the fourth timeout finds tryCount at 3
     * and gives up.
     */
    int tryCount = 0;
    /**
     * Position in the fetched server list of the server being tried. Failover advances it; cancel,
     * cancelV and a new list reset it to 0; a value past the end makes checkVpnProfile fetch a new
     * list.
     */
    int serverIndex = 0;
    /**
     * True from startVPN until a connected callback arrives or a cancel runs. While it is set,
     * not-connected statuses are ignored, so switching servers does not flash the disconnected
     * state.
     */
    boolean isConnecting = false;
    /**
     * Makes the please-wait overlay, the after-connect ad load and the ReportActivity launch
     * happen once per connection, even when the running status is delivered several times.
     */
    boolean isShowConnected = false;
    /**
     * Keeps startDuration from starting a second ticking chain while one is already running.
     */
    boolean isDurationStarted = false;
    /**
     * Set by connecting() for a connection the user started. connected() then delays the green
     * state and stores a new start timestamp, and clears the flag afterwards.
     */
    boolean isClicked = false;
    /**
     * Set by cancelV and cleared by connecting(), so that a late V2Ray running broadcast cannot
     * revive a connection the user cancelled.
     */
    boolean isCanceled = false;
    private OpenVPNThread vpnThread = new OpenVPNThread();
    /**
     * Bound in onResume and unbound in onPause and onDestroy, so the binding lasts only while the
     * screen is in the foreground.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (Build.VERSION.SDK_INT > 27) {
                mService = IOpenVPNServiceInternal.Stub.asInterface(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };
    /**
     * Created during construction on the main thread, so the duration ticks posted here run on the
     * UI thread. The pending start and timeout checks of an attempt are posted here too, so that a
     * cancel can remove them.
     */
    Handler handler = new Handler();
    /**
     * Together with fadeOut, configured in initView and chained by blink to make the bell icon
     * pulse.
     */
    Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
    Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);

    private void initView() {
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        // The 1 s start offset keeps the icon fully visible for a second before it fades, so one
        // blink cycle lasts about 3 s: 1 s in, 1 s hold and 1 s out.
        fadeOut.setStartOffset(1000);
        fadeOut.setDuration(1000);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        relPower = findViewById(R.id.relPower);
        animationView = findViewById(R.id.animationView);
        imgFlag = findViewById(R.id.imgFlag);
        imgBells = findViewById(R.id.imgBells);
        // The flag and country labels start with the first server in the list, so the list must
        // hold at least one entry or get(0) throws during onCreate.
        Glide.with(this).load(AppConfig.getFlagByCode(AppConfig.newAppModel.getConfig().getData().get(0).getCountryCode())).placeholder(R.drawable.ic_fast).into(imgFlag);
        lblCity = findViewById(R.id.lblCity);
        lblCity.setText("(" + AppConfig.newAppModel.getConfig().getData().get(0).getCountry() + ")");
        lblCity.setVisibility(View.GONE);
        lblLocation = findViewById(R.id.lblLocation);
        lblLocation.setText(AppConfig.newAppModel.getConfig().getData().get(0).getCountry());
        lblStatus = findViewById(R.id.lblStatus);
        lblTime = findViewById(R.id.lblTime);
        relAdmob = findViewById(R.id.relAdmob);
        // Kept invisible until loadNative attaches a loaded native ad.
        relAdmob.setVisibility(View.INVISIBLE);
        layout = findViewById(R.id.layout);
        // The overlay stays hidden until showLayout shows it while a connection is confirmed.
        layout.setVisibility(View.GONE);
        animLayout = layout.findViewById(R.id.animLayout);
        lblMessage = layout.findViewById(R.id.lblMessage);
        imgClose = layout.findViewById(R.id.imgClose);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks the cancel routine from the saved protocol, with "openvpn" as the default.
                // cancel stops the OpenVPN thread, and cancelV stops V2Ray and marks the attempt
                // as cancelled.
                if (AppConfig.getString(AppKeys.proto, "openvpn").equals("openvpn")) {
                    cancel();
                } else {
                    cancelV();
                }
            }
        });

        findViewById(R.id.relBells).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goMessages();
            }
        });

        relAction = findViewById(R.id.relAction);
        relAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action();
            }
        });

        findViewById(R.id.relIp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, IpDialog.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.relShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share));
                startActivity(Intent.createChooser(intent, "Share"));
            }
        });

        findViewById(R.id.relLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.relLang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, LanguageDialog.class);
                // Request 140 returns to onActivityResult, which applies the language saved by the
                // dialog when the result is OK.
                startActivityForResult(intent, 140);
            }
        });

        // Sets the bell icon from the notification list already loaded into AppConfig.newAppModel.
        checkMessages();
    }

    /**
     * Has three outcomes. When connected, it asks for confirmation through DisconnectDialog with
     * request 141. When connecting, it cancels the attempt. When idle, it either shows the
     * before-connect ad or continues to the permission check. If the ad is shown, connecting does
     * not go on from here; the next tap finds isBeforeConnectShown set and continues.
     */
    private void action() {
        if (isConnected) {
            Intent intent = new Intent(MainActivity.this, DisconnectDialog.class);
            startActivityForResult(intent, 141);
        } else {
            if (isConnecting) {
                if (AppConfig.getString(AppKeys.proto, "openvpn").equals("openvpn")) {
                    cancel();
                } else {
                    cancelV();
                }
                // Clears this app's notifications, since the cancel has torn down the connection
                // they belong to.
                mNotificationManager.cancelAll();
            } else {
                if (AppConfig.canShow()) {
                    if (AppConfig.isBeforeConnectLoaded) {
                        if (!AppConfig.isBeforeConnectShown) {
                            AppConfig.isBeforeConnectShown = true;
                            AppConfig.beforeConnect.show(this);
                        } else {
                            checkNotificationPermission();
                        }
                    } else {
                        checkNotificationPermission();
                    }
                } else {
                    checkNotificationPermission();
                }

            }
        }
    }

    private void checkMessages() {
        // A non-empty notification list switches the bell to its "on" image and starts the endless
        // blink.
        if (AppConfig.newAppModel.getNotifications().size() > 0) {
            imgBells.setImageResource(R.drawable.img_not_on);
            blink();
        } else {
            imgBells.setImageResource(R.drawable.img_not_off);
        }
    }

    /**
     * Each animation's end starts the other, so the bell keeps pulsing for as long as the view
     * lives. The listeners are attached right after the first start, before that first animation
     * ends.
     */
    private void blink() {
        imgBells.startAnimation(fadeIn);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgBells.startAnimation(fadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgBells.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added, and the slide transition is applied after the launch.
     */
    private void goMessages() {
        Intent intent = new Intent(MainActivity.this, MessageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);
    }

    /**
     * Resets only the UI, the timer and the saved status; callers set isConnected and isConnecting
     * themselves before calling it. The "0" written to vpnStatus is what checkFullOpen reads on
     * the next launch.
     */
    private void disconnected() {
        AppConfig.putString(AppKeys.vpnStatus, "0");
        OpenVPNService.setDisconnect(AppClass.context);
        isDurationStarted = false;
        isShowConnected = false;
        // Removing the tick stops the timer chain; isDurationStarted is cleared first so the next
        // connection can start a new one.
        handler.removeCallbacks(runnable);
        lblTime.setText("00:00:00");
        relPower.setBackgroundResource(R.drawable.btn_disconnected);
        lblStatus.setText(getString(R.string.vpn_disconnect));
        lblStatus.setTextColor(getResources().getColor(R.color.status));
        // After failover has given up, the plain disconnected text just set is replaced with the
        // try-again message.
        if (isTry) {
            lblStatus.setText(getString(R.string.try_again));
        }
        hideLayout();
    }

    /**
     * Ignored unless a status callback has marked the link up and cancelV has not run since the
     * last connecting(). For a connection the user started, the green state and timer wait 7 s,
     * the same delay as the overlay and the ReportActivity launch, and are dropped if the link is
     * down by then. A connection that is already up shows them at once.
     */
    private void connected() {
        if (isConnected && !isCanceled) {
            isConnecting = false;
            // Records the connected state for checkFullOpen, and the OpenVPN service is told only
            // when the OpenVPN protocol is selected.
            AppConfig.putString(AppKeys.vpnStatus, "1");
            if (AppConfig.getString(AppKeys.proto, "openvpn").equals("openvpn")) {
                OpenVPNService.setConnect(AppClass.context);
            }

            if (!isShowConnected) {
                isShowConnected = true;
                showLayout(R.string.please_wait);
                // Both status callbacks clear isDisconnect just before calling connected(), so on
                // those paths the ad load and the delayed report launch go ahead.
                if (!AppConfig.isDisconnect) {
                    loadAfterConnect();
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isConnected) return;
                            hideLayout();
                            Intent intent = new Intent(MainActivity.this, ReportActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP is set, and the isConnected check just
                            // before keeps the report from opening for a link that dropped during
                            // the 7 s wait.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);
                        }
                    }, 7000);
                }
            }

            // This delayed block is scheduled on every call of connected(), including repeated
            // running broadcasts; isDurationStarted stops the extra runs from starting a second
            // timer. It is already posted on the main looper, so runOnUiThread runs its body at
            // once.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isConnected) return;
                            relPower.setBackgroundResource(R.drawable.btn_connected);
                            lblStatus.setTextColor(getResources().getColor(R.color.green));
                            lblStatus.setText(getString(R.string.vpn_connected));
                            if (!isDurationStarted) {
                                isDurationStarted = true;
                                startDuration();
                            }
                        }
                    });
                }
            }, 7000);

            // A connection not started by a tap here, for example a status delivered when the
            // screen is resumed, shows as connected at once, and the timer keeps counting from the
            // timestamp stored earlier.
            if (!isClicked) {
                relPower.setBackgroundResource(R.drawable.btn_connected);
                lblStatus.setTextColor(getResources().getColor(R.color.green));
                lblStatus.setText(getString(R.string.vpn_connected));
                if (!isDurationStarted) {
                    isDurationStarted = true;
                    startDuration();
                }
            }
            // The timestamp is written now for a user-started connection, before the delayed block
            // starts the timer, so the timer counts from the moment the link came up.
            if (isClicked) {
                AppConfig.putString(AppKeys.timeStamp, String.valueOf(System.currentTimeMillis()));
                isClicked = false;
            }
        }
    }

    private void connecting() {
        // Marks the coming connection as user-started and clears any earlier V2Ray cancel, so
        // connected() will accept the next running status.
        isClicked = true;
        isCanceled = false;
        relPower.setBackgroundResource(R.drawable.btn_connecting);
        lblStatus.setTextColor(getResources().getColor(R.color.orange));
        lblStatus.setText(getString(R.string.vpn_connecting));
    }

    /**
     * Takes a string resource id and always shows the text in orange. The overlay's close button
     * cancels the attempt.
     */
    private void showLayout(int message) {
        lblMessage.setTextColor(getResources().getColor(R.color.orange));
        lblMessage.setText(getString(message));
        layout.setVisibility(View.VISIBLE);
    }

    private void hideLayout() {
        layout.setVisibility(View.GONE);
    }

    /**
     * Each tick recomputes the elapsed time from the saved timestamp rather than counting ticks,
     * so the display stays correct after pauses in onPause. When not connected, it clears the
     * timer and shows zeros.
     */
    private void startDuration() {
        try {
            if (isConnected) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isDurationStarted = true;
                                long timeStamp = Long.parseLong(AppConfig.getString(AppKeys.timeStamp, "0"));
                                long currentTime = System.currentTimeMillis();
                                long duration = currentTime - timeStamp;

                                // Example: 3,725,000 ms gives 1 h, 2 min, 5 s, shown as
                                // "01:02:05". Hours keep counting past 24, so 25 h shows as "25".
                                int hours = (int) (duration / (1000 * 60 * 60));
                                int minutes = (int) ((duration / (1000 * 60)) % 60);
                                int second = (int) (duration / 1000) % 60;
                                String h = String.valueOf(hours);
                                String m = String.valueOf(minutes);
                                String s = String.valueOf(second);

                                // Pads each part to two digits; hours of 100 or more show three
                                // digits.
                                if (h.length() == 1) h = "0" + h;
                                if (m.length() == 1) m = "0" + m;
                                if (s.length() == 1) s = "0" + s;

                                String result = h + ":" + m + ":" + s;
                                lblTime.setText(result);

                                // Reposts the same runnable on handler, so
                                // removeCallbacks(runnable) or a cancel on handler ends the chain.
                                handler.postDelayed(runnable, 1000);
                            }
                        });
                    }
                };
                handler.postDelayed(runnable, 1000);
            } else {
                handler.removeCallbacks(runnable);
                lblTime.setText("00:00:00");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called from onPause so the timer does not tick in the background; onResume restarts it when
     * isConnected is still true.
     */
    private void stopDuration() {
        try {
            isDurationStarted = false;
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
        }
    }

    /**
     * connecting() sets the orange state on every call, including the second call after the
     * consent dialog. When VpnService.prepare returns an intent, consent is still missing: request
     * 131 comes back through onActivityResult, which calls this method again, and prepare then
     * returns null.
     */
    private void checkVpnProfile() {
        connecting();
        Intent intent = VpnService.prepare(AppClass.context);
        if (intent != null) {
            startActivityForResult(intent, 131);
        } else {
            try {
                // When every listed server has been used, a new list is fetched; getConfig resets
                // the counters and calls startVPN itself.
                if (serverIndex < AppConfig.newAppModel.getConfig().getData().size()) {
                    startVPN();
                } else {
                    new getConfig().execute();
                }
            } catch (
                    Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops only the OpenVPN thread and its notification between failover attempts, leaving the
     * flags and saved status untouched, unlike stopVPN.
     */
    private void stopOpen() {
        try {
            OpenVPNThread.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        OpenVPNService.cancelNotification();
    }

    /**
     * Full stop for either protocol: it clears the connection flags and both saved statuses, then
     * runs ipDetector to refresh the public IP and country shown elsewhere.
     */
    private void stopVPN() {
        if (AppConfig.getString(AppKeys.proto, "openvpn").equals("openvpn")) {
            ProfileManager.setConntectedVpnProfileDisconnected(AppClass.context);
            try {
                OpenVPNThread.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            OpenVPNService.cancelNotification();
        } else {
            AppConfig.stopV2(getApplicationContext());
        }
        isWaiting = false;
        isConnecting = false;
        isConnected = false;
        AppConfig.putString(AppKeys.vpnStatus, "0");
        AppConfig.putString(AppKeys.v2Status, "0");
        new ipDetector().execute();
    }

    /**
     * Runs 10 s after an OpenVPN launch and is posted on handler, so cancel's
     * removeCallbacksAndMessages drops it. If the link is still down, the current server is
     * stopped and the next one tried, within the tryCount limit.
     */
    private void startChecking() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!isConnected) {
                                if (tryCount < 3) {
                                    tryCount++;
                                    serverIndex++;
                                    stopOpen();
                                    // Running off the end of the list gives up even if retries
                                    // remain, and serverIndex is left past the end, so the next
                                    // connect fetches a new list.
                                    if (serverIndex < AppConfig.newAppModel.getConfig().getData().size()) {
                                        startVPN();
                                    } else {
                                        stopVPN();
                                        isTry = true;
                                        isConnecting = false;
                                        disconnected();
                                    }
                                } else {
                                    stopVPN();
                                    isTry = true;
                                    isConnecting = false;
                                    disconnected();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception during the retry step is treated as a final failure
                            // and runs the same give-up sequence.
                            stopVPN();
                            isTry = true;
                            isConnecting = false;
                            disconnected();
                        }
                    }
                });
            }
        }, 10000);
    }

    /**
     * Same failover as startChecking, except that V2Ray is stopped first on every timeout, whether
     * or not another server follows.
     */
    private void startV2Checking() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!isConnected) {
                                AppConfig.stopV2(getApplicationContext());
                                if (tryCount < 3) {
                                    tryCount++;
                                    serverIndex++;
                                    // Equivalent to serverIndex < size, the bound used in
                                    // startChecking. For example, with 4 servers, index 3 retries
                                    // and index 4 gives up.
                                    if ((AppConfig.newAppModel.getConfig().getData().size() - 1) >= serverIndex) {
                                        startVPN();
                                    } else {
                                        stopVPN();
                                        isTry = true;
                                        isConnecting = false;
                                        disconnected();
                                    }
                                } else {
                                    stopVPN();
                                    isTry = true;
                                    isConnecting = false;
                                    disconnected();
                                }
                            }
                        } catch (Exception e) {
                            stopVPN();
                            isTry = true;
                            isConnecting = false;
                            disconnected();
                        }
                    }
                });
            }
        }, 10000);
    }

    /**
     * Starts the server at serverIndex after a 2 s delay. An exception inside, such as a bad index
     * or a config rejected by checkProfile, schedules the timeout check, since startChecking and
     * startV2Checking otherwise run only after a start call returns; the server counts as failed.
     */
    private void startVPN() {
        isConnecting = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    initServer();
                    if (AppConfig.isOpenVpn(AppConfig.newAppModel.getConfig().getData().get(serverIndex).getSource())) {
                        startOpenVpn();
                    } else {
                        startV2ray();
                    }
                } catch (Exception e) {
                    startChecking();
                }
            }
        }, 2000);
    }

    /**
     * Copies the server at serverIndex into the preference keys that the start routines and other
     * screens read, and prepares the V2Ray parser and the OpenVPN notification text. It throws if
     * serverIndex is out of range, and startVPN's catch then schedules the timeout check.
     */
    private void initServer() {
        String ip = AppConfig.newAppModel.getConfig().getData().get(serverIndex).getIp();
        String country = AppConfig.newAppModel.getConfig().getData().get(serverIndex).getCountry();
        String countryCode = AppConfig.newAppModel.getConfig().getData().get(serverIndex).getCountryCode();
        String config;
        if (AppConfig.isOpenVpn(AppConfig.newAppModel.getConfig().getData().get(serverIndex).getSource())) {
            // The source text is used as the OpenVPN config after the literal "--proto 11" is
            // replaced with "--proto udp"; any other text passes through unchanged.
            config = AppConfig.newAppModel.getConfig().getData().get(serverIndex).getSource().replace("--proto 11", "--proto udp");
        } else {
            config = AppConfig.newAppModel.getConfig().getData().get(serverIndex).getSource();
            // Only non-OpenVPN sources are written to configV2, which startV2ray reads back.
            AppConfig.putString(AppKeys.configV2, config);
        }
        AppConfig.putString(AppKeys.connectedIp, ip);
        AppConfig.putString(AppKeys.privateIp, ip);
        AppConfig.putString(AppKeys.config, config);
        AppConfig.putString(AppKeys.prefsConnectedConfig, config);

        AppConfig.putString(AppKeys.prefsConnectedCountryName, country);
        AppConfig.putString(AppKeys.prefsConnectedCountryCode, countryCode);
        AppConfig.putString(AppKeys.prefsConnectedCountryIp, ip);
        AppConfig.putString(AppKeys.privateFlag, countryCode);
        AppConfig.putString(AppKeys.prefsShowCity, countryCode);

        // Called for both protocols, with the same config text stored under config.
        NGParser.initConfig(getApplicationContext(), config);
        NGParser.setConfigCountry(getApplicationContext(), country);
        OpenVPNService.countryName = country;
        OpenVPNService.appName = getString(R.string.app_name);
    }

    private void startV2ray() {
        isConnected = false;
        isConnecting = true;
        NGManager.INSTANCE.startV2Ray(AppClass.context, AppConfig.getString(AppKeys.configV2, ""));
        startV2Checking();
    }

    /**
     * Reads the config back from the preference that initServer just wrote, parses it into a
     * profile, validates it and hands it to the OpenVPN launcher, then starts the 10 s timeout. A
     * profile that fails checkProfile throws before launching, so startVPN's catch becomes the
     * path to the next server.
     */
    private void startOpenVpn() throws RemoteException {
        isConnected = false;
        isConnecting = true;
        ConfigParser cp = new ConfigParser();
        try {
            String strConfig = AppConfig.getString(AppKeys.config, "");
            // Overwrites prefsShowCity, which initServer set to the country code, with the country
            // name.
            AppConfig.putString(AppKeys.prefsShowCity, AppConfig.newAppModel.getConfig().getData().get(serverIndex).getCountry());
            cp.parseConfig(new StringReader(strConfig));
            VpnProfile vp = cp.convertProfile();
            vp.mName = getResources().getString(R.string.app_name);
            if (vp.checkProfile(AppClass.context) != R.string.no_error_found) {
                throw new RemoteException(getString(vp.checkProfile(AppClass.context)));
            }

            vp.mProfileCreator = getPackageName();
            vp.mPersistTun = true;
            vp.mUsername = "---";
            vp.mPassword = "---";

            // Registers the parsed profile with ProfileManager as its temporary profile just
            // before the launch helper starts it.
            ProfileManager.setTemporaryProfile(AppClass.context, vp);
            VPNLaunchHelper.startOpenVpn(vp, AppClass.context);

            startChecking();
        } catch (IOException | ConfigParser.ConfigParseError e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * OpenVPN cancel. Resets the failover counters so the next connect starts again at the first
     * server, and drops the attempt's pending start and timeout checks.
     */
    private void cancel() {
        isConnecting = false;
        isConnected = false;
        isShowConnected = false;
        tryIndex = 0;
        tryCount = 0;
        serverIndex = 0;
        hideLayout();
        // Clears every pending post on handler: the delayed start, the failover timeouts and the
        // timer tick.
        handler.removeCallbacksAndMessages(null);
        try {
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            OpenVPNThread.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs last, after isConnected and isConnecting have been cleared.
        disconnected();
    }

    /**
     * V2Ray cancel. isCanceled makes connected() drop a running broadcast that arrives after this.
     * Like cancel, it drops the pending start and timeout checks.
     */
    private void cancelV() {
        isCanceled = true;
        isConnecting = false;
        isConnected = false;
        isShowConnected = false;
        tryIndex = 0;
        tryCount = 0;
        serverIndex = 0;
        hideLayout();
        handler.removeCallbacksAndMessages(null);
        try {
            // Stopping V2Ray is wrapped so that a failure there still lets disconnected reset the
            // UI.
            AppConfig.stopV2(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        disconnected();
    }

    /**
     * Shows the native ad at once when it is loaded; otherwise it checks a single time more after
     * 3 s and does nothing if the ad is still not ready.
     */
    private void loadNative() {
        if (AppConfig.canShow()) {
            if (AppConfig.isNativeLoaded) {
                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(null).build();
                TemplateView template = findViewById(R.id.my_template);
                template.setStyles(styles);
                template.setNativeAd(AppConfig.nativeAd);
                relAdmob.setVisibility(View.VISIBLE);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppConfig.isNativeLoaded) {
                                    NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(null).build();
                                    TemplateView template = findViewById(R.id.my_template);
                                    template.setStyles(styles);
                                    template.setNativeAd(AppConfig.nativeAd);
                                    relAdmob.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 3000);
                    }
                });
            }
        }

    }

    /**
     * The first call only marks that the first run is over. Later calls count up in rateCount:
     * stored 1 becomes 2, 2 becomes 3, and a stored 3 resets to 1 and shows RateDialog if
     * rateStatus is true, so the prompt comes on every third call.
     */
    private void checkRate() {
        if (!AppConfig.getString(AppKeys.isFirst, "1").equals("1")) {
            if (AppConfig.getInt(AppKeys.rateCount, 1) == 3) {
                AppConfig.putInt(AppKeys.rateCount, 1);
                if (AppConfig.getBoolean(AppKeys.rateStatus, true)) {
                    Intent intent = new Intent(MainActivity.this, RateDialog.class);
                    startActivity(intent);
                }
            } else {
                AppConfig.putInt(AppKeys.rateCount, (AppConfig.getInt(AppKeys.rateCount, 1) + 1));
            }
        } else {
            AppConfig.putString(AppKeys.isFirst, "0");
        }
    }

    /**
     * Registers the V2Ray status receiver and then broadcasts a register-client message, so the
     * V2Ray service starts reporting its state to this screen. The receiver is unregistered in
     * onDestroy.
     */
    private void xrayListener() {
        bc = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int cmd = intent.getIntExtra(NGConst.BC_ACTION, 0);
                switch (cmd) {
                    case AppConstant.STATE_RUNNING:
                    case AppConstant.STATE_START_SUCCESS: {
                        // service running
                        isConnected = true;
                        isConnecting = false;
                        AppConfig.isDisconnect = false;
                        // The flags are set before connected() because it acts only when
                        // isConnected is true and resets isConnecting itself.
                        connected();
                    }
                    break;
                    case AppConstant.STATE_Stopped:
                    case AppConstant.STATE_STOP_SUCCESS:
                    case AppConstant.STATE_NOT_RUNNING:
                    case AppConstant.STATE_START_FAILURE:
                    case AppConstant.STATE_NO_NETWORK:
                    case AppConstant.STATE_NOT_DATA: {
                        // service stopped
                        if (!isConnecting) {
                            isConnected = false;
                            isShowConnected = false;
                            AppConfig.isDisconnect = true;
                            disconnected();
                        }
                    }
                    break;
                }
            }
        };
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and above the receiver is registered as not exported, so only broadcasts
            // from inside the app reach it.
            registerReceiver(bc, new IntentFilter(NGConst.BROADCAST_ACTION_ACTIVITY), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bc, new IntentFilter(NGConst.BROADCAST_ACTION_ACTIVITY));
        }
        Intent i = new Intent(NGConst.BROADCAST_ACTION_SERVICE);
        i.putExtra(NGConst.BC_ACTION, NGConst.MSG_REGISTER_CLIENT);
        this.sendBroadcast(i);
    }


    /**
     * Second config fetch on a different route, run only when getConfig's result fails to parse.
     * Same flow as getConfig, with no further fallback: a failure here sets the status back.
     */
    private class getConfig2 extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String content = "";
            // Uses the start2 route, which differs from getConfig's start route; the request is
            // otherwise the same.
            String urlData = ApiConfig.getData(ApiConfig.Route.start2);
            // Relaxes StrictMode for the worker thread this task runs on.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            try {
                URL url = new URL(urlData);
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, new SecureRandom());
                con.setSSLSocketFactory(sslContext.getSocketFactory());
                // Adds a request header whose name and value both come from ApiConfig.
                con.setRequestProperty(ApiConfig.getData(ApiConfig.Route.question), ApiConfig.getData(ApiConfig.Route.answer));

                con.setRequestMethod("GET");
                con.setDoInput(true);
                con.connect();

                // A non-200 response leaves content empty; it still goes to decrypt, and parsing
                // then fails in onPostExecute.
                if (con.getResponseCode() == 200) {
                    InputStream in = new BufferedInputStream(con.getInputStream());
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    int length = 0;
                    byte[] buffer = new byte[4096];
                    while ((length = in.read(buffer)) != -1) {
                        os.write(buffer, 0, length);
                    }
                    in.close();
                    content = os.toString();
                }
                // If decrypt throws, content keeps the raw body or the empty string, and the JSON
                // parse in onPostExecute decides the outcome.
                content = CryptoManager.getShared().decrypt(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return content;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // Parsing comes first, so nothing is cached or replaced unless the text is valid
                // JSON.
                JSONObject obj = new JSONObject(s.trim());
                // Cached and reloaded so that other screens read the same list as the new model
                // built below.
                AppConfig.putString(AppKeys.appCache, s.trim());
                AppConfig.reloadCache();
                AppConfig.newAppModel = new GsonBuilder().create().fromJson(obj.toString(), NewAppModel.class);
                // Resets the failover counters so the new list is walked from its first server.
                serverIndex = 0;
                tryCount = 0;
                tryIndex = 0;
                startVPN();
            } catch (Exception e) {
                e.printStackTrace();
                // With no further fallback, the screen returns to the disconnected state.
                disconnected();
            }
        }
    }

    /**
     * Primary fetch of the server list, started by checkVpnProfile once every listed server has
     * been used. The request and result handling match getConfig2, which runs as the fallback when
     * this result fails to parse.
     */
    private class getConfig extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String content = "";
            String urlData = ApiConfig.getData(ApiConfig.Route.start);
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            try {
                URL url = new URL(urlData);
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, new SecureRandom());
                con.setSSLSocketFactory(sslContext.getSocketFactory());
                con.setRequestProperty(ApiConfig.getData(ApiConfig.Route.question), ApiConfig.getData(ApiConfig.Route.answer));

                con.setRequestMethod("GET");
                con.setDoInput(true);
                con.connect();

                if (con.getResponseCode() == 200) {
                    InputStream in = new BufferedInputStream(con.getInputStream());
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    int length = 0;
                    byte[] buffer = new byte[4096];
                    while ((length = in.read(buffer)) != -1) {
                        os.write(buffer, 0, length);
                    }
                    in.close();
                    content = os.toString();
                }
                content = CryptoManager.getShared().decrypt(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return content;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject obj = new JSONObject(s.trim());
                AppConfig.putString(AppKeys.appCache, s.trim());
                AppConfig.reloadCache();
                AppConfig.newAppModel = new GsonBuilder().create().fromJson(obj.toString(), NewAppModel.class);
                serverIndex = 0;
                tryCount = 0;
                tryIndex = 0;
                startVPN();
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fallback task is started from the main thread, which AsyncTask's
                        // execute requires.
                        new getConfig2().execute();
                    }
                });
            }
        }
    }

    /**
     * Looks up the device's public IP and country code through a public lookup service after a
     * stop. When the lookup succeeds, it overwrites the privateIp and privateFlag values that
     * initServer set to the server's values.
     */
    private class ipDetector extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            try {
                URL url = new URL("http://ip-api.com/json/?fields=61439");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setDoInput(true);
                con.connect();
                String response = ApiConfig.getRequestResult(con.getInputStream());
                return new JSONObject(response);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            try {
                // A null result, from any network or parse error, leaves the stored values
                // unchanged.
                if (jsonObject != null) {
                    AppConfig.putString(AppKeys.privateIp, jsonObject.optString("query"));
                    AppConfig.putString(AppKeys.privateFlag, jsonObject.optString("countryCode"));
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Clears the after-connect flags and then requests a new interstitial. The callbacks set the
     * loaded flag and store the ad in AppConfig.afterConnectAd; the ad unit id comes from
     * preferences, with the AppConfig default as fallback.
     */
    private void loadAfterConnect() {
        if (AppConfig.canShow()) {
            AppConfig.isAfterConnectLoaded = false;
            AppConfig.isAfterConnectShown = false;
            String ad = AppConfig.getString(AppKeys.fullAfterConnect, AppConfig.fullAfterConnect);
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(AppClass.context, ad, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                    AppConfig.isAfterConnectLoaded = false;
                }

                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    super.onAdLoaded(interstitialAd);
                    AppConfig.isAfterConnectLoaded = true;
                    AppConfig.afterConnectAd = interstitialAd;
                }
            });
        }
    }

    /**
     * Same pattern for the before-connect ad, which action shows once on the first tap after it
     * loads. It is loaded in onCreate.
     */
    private void loadBeforeConnect() {
        if (AppConfig.canShow()) {
            AppConfig.isBeforeConnectLoaded = false;
            AppConfig.isBeforeConnectShown = false;
            String ad = AppConfig.getString(AppKeys.fullBeforeConnect, AppConfig.fullBeforeConnect);
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(AppClass.context, ad, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                    AppConfig.isBeforeConnectLoaded = false;
                }

                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    super.onAdLoaded(interstitialAd);
                    AppConfig.isBeforeConnectLoaded = true;
                    AppConfig.beforeConnect = interstitialAd;
                }
            });
        }
    }

    /**
     * With the saved status "0", it shows the splash interstitial once if it has loaded.
     * Otherwise, that is when the last session ended connected, it runs checkRate 10 s later, so
     * rating prompts are counted only on such launches.
     */
    private void checkFullOpen() {
        if (AppConfig.getString(AppKeys.vpnStatus, "0").equals("0")) {
            if (AppConfig.isSplashLoaded) {
                if (!AppConfig.isSplashShown) {
                    AppConfig.isSplashShown = true;
                    AppConfig.interstitialAd.show(this);
                }
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkRate();
                }
            }, 10000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks the right-to-left layout when AppConfig reports an RTL language.
        if (AppConfig.isRtl()) {
            setContentView(R.layout.activity_main_rtl);
        } else {
            setContentView(R.layout.activity_main);
        }
        AppConfig.activity = this;
        loadBeforeConnect();
        // initView needs AppConfig.newAppModel already loaded with at least one server.
        initView();
        // Prepares the OpenVPN log cache in the app's cache directory and flushes it before any
        // connection.
        VpnStatus.initLogCache(getApplicationContext().getCacheDir());
        VpnStatus.flushLog();
        xrayListener();
        if (AppConfig.canShow()) {
            // Waits 1.5 s before the launch ad check, and only when ads may be shown.
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkFullOpen();
                        }
                    });
                }
            }, 1500);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onAfterLocaleChanged() {
        super.onAfterLocaleChanged();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the cached config so the screen sees changes made by other screens while it was
        // paused.
        AppConfig.reloadCache();
        loadNative();
        // Re-registers the OpenVPN listener removed in onPause, so status updates resume.
        VpnStatus.addStateListener(this);
        Intent intent = new Intent(AppClass.context, OpenVPNService.class);
        // Binds with the START_SERVICE action, and the connection result arrives in mConnection.
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Resumes the timer removed in onPause; the elapsed time is recomputed from the saved
        // timestamp.
        if (isConnected) {
            startDuration();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            unbindService(mConnection);
            VpnStatus.removeStateListener(this);
            stopDuration();
        } catch (Exception e) {
        }
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        // Status arrives on the VPN library's thread, so all handling is moved to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Acts only when the OpenVPN protocol is selected; V2Ray status comes through the
                // broadcast receiver.
                if (AppConfig.getString(AppKeys.proto, "openvpn").equals("openvpn")) {
                    switch (level.name()) {
                        case "LEVEL_NOTCONNECTED": {
                            isConnected = false;
                            // Not-connected during an attempt or a server switch does not reset
                            // the UI; the startChecking timeout decides instead.
                            if (!isConnecting) {
                                disconnected();
                            }
                        }
                        break;
                        // Every other level, such as the intermediate connecting levels, is
                        // ignored.
                        case "LEVEL_CONNECTED": {
                            isConnected = true;
                            AppConfig.isDisconnect = false;
                            OpenVPNService.isVpnConnect = true;
                            connected();
                        }
                        break;
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes handled here: 140 language, 131 VPN consent, 141 disconnect confirmation,
        // 151 location and notifReq notification permission.
        if (requestCode == 140 && resultCode == Activity.RESULT_OK) {
            setLanguage(AppConfig.getString(AppKeys.lang, "en"));
        }
        if (requestCode == 131) {
            if (resultCode == Activity.RESULT_OK) {
                // Consent was granted, so checkVpnProfile runs again and this time finds no
                // consent intent pending.
                checkVpnProfile();
            } else {
                isConnected = false;
                disconnected();
            }
        }
        if (requestCode == 141) {
            if (resultCode == Activity.RESULT_OK) {
                // The user confirmed disconnecting: the UI resets and, 2 s later, the
                // after-disconnect ad is shown if it has loaded.
                isConnected = false;
                disconnected();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppConfig.isAfterDisconnectLoaded) {
                            AppConfig.afterDisconnect.show(MainActivity.this);
                        }
                    }
                }, 2000);
            }
        }
        if (requestCode == 151) {
            if (resultCode == Activity.RESULT_OK) {
                // Falls back to "Fast Location" and the "fast" flag key when nothing is saved.
                lblLocation.setText(AppConfig.getString(AppKeys.prefsConnectedCountryName, "Fast Location"));
                Glide.with(this)
                        .load(AppConfig.getString(AppKeys.prefsShowCountryFlag, "fast"))
                        .placeholder(R.drawable.ic_fast).into(imgFlag);
            }
        }
        if (requestCode == notifReq) {
            if (resultCode == Activity.RESULT_OK) {
                checkVpnProfile();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == notifReq) {
            // A denied notification permission leaves the screen idle; only a grant goes on to the
            // VPN consent step.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkVpnProfile();
            }
        }
        // A result under request code 131 is handled here as well: a grant continues to
        // checkVpnProfile, and a denial resets the UI to disconnected.
        if (requestCode == 131) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkVpnProfile();
            } else {
                isConnected = false;
                disconnected();
            }
        }
    }

    /**
     * Part of the StateListener interface; this screen takes no action on the connected profile
     * id.
     */
    @Override
    public void setConnectedVPN(String uuid) {

    }

    @Override
    protected void onDestroy() {
        // Clears hasAction, then unregisters the receiver, unbinds the service and removes the
        // listener; any exception from these steps is swallowed.
        super.onDestroy();
        AppConfig.hasAction = false;
        try {
            unregisterReceiver(bc);
            unbindService(mConnection);
            VpnStatus.removeStateListener(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            // The timer tick is removed on exit so it no longer posts to this closing screen.
            if (isDurationStarted) {
                handler.removeCallbacks(runnable);
            }
            return;
        }
        // The first press only shows a hint and starts the 2 s window.
        AppConfig.hasAction = false;
        this.doubleBackToExitPressedOnce = true;
        AppConfig.showToast(getApplicationContext(), getString(R.string.back_exit));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * On API 33 and above, the notification permission is requested before connecting. The request
     * code is drawn from 300–599, clear of the other request codes, and kept in notifReq so onRequestPermissionsResult can match it.
     */
    private void checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notifReq = new Random().nextInt(300) + 300;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, notifReq);
            } else {
                checkVpnProfile();
            }
        } else {
            // Below API 33 there is no runtime notification permission, so the flow goes straight
            // to VPN consent.
            checkVpnProfile();
        }
    }
}
