/*
 * Supplies the server list addresses and the request header that the launcher's fetch uses, and
 * turns a response stream into text.
 */
package com.elvozo.org;

import java.io.IOException;
import java.io.InputStream;

public class ApiConfig {

    public enum Route {start, start2, key, iv, question, answer}

    /**
     * Start and start2 read stored settings and fall back to built-in defaults when those are
     * unset. The answer route reaches the default branch. SplashActivity sends question as the
     * header name and answer as its value.
     */
    public static String getData(Route route) {
        switch (route) {
            case start:
                return AppConfig.getString(AppKeys.baseUrlJson, "YOUR_SERVER_LIST_URL");
            case start2:
                return AppConfig.getString(AppKeys.baseUrlJson_2, "YOUR_SECOND_SERVER_LIST_URL");
            case key:
                return "YOUR_16_CHAR_KEY";
            case iv:
                return "YOUR_16_CHAR_IV_";
            case question:
                return "YOUR_HEADER_NAME";
            default:
                return "YOUR_HEADER_VALUE";
        }
    }

    /**
     * Closes the stream even when reading throws, and decodes the whole body in memory as UTF-8.
     */
    public static String getRequestResult(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), "UTF-8");
        }
    }
}
