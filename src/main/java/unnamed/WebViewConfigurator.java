package unnamed;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Prepares a WebView that shows a piece of HTML in a dialog. */
public abstract class WebViewConfigurator {

    /**
     * With handleClicks, a tapped http(s) link opens in the browser instead of inside the dialog;
     * without it the WebView follows links itself.
     */
    public static void configure(Activity activity, WebView webView, boolean handleClicks) {
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setBackgroundColor(0);
        if (handleClicks) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url == null || !url.startsWith("http")) return false;
                    WebViewDialogs.openInBrowser(url);
                    return true;
                }
            });
        } else {
            webView.setWebViewClient(new WebViewClient());
        }
    }
}
