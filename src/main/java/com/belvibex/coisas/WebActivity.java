/*
 * Shows either base64-encoded HTML or a URL from the launching intent in a full-screen WebView,
 * and finishes when neither extra is present. Inline data wins when both are given. For a URL,
 * followed links keep loading in the same view. JavaScript and built-in zoom are enabled by the
 * mere presence of their extras, whatever their values.
 */
package com.belvibex.coisas;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends BaseActivity {
	
	private class CoisasWebViewClient extends WebViewClient
	{
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
	
	public static final String WEB_URL = "web_url";
	public static final String WEB_DATA = "web_data";
	public static final String ALLOW_ZOOM = "allow_zoom";
	public static final String ALLOW_JS = "allow_js";
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WebView webView = new WebView(this);
		
		setContentView(webView);
		
		if (getIntent().hasExtra(WEB_DATA)) {
			webView.loadData(getIntent().getStringExtra(WEB_DATA), "text/html", "base64");
		}
		else if (getIntent().hasExtra(WEB_URL)) {
			webView.setWebViewClient(new CoisasWebViewClient());
			webView.loadUrl(getIntent().getStringExtra(WEB_URL));
		}
		else {
			this.finish();
		}
		
		if (getIntent().hasExtra(ALLOW_JS)) {
			webView.getSettings().setJavaScriptEnabled(true);
		}
		
		if (getIntent().hasExtra(ALLOW_ZOOM)) {
			webView.getSettings().setBuiltInZoomControls(true);
		}
	}
}
