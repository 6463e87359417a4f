/* Stand-in for the V2Ray engine's NGParser: keeps the config and country for the engine. */
package com.v2rayng;

import android.content.Context;

public class NGParser {

    static String config = "";
    static String country = "";

    public static void initConfig(Context context, String config) {
        NGParser.config = config;
    }

    public static void setConfigCountry(Context context, String country) {
        NGParser.country = country;
    }
}
