/*
 * Shows the stored IP address and its country flag in a transparent dialog, with a right-to-left
 * layout when AppConfig.isRtl says so. Both values are read from preferences, and a native ad
 * appears when allowed and already loaded.
 */
package com.elvozo.org;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.bumptech.glide.Glide;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;

public class IpDialog extends LocalizationActivity {

    ImageView imgFlag;
    TextView lblTitle, btnCancel;
    RelativeLayout relNativeBox;

    private void initView() {
        imgFlag= findViewById(R.id.imgFlag);
        lblTitle= findViewById(R.id.lblTitle);
        lblTitle.setText(AppConfig.getString(AppKeys.privateIp,"0.0.0.0"));//This Set Ip
        btnCancel= findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                finish();
            }
        });

        // The flag is a drawable resource id from getFlagByCode, defaulting to the name "fast"; an
        // unknown code gives id 0.
        Glide.with(this)
                .load(AppConfig.getFlagByCode(AppConfig.getString(AppKeys.privateFlag,"fast")))
                .into(imgFlag);


        relNativeBox=findViewById(R.id.relNativeBox);
        relNativeBox.setVisibility(View.GONE);
        // Reuses the shared native ad loaded elsewhere; the box stays hidden otherwise.
        if(AppConfig.canShow() && AppConfig.isNativeLoaded){
            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(null).build();
            TemplateView template = findViewById(R.id.my_template);
            template.setStyles(styles);
            template.setNativeAd(AppConfig.nativeAd);
            relNativeBox.setVisibility(View.VISIBLE);

        }





    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFinishOnTouchOutside(false);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(AppConfig.isRtl()){
            setContentView(R.layout.activity_ip_dialog_rtl);

        }else{

        setContentView(R.layout.activity_ip_dialog);
    }

        initView();


    }


    @Override
    protected void onResume() {
        super.onResume();


    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }
}
