/*
 * Holds the ad section of the fetched configuration as read-only strings: the show switch, the app
 * and native unit ids, and the full-screen unit ids.
 */
package com.elvozo.org.newmodel;

public class Admob {
    private String show, appId, nativeId, full, fullAc, fullBc, fullDc;

    public String getShow() {
        return show;
    }

    public String getAppId() {
        return appId;
    }

    public String getNativeId() {
        return nativeId;
    }

    public String getFull() {
        return full;
    }

    public String getFullAc() {
        return fullAc;
    }

    public String getFullBc() {
        return fullBc;
    }

    public String getFullDc() {
        return fullDc;
    }
}
