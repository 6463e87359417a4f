/*
 * Stand-in for com.akexorcist:localization's LocalizationActivity (served by no registry here).
 * Keeps the chosen language, applies it as the locale, and recreates an activity whose language
 * has changed since it was created.
 */
package com.akexorcist.localizationactivity.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public abstract class LocalizationActivity extends AppCompatActivity {

    private String createdLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        createdLanguage = getLanguage();
        applyLocale(createdLanguage);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!createdLanguage.equals(getLanguage())) {
            recreateLater();
        }
    }

    public void setLanguage(String language) {
        if (language.equals(getLanguage())) {
            return;
        }
        getSharedPreferences("localization", MODE_PRIVATE).edit().putString("language", language).apply();
        applyLocale(language);
        onAfterLocaleChanged();
        recreateLater();
    }

    public String getLanguage() {
        return getSharedPreferences("localization", MODE_PRIVATE).getString("language", Locale.getDefault().getLanguage());
    }

    public void onAfterLocaleChanged() {
    }

    private void applyLocale(String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = getResources().getConfiguration();
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    // after the caller's own code, so that an activity that finishes right after a pick is not recreated
    private void recreateLater() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    recreate();
                }
            }
        });
    }
}
