/*
 * Shows a transparent, untitled connect screen that registers itself as AppConfig.activity, so
 * interstitials can be shown over it. After five seconds it finishes and opens ReportActivity with
 * CLEAR_TOP and a slide animation.
 */
package com.elvozo.org;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;

public class ConnectDialog extends LocalizationActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside the window do not dismiss it, so the screen stays up for the full delay.
        setFinishOnTouchOutside(false);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_connect_dialog);
        AppConfig.activity = ConnectDialog.this;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                Intent i = new Intent(ConnectDialog.this, ReportActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                overridePendingTransition(R.anim.anim_right_in,R.anim.anim_left_out);
            }
        }, 5000);
    }

}
