/*
 * Integer state codes shared as constants; the hex values equal 33, 31 and 32, so all nine codes
 * are distinct and can be compared by equality.
 */
package com.elvozo.org;

public class AppConstant {
    public static final int STATE_NO_NETWORK = 0x21;
    public static final int STATE_START_SUCCESS = 0x1f;
    public static final int STATE_START_FAILURE = 0x20;
    public static final int STATE_Stopped = 4;
    public static final int STATE_NOT_RUNNING = 12;
    public static final int STATE_RUNNING = 11;
    public static final int STATE_STOP_SUCCESS = 41;
    public static final int STATE_NOT_DATA = 34;
    public static final int STATE_TRY = 35;
}
