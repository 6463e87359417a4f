/*
 * Root of the fetched configuration. Its ad section, server list section and notification list are
 * each null when the data lacks them.
 */
package com.elvozo.org.newmodel;

import java.util.List;

public class NewAppModel {
    private Admob admob;
    private Config config;
    private List<NotificationsItem> notifications;

    public Admob getAdmob() {
        return admob;
    }

    public Config getConfig() {
        return config;
    }

    public List<NotificationsItem> getNotifications() {
        return notifications;
    }
}
