/*
 * Hosts one WebView page. onCreate enables JavaScript and DOM storage, installs a plain
 * WebViewClient and a WebChromeClient that copies titles into the bar, then loads the address from
 * the extra once, at creation.
 */
package com.sollebex.app.pages.web;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanraria.app.R;
import com.sollebex.app.util.SizeUtil;
import com.sollebex.app.util.StatusBarUtil;

/**
 * One web page, the address in the "URL" extra; links open in the same view and the page title
 * goes to the bar.
 */
public class WebActivity extends AppCompatActivity {
    WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        StatusBarUtil.setAndroidNativeLightStatusBar(this, true);
        findViewById(R.id.appbar).setPadding(0, SizeUtil.getStatusBarHeight(this), 0, 0);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        TextView title = findViewById(R.id.title);

        webview = findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // Without a WebViewClient, a link tap would leave for an outside browser app instead of
        // loading here.
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String t) {
                // Called again for each page loaded, so the bar follows navigation inside the
                // view.
                title.setText(t);
            }
        });
        // The key is the upper-case "URL"; callers must use exactly that name.
        webview.loadUrl(getIntent().getStringExtra("URL"));
    }
}
