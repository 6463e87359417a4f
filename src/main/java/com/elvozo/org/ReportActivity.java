/*
 * Shows the connected country name, address and flag from stored settings, with a close button,
 * after registering itself as AppConfig.activity.
 */
package com.elvozo.org;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;

public class ReportActivity extends LocalizationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        // Assigned before the labels are filled and before showAfterConnect runs. The empty
        // defaults leave the labels blank when no country or address is stored.
        AppConfig.activity = ReportActivity.this;
        ((TextView) findViewById(R.id.lblCountry)).setText(AppConfig.getString(AppKeys.prefsConnectedCountryName, ""));
        ((TextView) findViewById(R.id.lblIp)).setText(AppConfig.getString(AppKeys.connectedIp, ""));
        ((ImageView) findViewById(R.id.imgFlag)).setImageResource(AppConfig.getFlag());
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        AppConfig.showAfterConnect();
    }
}
