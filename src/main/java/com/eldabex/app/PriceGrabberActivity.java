/*
 * Opens a full-screen WebView on Config.PRICE_GRABBER_URL when created.
 */
package com.eldabex.app;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the PriceGrabber price-comparison site.
 */
public class PriceGrabberActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_price_grabber);

		WebView webView = (WebView) findViewById(R.id.webView);
		// With no client set, the WebView would hand page loads to an external browser; the
		// default client keeps navigation inside this screen.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(Config.PRICE_GRABBER_URL);
	}
}
