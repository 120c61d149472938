/*
 * Loads a reverse image search for the image named in the starting intent into a WebView, and on
 * the Next tap passes that intent's fileUri on to ApplianceGenieActivity. The intent must carry
 * image_name, which is appended to Config's search and image URLs, and fileUri, which is only
 * forwarded unchanged.
 */
package com.eldabex.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/**
 * Shows the reverse image search for the uploaded image, and hands the image on to
 * ApplianceGenieActivity.
 */
public class ImageSearchResultActivity extends ActionBarActivity implements View.OnClickListener {

	private WebView webView;
	private Button btnNext;
	private String fileUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_search_result);

		webView = (WebView) findViewById(R.id.webView);
		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);

		Intent i = getIntent();
		// Kept in a field because the Next tap comes later and needs it as received.
		fileUri = i.getStringExtra("fileUri");

		String searchUrl = Config.GOOGLE_SEARCH_URL + Config.IMAGE_URL + i.getStringExtra("image_name");
		L.v("searchUrl-->" + searchUrl);
		// Keep the search and its redirects in this screen
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(searchUrl);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnNext:
			Intent intent = new Intent(this, ApplianceGenieActivity.class);
			intent.putExtra("fileUri", fileUri);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
}
