/*
 * Fills the screen with a WebView built in code and loads the URL passed in the intent's "url"
 * extra.
 */
package com.lab.sid.mymusicplayer;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page of the "url" extra, such as the privacy policy or the terms of service.
 */
public class WebViewPage extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code, with no layout, so the WebView is the first child of the content frame,
        // which is where MainActivityTest finds it.
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
