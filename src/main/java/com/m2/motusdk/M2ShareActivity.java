/*
 * Shows a panel of share targets for the payload passed in the "ext" extra. Each button is shown
 * only when its M2Data switch allows, and two of them also need a ReflectUtils availability check.
 * A tap passes that same extra string to the matching ReflectUtils share call, or to
 * M2ShareUtil.saveImage, and then closes the activity. The activity keeps no state of its own, and
 * each click rereads the extra from the launching Intent.
 */
package com.m2.motusdk;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.m2.motusdk.utils.ButtonsUtil;
import com.m2.motusdk.utils.ReflectUtils;

/**
 * 社交分享页面
 */
public class M2ShareActivity extends M2Activity {

    private final String TAG = "M2ShareActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_way);
        M2SDKUtil.setFullscreen(this);

        //关闭按钮监听
        Button btn_close = findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        //Fb share
        Button btn_fb_share = findViewById(R.id.btn_fb);
        // Every handler drops taps that ButtonsUtil.isFastClick flags, so a quick double tap does
        // not start two shares. finish() runs straight after the share call whether or not the
        // share went through.
        setButton(btn_fb_share, M2Data.isOpenFbShare, new View.OnClickListener() {
            public void onClick(View v) {
                // 快速点击验证
                if (ButtonsUtil.isFastClick()){return;}
                String ext = getIntent().getStringExtra("ext");
                ReflectUtils.facebook_share(ext);
                finish();
            }
        });

        //Ins share
        Button btn_ins_share = findViewById(R.id.btn_ins);
        setButton(btn_ins_share, M2Data.isOpenInsShare, new View.OnClickListener() {
            public void onClick(View v) {
                // 快速点击验证
                if (ButtonsUtil.isFastClick()){return;}
                String ext = getIntent().getStringExtra("ext");
                ReflectUtils.instagram_share(ext);
                finish();
            }
        });

        //Twitter share
        Button btn_Twitter_share = findViewById(R.id.btn_twitter);
        setButton(btn_Twitter_share, M2Data.isOpenTwiShare, new View.OnClickListener() {
            public void onClick(View v) {
                // 快速点击验证
                if (ButtonsUtil.isFastClick()){return;}
                String ext = getIntent().getStringExtra("ext");
                ReflectUtils.twitter_share(ext);
                finish();
            }
        });

        //WX share
        Button btn_wx_share = findViewById(R.id.btn_weixin);
        // The button needs both the config switch and ReflectUtils.wechat_isAvailable() to be
        // true. If either is false the button is GONE; its listener is still attached but cannot
        // be tapped.
        setButton(btn_wx_share, M2Data.isOpenWxShare && ReflectUtils.wechat_isAvailable(), new View.OnClickListener() {
            public void onClick(View v) {
                // 快速点击验证
                if (ButtonsUtil.isFastClick()){return;}
                String ext = getIntent().getStringExtra("ext");
                ReflectUtils.wechat_share(ext);
                finish();
            }
        });

        //QQ share
        Button btn_qq_share = findViewById(R.id.btn_qq);
        setButton(btn_qq_share, M2Data.isOpenQQShare && ReflectUtils.qq_isAvailable(), new View.OnClickListener() {
            public void onClick(View v) {
                // 快速点击验证
                if (ButtonsUtil.isFastClick()){return;}
                String ext = getIntent().getStringExtra("ext");
                ReflectUtils.qq_shareToQQ(ext);
                finish();
            }
        });

        //保存图片
        Button btn_save = findViewById(R.id.btn_save);
        setButton(btn_save, M2Data.isOpenSaveShare, new View.OnClickListener() {
            public void onClick(View v) {
                // 快速点击验证
                if (ButtonsUtil.isFastClick()){return;}
                // The whole extra goes to saveImage, which parses it as JSON and reads its
                // "imageName" key.
                String ext = getIntent().getStringExtra("ext");
                M2ShareUtil.getInstance().saveImage(ext);
                finish();
            }
        });
    }

    /**
     * Sets the visibility and always attaches the listener, so a hidden button keeps its listener
     * but receives no taps.
     */
    private void setButton(Button button, boolean isShow, View.OnClickListener clickListener) {
        button.setVisibility(isShow ? View.VISIBLE : View.GONE);
        button.setOnClickListener(clickListener);
    }

}
