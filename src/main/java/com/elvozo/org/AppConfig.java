/*
 * Holds app-wide static state: the server config model, the interstitial and native ad objects
 * with their loaded and shown flags, and the activity used to show ads. It also wraps one private
 * SharedPreferences file and adds helpers for language, flags, notifications and network checks.
 * AppClass.context must be set before any preference helper runs. newAppModel must be loaded,
 * normally by reloadCache, before canShow, setIds, hasUnreadNote, readAll or makeRandom are
 * called.
 */
package com.elvozo.org;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.elvozo.org.models.AppModel;
import com.elvozo.org.newmodel.DataItem;
import com.elvozo.org.newmodel.NewAppModel;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.gson.GsonBuilder;
import com.v2rayng.NGConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class AppConfig {

    public static boolean isAfterConnectLoaded;
    public static boolean isAfterDisconnectLoaded;
    public static AppModel appModel;
    public static NewAppModel newAppModel;
    public static Activity activity;
    public static String vpnStatusTag = "vpnstatus";
    public static boolean hasAction = false;
    public static InterstitialAd afterConnectAd, beforeConnect, afterDisconnect;
    public static boolean isDisconnect = false, isClicked = false;
    public static boolean isSplashLoaded = false;
    public static boolean isBeforeConnectLoaded = false;
    public static boolean isAfterConnectShown = false;
    public static boolean isAfterDisconnectShown = false;
    public static boolean isBeforeConnectShown = false;
    public static boolean isSplashShown = false;
    /**
     * Fallback ad unit ids, used as defaults when preferences hold no value; for example
     * DisconnectDialog reads AppKeys.fullAfterDisconnect with fullAfterDisconnect as its default.
     */
    public static String admobId = "YOUR_ADMOB_APP_ID";
    public static String nativeId = "YOUR_ADMOB_NATIVE_ID";
    public static String fullSplash = "YOUR_ADMOB_SPLASH_INTERSTITIAL_ID";
    public static String fullAfterConnect = "YOUR_ADMOB_AFTER_CONNECT_INTERSTITIAL_ID";
    public static String fullBeforeConnect = "YOUR_ADMOB_BEFORE_CONNECT_INTERSTITIAL_ID";
    public static String fullAfterDisconnect = "YOUR_ADMOB_AFTER_DISCONNECT_INTERSTITIAL_ID";
    public static InterstitialAd interstitialAd;
    public static boolean isLangFromSplash = false;
    public static NativeAd nativeAd;
    public static boolean isNativeLoaded = false;
    public static int versionCode=1;





    public static boolean isOpenVpn(String string) {
        if (string.startsWith("vmess://") ||
                string.startsWith("vless://") ||
                string.startsWith("ss://") ||
                string.startsWith("trojan://")) {
            putString(AppKeys.proto, "v2ray");
            return false;
        }
        putString(AppKeys.proto, "openvpn");
        return true;
    }

    /**
     * Ads are allowed only when the server admob show field is exactly "1"; this needs newAppModel
     * loaded.
     */
    public static boolean canShow() {

        if(newAppModel.getAdmob().getShow().equals("1")) {
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Reads the cached config JSON from AppKeys.appCache, checks that it parses as a JSON object,
     * maps it with Gson and then shuffles the server list. With no cache saved, the default "[]"
     * is not an object, so the JSONObject constructor throws and newAppModel keeps its previous
     * value.
     */
    public static void reloadCache() {
        try {
            String dataCache = getString(AppKeys.appCache, "[]");
            JSONObject jsonObject = new JSONObject(dataCache);
            newAppModel = new GsonBuilder().create().fromJson(jsonObject.toString(), NewAppModel.class);

            makeRandom();

        } catch (Exception ignored) {

        }

    }
    public static void makeRandom(){//This Builds A Randomized Server List
List<DataItem> list=newAppModel.getConfig().getData();
List<DataItem> temp=new ArrayList<>();
// Each pass removes a random remaining item and inserts it at the front of temp, so the result is
// a permutation. For example [A,B,C] picking B, then C, then A gives [B], then [C,B], then
// [A,C,B]. The source list is emptied in place, and only temp is stored back.
while(!list.isEmpty()){
    temp.add(0,list.remove(new Random().nextInt(list.size())));//This Moves A Random Item To Top
}
        newAppModel.getConfig().setData(temp);

    }

    /**
     * Stops the v2ray side by broadcasting a stop message on the NGConst service action; any
     * Context can send it.
     */
    public static void stopV2(Context context) {

        Intent stopIntent = new Intent(NGConst.BROADCAST_ACTION_SERVICE);
        stopIntent.putExtra(NGConst.BC_ACTION, NGConst.MSG_STATE_STOP);
        context.sendBroadcast(stopIntent);
    }

    /**
     * Shows the after-connect interstitial at most once per load cycle, using AppConfig.activity
     * as its host. Errors such as a null ad or activity are swallowed.
     */
    public static void showAfterConnect() {
        try {
            if (isAfterConnectLoaded) {
                if (!isAfterConnectShown) {
                    afterConnectAd.show(activity);
                    isAfterConnectShown = true;
                }
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Creates a new Typeface from assets/fonts/font.ttf on every call.
     */
    public static Typeface getFontRegular(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/font.ttf");
    }

    /**
     * Copies the server-supplied ad unit ids into preferences and marks admobStatus as "1".
     */
    public static void setIds() {
        putString(AppKeys.admobStatus, "1");
        putString(AppKeys.admobId, newAppModel.getAdmob().getAppId());
        putString(AppKeys.nativeId, newAppModel.getAdmob().getNativeId());
        putString(AppKeys.fullSplash, newAppModel.getAdmob().getFull());
        putString(AppKeys.fullAfterConnect, newAppModel.getAdmob().getFullAc());
        putString(AppKeys.fullBeforeConnect, newAppModel.getAdmob().getFullBc());
        putString(AppKeys.fullAfterDisconnect, newAppModel.getAdmob().getFullDc());

    }

    /**
     * If the user picked a language, any code other than "en" counts as right-to-left, so "fa" and
     * "ae" both do. Otherwise the device locale's layout direction decides.
     */
    public static boolean isRtl() {
        if (AppConfig.getString(AppKeys.isLangChanged, "0").equals("1"))
            return !AppConfig.getString(AppKeys.lang, "en").equals("en");

        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Returns the picked language code, or the device locale string such as "en_US".
     */
    public static String getAppLang() {
        if (AppConfig.getString(AppKeys.isLangChanged, "0").equals("1"))
            return AppConfig.getString(AppKeys.lang, "en");

        return Locale.getDefault().toString();
    }

    /**
     * noteIds is a comma-joined list of read ids. For example, "0,3,5" with notifications 3 and 7
     * returns true, because "7" is not in the list. The loop keeps scanning after a match but
     * cannot turn the result back to false.
     */
    public static boolean hasUnreadNote() {
        boolean ok = false;
        String noteIds = AppConfig.getString(AppKeys.noteIds, "0");
        for (int i = 0; i < AppConfig.newAppModel.getNotifications().size(); i++) {
            String id = String.valueOf(AppConfig.newAppModel.getNotifications().get(i).getId());
            if (!Arrays.asList(noteIds.split(",")).contains(id)) {
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Appends every current notification id to the stored list; for example "0" with ids 3 and 7
     * becomes "0,3,7", so hasUnreadNote then returns false until new ids arrive.
     */
    public static void readAll() {
        String allReadId = AppConfig.getString(AppKeys.noteIds, "0");
        for (int i = 0; i < AppConfig.newAppModel.getNotifications().size(); i++) {
            allReadId = allReadId + "," + AppConfig.newAppModel.getNotifications().get(i).getId();
        }
        AppConfig.putString(AppKeys.noteIds, allReadId);
    }

    /**
     * Uses the stored country code, or "fast", as a drawable name; getIdentifier returns 0 when no
     * such drawable exists.
     */
    public static int getFlag() {
        String flag = AppConfig.getString(AppKeys.prefsConnectedCountryCode, "fast");
        return AppClass.context.getResources().getIdentifier(flag, "drawable", AppClass.context.getPackageName());
    }

    /**
     * Lowercases and trims the code before the lookup; a miss or any exception, such as a null
     * code, yields 0.
     */
    public static int getFlagByCode(String flag) {
        int identifier = 0;
        try {
            identifier = AppClass.context.getResources().getIdentifier(flag.toLowerCase().trim(), "drawable", AppClass.context.getPackageName());
        } catch (Exception ignored) {
        }
        return identifier;
    }

    /**
     * Takes the last path segment ending in ".png" and strips the extension, so "img/flags/DE.png"
     * looks up drawable "de". With no such segment the name is empty and the result is 0.
     */
    public static int getFlagByCodeNew(String flag) {
        String flag_fix = "";
        for (String item : flag.split("/")) {
            if (!item.equals("") && item.toLowerCase().endsWith(".png")) {
                flag_fix = item.replace(".png", "");
            }
        }
        return AppClass.context.getResources().getIdentifier(flag_fix.toLowerCase().trim(), "drawable", AppClass.context.getPackageName());
    }

    /**
     * No active network counts as offline; otherwise the active network's connected state is
     * returned.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connec = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connec.getActiveNetworkInfo() == null ? false :
                connec.getActiveNetworkInfo().isConnected();
    }

    /**
     * Every preference helper uses the same private file, AppKeys.prefsName. apply() updates
     * memory at once and writes to disk in the background.
     */
    public static void putString(String key, String value) {
        SharedPreferences mSharedPref = AppClass.context.getSharedPreferences(AppKeys.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getString(String key, String def) {
        SharedPreferences mSharedPref = AppClass.context.getSharedPreferences(AppKeys.prefsName, Context.MODE_PRIVATE);
        return mSharedPref.getString(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences mSharedPref = AppClass.context.getSharedPreferences(AppKeys.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(String key, boolean v) {
        SharedPreferences mSharedPref = AppClass.context.getSharedPreferences(AppKeys.prefsName, Context.MODE_PRIVATE);
        return mSharedPref.getBoolean(key, v);
    }

    public static void putInt(String key, int v) {
        SharedPreferences mSharedPref = AppClass.context.getSharedPreferences(AppKeys.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(key, v);
        editor.apply();
    }

    public static int getInt(String key, int v) {
        SharedPreferences mSharedPref = AppClass.context.getSharedPreferences(AppKeys.prefsName, Context.MODE_PRIVATE);
        return mSharedPref.getInt(key, v);
    }



    /**
     * Shows a long-duration toast.
     */
    public static void showToast(Context context, String s) {
        Toast.makeText(context, s, Toast.LENGTH_LONG).show();
    }


}
