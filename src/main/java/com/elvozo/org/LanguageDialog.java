/*
 * Lets the user pick English, Farsi or Arabic, storing the choice and applying it through
 * LocalizationActivity.setLanguage. The stored isLangChanged and lang values drive AppConfig.isRtl
 * and getAppLang, so the layout direction and app language follow the pick. When opened from the
 * splash screen, as marked by AppConfig.isLangFromSplash, a pick also closes the dialog.
 */
package com.elvozo.org;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;

public class LanguageDialog extends LocalizationActivity {


    boolean isFromSplash=false;
    private void initView() {


        // Opening this screen marks AppKeys.isFirst as "0".
        AppConfig.putString(AppKeys.isFirst,"0");


        isFromSplash=getIntent().getBooleanExtra("splash",false);


        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
        findViewById(R.id.relEnglish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // isLangChanged must be "1" for AppConfig.isRtl and getAppLang to use the stored
                // code instead of the device locale.
                AppConfig.putString(AppKeys.isLangChanged,"1");
                AppConfig.putString(AppKeys.lang,"en");

                // Applies the value just written, so the default here never takes effect.
                setLanguage(AppConfig.getString(AppKeys.lang,"en"));
                // The static flag is cleared before going back, so later openings from elsewhere
                // stay open after a pick.
                if(AppConfig.isLangFromSplash) {
                    AppConfig.isLangFromSplash = false;
                    onBackPressed();
                }
            }
        });
        findViewById(R.id.relFarsi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.putString(AppKeys.isLangChanged,"1");
                AppConfig.putString(AppKeys.lang,"fa");
                setLanguage(AppConfig.getString(AppKeys.lang,"fa"));
                if(AppConfig.isLangFromSplash) {
                    AppConfig.isLangFromSplash = false;
                    onBackPressed();
                }
            }
        });
        findViewById(R.id.relArabic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.putString(AppKeys.isLangChanged,"1");
                // "ae" is the code stored for Arabic; like "fa", isRtl treats it as right-to-left.
                AppConfig.putString(AppKeys.lang,"ae");
                setLanguage(AppConfig.getString(AppKeys.lang,"ae"));
                if(AppConfig.isLangFromSplash) {
                    AppConfig.isLangFromSplash = false;
                    onBackPressed();
                }


            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is chosen once at creation, from the language stored at that moment.
        if(AppConfig.isRtl()){
            setContentView(R.layout.activity_language_dialog_rtl);

        }else{

            setContentView(R.layout.activity_language_dialog);

        }


        initView();



    }
    @Override
    public void onAfterLocaleChanged() {
        super.onAfterLocaleChanged();

    }

    @Override
    protected void onResume() {
        super.onResume();


    }



    /**
     * Back always returns RESULT_CANCELED, with a "result" = 200 extra.
     */
    @Override
    public void onBackPressed() {
            Intent intent = new Intent();
            intent.putExtra("result", 200);
            setResult(Activity.RESULT_CANCELED, intent);
            super.onBackPressed();
            finish();
    }
}
