/*
 * A dialog that shows a caller-supplied layout holding a WebView, full width and pinned to the
 * top, bottom or centre. The layout must contain the ids that onCreate and the setters look up.
 * The content view is installed in onCreate, so setWebURL, setTitle and the button setters need
 * show() to have run first. Tapped links are never loaded in place; they are handed to
 * M2SDKUtil.openURL. A loading overlay stays visible until a page finishes.
 */
package com.m2.motusdk;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class M2WebDialog extends Dialog {

    private static final String TAG = "M2WebDialog";

    /**
     * 窗口位置
     */
    public enum LocationView{
        CENTER,
        TOP,
        BOTTOM
    }

    /**
     * When this is null, onCreate does nothing beyond the base call, so no content, gravity or
     * WebView setup happens.
     */
    private View view = null;
    /**
     * The last address given to setWebURL, replaced by the address its load finishes at (after a
     * server redirect or normalization). Empty means none was set, which disables the redirect
     * handling in onPageFinished.
     */
    private String URL = "";
    /** True from loading URL until that load finishes. */
    private boolean isLoadingTarget = false;
    private LocationView locationView = LocationView.CENTER;

    public M2WebDialog(Context context, View view) {
        super(context, R.style.M2Dialog);

        this.view = view;
    }

    public M2WebDialog(Context context, View view, LocationView locationView) {
        super(context, R.style.M2Dialog);

        this.view = view;
        this.locationView = locationView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(view !=null) {
            setContentView(view);
            // Neither the back key nor an outside touch closes the dialog, so it must be dismissed
            // from code, for example in the button listeners.
            setCancelable(false);
            setCanceledOnTouchOutside(false);

            Window window = getWindow();
            switch (locationView) {
                case TOP:
                    window.setGravity(Gravity.TOP);
                    break;
                case BOTTOM:
                    window.setGravity(Gravity.BOTTOM);
                    break;
                case CENTER:
                    window.setGravity(Gravity.CENTER);
                    break;
            }

            WindowManager.LayoutParams params = window.getAttributes();
            // Fills the screen width; the height wraps the content.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            window.setAttributes(params);


            final RelativeLayout loadingLayout = findViewById(R.id.dialog_loading);
            loadingLayout.setVisibility(View.VISIBLE);
            final ImageView ivBg = findViewById(R.id.iv_bg);

            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_upload_progress);

            ivBg.setAnimation(animation);

            WebView webView = findViewById(R.id.dialog_web_view);
            webView.getSettings().setJavaScriptEnabled(true);
            // Text zoom 150 draws page text at one and a half times its normal size.
            webView.getSettings().setTextZoom(150);
            webView.setWebViewClient(new WebViewClient(){

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d(TAG, "open:" + url);
                    openUrl(url);
                    return true;
                }

                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url;
                    // This override is marked for API 21 and up, where request.getUrl() exists;
                    // the else branch falls back to the request's string form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        url = request.getUrl().toString();
                    } else {
                        url = request.toString();
                    }
                    Log.d(TAG, "open:" + url);
                    openUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    if (isLoadingTarget) {
                        URL = url;
                        isLoadingTarget = false;
                    }
                    // When a target is set and the finished page differs from it, the target is
                    // reloaded and the finished address goes to openUrl. Example: URL "a", a page
                    // finishes at "b", so loadUrl("a") and openUrl("b") run. The overlay is hidden
                    // in every case.
                    if(!URL.equals("") && !URL.equals(url)){
                        view.loadUrl(URL);
                        isLoadingTarget = true;
                        Log.d(TAG, "open:" + url);
                        openUrl(url);
                    }

                    loadingLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    private void openUrl(String url){
        String browser = "";

        // Addresses containing this fixed host fragment are opened with browser "m2". All others
        // pass an empty string, leaving the choice to M2SDKUtil.openURL.
        if (url.contains("help.studio.example")){
            browser = "m2";
        }

        M2SDKUtil.openURL(M2Data.getActivity(), url, browser);
    }

    /**
     * 设置标题
     * @param title 标题
     */
    public void setTitle(String title) {
        TextView viewTitle = findViewById(R.id.title);
        viewTitle.setText(title);
    }

    /**
     * 设置确定按钮名称
     * @param text 文字
     * @param listener 监听
     */
    public void setPositiveButton(CharSequence text, View.OnClickListener listener) {
        TextView textView = findViewById(R.id.positiveTextView);
        textView.setText(text);
        textView.setOnClickListener(listener);
    }

    /**
     * 设置取消按钮名称
     * @param text 文字
     * @param listener 监听
     */
    public void setNegativeButton(CharSequence text, View.OnClickListener listener) {
        TextView textView = findViewById(R.id.negativeTextView);
        textView.setText(text);
        textView.setOnClickListener(listener);
    }

    public void setWebURL(String url){
        WebView webView = findViewById(R.id.dialog_web_view);
        // Stored before loading so that onPageFinished compares finished pages against this
        // address.
        this.URL = url;
        isLoadingTarget = true;
        webView.loadUrl(url);
    }
}
