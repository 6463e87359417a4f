/*
 * One notification: a numeric id, a title and a message, which MessageActivity shows as title
 * above message.
 */
package com.elvozo.org.newmodel;

public class NotificationsItem {
    private int id;
    private String title, message;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
