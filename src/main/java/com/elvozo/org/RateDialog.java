/*
 * Shows the rating prompt as a transparent window without a title. Rating updates two stored flags
 * and opens the store listing; later only closes the prompt.
 */
package com.elvozo.org;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;

public class RateDialog extends LocalizationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_rate_dialog);
        findViewById(R.id.btnRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags are written before the store opens, so they are kept whichever store
                // target handles the intent.
                AppConfig.putBoolean(AppKeys.rateStatus, false);
                AppConfig.putBoolean(AppKeys.isGoogleRated, true);
                try {
                    // When no app handles the market scheme, the catch opens the web listing for
                    // the same package id.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                finish();
            }
        });
        findViewById(R.id.btnLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves both rating flags as they were.
                finish();
            }
        });
    }
}
