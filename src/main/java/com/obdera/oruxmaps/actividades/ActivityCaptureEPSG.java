/*
 * Opens the URL passed in the "url" extra in a WebView (finishing at once if there is none) and
 * remembers the path of each link the user follows. When the user taps the home button, the last
 * path segment is read as an integer EPSG code and confirmed in a dialog. Accepting returns it as
 * the "epsg" extra with RESULT_OK; any other outcome just finishes.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdera.oruxmapsIGN.R;

import unnamed.MessageDialogFragment;

/**
 * Pequeña actividad que sirve para capturar el código EPSG de la URL cargada
 */
public class ActivityCaptureEPSG extends MiSherlockFragmentActivity {
	/**
	 * Starts empty, so pressing home before any navigation fails to parse and simply finishes.
	 */
	private String lastPath="";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_help);
		setActionBar();

		WebView webView=(WebView) findViewById(R.id.webkit);
		configureWebView(webView);
		String initialUrl=getIntent().getStringExtra("url");
		if (initialUrl!=null){
			webView.loadUrl(initialUrl);
		}else{
			finish();
		}
	}

	private void configureWebView(WebView webView) {
		WebSettings webSettings=webView.getSettings();
		webSettings.setUserAgentString("Mozilla/5.0 Google");
		webView.setWebViewClient(new WebViewClient() {
			// Returning false lets the WebView load the link itself; only the path is recorded.
			private boolean handleUrl(Uri uri) {
				lastPath = uri.getPath();
				return false;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				return handleUrl(uri) || super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return handleUrl(request.getUrl()) || super.shouldOverrideUrlLoading(view, request);
			}
		});
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == android.R.id.home) {
			try {
				// Takes the text after the last slash, so a path "/a/b/1234" yields 1234. A
				// non-numeric segment or a null path throws and lands in the catch.
				final int ix = lastPath.lastIndexOf("/");
				final int epsg = Integer.parseInt(lastPath.substring(ix + 1));
				MessageDialogFragment confirmDialog = MessageDialogFragment.newInstance(
						getString(R.string.options),
						getString(R.string.catch_epsg, epsg),
						true);
				confirmDialog.setAcceptListener(() -> finishWithEpsg(epsg));
				confirmDialog.setCancelListener(() -> finish());
				confirmDialog.showDialog(getSupportFragmentManager(), "", true);
			} catch (Exception e) {
				finish();
			}
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Devuelve el código EPSG como resultado y cierra la actividad
	 */
	private void finishWithEpsg(int epsg)
	{
		Intent intent=new Intent();
		intent.putExtra("epsg",epsg);
		setResult(RESULT_OK, intent);
		finish(); 
	}

}
