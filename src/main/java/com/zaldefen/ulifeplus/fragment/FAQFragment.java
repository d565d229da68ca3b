/*
 * Shows a web page in a WebView, taking its address from the EXTRA_URL argument and loading it
 * every time the fragment resumes. The FAQ_ constants are addresses a caller can pass, and
 * FAQ_VOXX holds the same value as FAQ_EN.
 */
package com.zaldefen.ulifeplus.fragment;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.webkit.WebView;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.FragmentBase;

public class FAQFragment extends FragmentBase<ActivityBase> {

    public static final String FAQ_EN_IDENEXT = "http://faq-host-two.example/faq.html";
    public static final String FAQ_CN = "http://faq-host-one.example/faq-cn.html";
    public static final String FAQ_EN = "http://faq-host-one.example/faq-en.html";
    public static final String FAQ_VOXX = FAQ_EN;
    public static final String FAQ_NETCITI = "http://faq-host-three.example/mobile/faq-id.html";

    private WebView mWebView;

    public static final String EXTRA_URL = "extra_url";
    private String url;

    @Override
    @LayoutRes
    protected int getLayoutResource() {
        return R.layout.fragment_web;
    }

    public static FAQFragment newInstance(Bundle arguments) {
        FAQFragment fragment = new FAQFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView = (WebView) view.findViewById(R.id.wv_web);
        // Lets page scripts open windows without a user gesture.
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are read after the saved state, so when both exist the argument value wins.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString(EXTRA_URL);
        }
        if (getArguments() != null) {
            url = getArguments().getString(EXTRA_URL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads on every resume, so returning to the fragment reloads the page.
        mWebView.loadUrl(url);
    }
}
