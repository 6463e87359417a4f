/*
 * Fills the message screen with one text view per stored notification, title above message, then
 * calls AppConfig.readAll.
 */
package com.elvozo.org;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.elvozo.org.newmodel.NotificationsItem;

public class MessageActivity extends LocalizationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        LinearLayout linMessages = findViewById(R.id.linMessages);
        for (NotificationsItem item : AppConfig.newAppModel.getNotifications()) {
            TextView lblMessage = new TextView(this);
            // 24 pixels of bottom padding separate consecutive notifications.
            lblMessage.setPadding(0, 0, 0, 24);
            lblMessage.setText(item.getTitle() + "\n" + item.getMessage());
            linMessages.addView(lblMessage);
        }
        // Runs only after every notification view has been added.
        AppConfig.readAll();
    }
}
