/* Stand-in for the V2Ray engine's constants (the engine is served by no registry here). */
package com.v2rayng;

public class NGConst {
    public static final String BROADCAST_ACTION_SERVICE = "com.v2rayng.action.service";
    public static final String BROADCAST_ACTION_ACTIVITY = "com.v2rayng.action.activity";
    public static final String BC_ACTION = "key";
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_STATE_RUNNING = 11;
    public static final int MSG_STATE_NOT_RUNNING = 12;
    public static final int MSG_STATE_START_SUCCESS = 31;
    public static final int MSG_STATE_START_FAILURE = 32;
    public static final int MSG_STATE_STOP = 4;
    public static final int MSG_STATE_STOP_SUCCESS = 41;
}
