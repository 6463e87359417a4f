/*
 * Asks the user to confirm a disconnect and reports the choice as an activity result. Confirming
 * starts loading the after-disconnect interstitial and shows a loading view. After seven seconds
 * it clears the stored VPN status, stops the tunnel that matches the stored protocol, sets
 * AppConfig.isDisconnect and returns RESULT_OK. Cancel and back return RESULT_CANCELED, and a
 * native ad is shown when allowed and already loaded.
 */
package com.elvozo.org;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import de.blinkt.openvpn.core.OpenVPNThread;

public class DisconnectDialog extends LocalizationActivity {

/**
 * Used only to stop the OpenVPN tunnel when the stored protocol is "openvpn".
 */
private OpenVPNThread vpnThread = new OpenVPNThread();
    TextView btnSubmit, btnCancel;
    RelativeLayout relNativeBox;
    /**
     * Holds the delayed disconnect task; onDestroy clears it.
     */
    Handler handler = new Handler();

    private void initView() {


        findViewById(R.id.linRoot).setVisibility(View.VISIBLE);
        findViewById(R.id.linLoading).setVisibility(View.GONE);
        btnSubmit= findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Loading starts here so the seven-second delay gives the ad time to load. The ad
                // is stored in AppConfig.afterDisconnect and is not shown by this screen.
                loadAfterDisconnect();
                findViewById(R.id.linRoot).setVisibility(View.GONE);
                findViewById(R.id.linLoading).setVisibility(View.VISIBLE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Status flags are cleared before the stop attempt, so they read as
                        // disconnected even if stopping throws.
                        AppConfig.putString(AppKeys.vpnStatus, "0");
                        AppConfig.putBoolean(AppKeys.taskStatus, false);

                        try {
                            // The protocol comes from AppConfig.isOpenVpn and defaults to
                            // "openvpn" when never stored; any other value matches neither branch.
                            if (AppConfig.getString(AppKeys.proto, "openvpn").equals("openvpn")) {
                                vpnThread.stop();
                            }
                            if (AppConfig.getString(AppKeys.proto, "openvpn").equals("v2ray")) {
                                AppConfig.stopV2(getApplicationContext());
                            }
                            // Set only when neither stop call threw.
                            AppConfig.isDisconnect = true;
                            AppConfig.putString(AppKeys.vpnStatus, "0");


                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        Intent intent = new Intent();
                        // The extra "result" = 200 goes with RESULT_OK for the caller to read.
                        intent.putExtra("result", 200);
                        setResult(RESULT_OK, intent);
                        finish();


                    }
                },7000);




            }
        });
        btnCancel= findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                finish();


            }
        });
        relNativeBox=findViewById(R.id.relNativeBox);
        relNativeBox.setVisibility(View.GONE);
        // The native box stays hidden unless ads are allowed and a native ad was already loaded
        // elsewhere.
        if(AppConfig.canShow() && AppConfig.isNativeLoaded){
            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(null).build();
            TemplateView template = findViewById(R.id.my_template);
            template.setStyles(styles);
            template.setNativeAd(AppConfig.nativeAd);
            relNativeBox.setVisibility(View.VISIBLE);

        }
    }

    private void loadAfterDisconnect() {
        if (AppConfig.canShow()) {
            // Flags are reset first, so an ad from an earlier cycle is not taken as ready for this
            // one.
            AppConfig.isAfterDisconnectLoaded=false;
            AppConfig.isAfterDisconnectShown = false;
            String afterDisconnect = AppConfig.getString(AppKeys.fullAfterDisconnect, AppConfig.fullAfterDisconnect);
            InterstitialAd.load(AppClass.context, afterDisconnect, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                    AppConfig.isAfterDisconnectLoaded=false;
                }


                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    super.onAdLoaded(ad);
                    AppConfig.isAfterDisconnectLoaded=true;
                    AppConfig.afterDisconnect =ad;


                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFinishOnTouchOutside(false);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_disconnect_dialog);

        initView();


    }


    @Override
    protected void onResume() {
        super.onResume();


    }



    /**
     * Dropping the pending task means that closing the screen within seven seconds skips the stop
     * and the RESULT_OK reply.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        super.onBackPressed();
        finish();
    }
}
