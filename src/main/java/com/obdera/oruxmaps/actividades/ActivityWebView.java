/*
 * Shows a given url full screen in a WebView with JavaScript and default caching, and closes at
 * once when the intent carries no url extra. Links to hosts outside the app's own site are handed
 * to other apps. Links within the site load here and are pushed onto a history stack. The back
 * key, the home item and the on-screen back button all step back through that history. The exit
 * button closes the screen after a yes/no confirmation.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.Locale;
import java.util.Stack;

import unnamed.DialogWrapper;

public class ActivityWebView extends MiSherlockFragmentActivity {

    public WebView webView;

    /**
     * Visited http urls, with the starting url at the bottom. handleUri pushes each new one but
     * skips a repeat of the current top.
     */
    public final Stack history = new Stack();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_ads);
        removeActionBar();
        String url = getIntent().getStringExtra("url");
        if(url==null) {
            finish();
            return;
        }
        webView = findViewById(R.id.webkit);
        ImageButton btBack = findViewById(R.id.bt_back);
        btBack.setOnClickListener((view)->onBackClicked(view));
        ImageButton btExit = findViewById(R.id.bt_exit);
        btExit.setOnClickListener((view)->onExitClicked(view));
        webView.getSettings().setUserAgentString("Mozilla/5.0 Google");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setWebViewClient(new WebViewClient() {

            public final boolean handleUri(final Uri _uri){
                String urlTmp = _uri!=null?_uri.toString():"";
                // The host is lowercased with the root locale, so the comparison below ignores
                // case and does not depend on the device language. Without a host the value is
                // empty, which also counts as an outside address.
                String hostTmp = _uri!=null&&_uri.getHost()!=null?_uri.getHost().toLowerCase(Locale.ROOT):"";
                // Any address whose host is not this host or one of its subdomains is handed to
                // another app. NEW_TASK is needed because it starts from the application context.
                // If no app can open it, the address falls through and loads here.
                if(!hostTmp.equals("app-site.example") && !hostTmp.endsWith(".app-site.example")){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(_uri);
                    try {
                        Aplicacion.instance.startActivity(intent);
                        return true;
                    }catch (Exception ignored){}
                }
                // Reached for links on the site and for outside links that no app could open. A
                // url equal to the top entry is not pushed again.
                if (urlTmp.startsWith("http") && !urlTmp.equals(history.peek())) {
                    history.push(urlTmp);
                }
                // False lets the WebView load the url itself.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Non-http schemes skip handleUri entirely and are left to the WebView's own
                // handling.
                if(!url.startsWith("http")) return false;
                return handleUri(Uri.parse(url)) || super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if(!request.getUrl().toString().startsWith("http")) return false;
                return handleUri(request.getUrl()) || super.shouldOverrideUrlLoading(view, request);
            }


        });
        // The starting url is pushed before loading, so goBack always has a bottom entry to return
        // to.
        history.push(url);
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK) { //Back key
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }else if(item.getItemId()==33){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void goBack(){
        // The starting url is never popped. For example, with history [A, B, C] this pops C and
        // loads B, and with only A left it reloads A.
        if(history.size()>1) history.pop();
        String url = (String)history.peek();
        webView.loadUrl(url);
    }

    private void onBackClicked(View v){
        goBack();
    }

    private void onExitClicked(View v){
        // Only yes closes the screen. No dismisses the dialog without any action.
        new DialogWrapper.DialogBuilder(this)
                .setTheme(3)
                .setMessage(R.string.exit)
                .setPositiveButton(R.string.yes, (dialog,which)->onExitConfirmed(dialog,which))
                .setNegativeButton(R.string.no,null)
                .create().show();
    }

    public final void onExitConfirmed(DialogInterface dialog, int which){
        finish();
    }
}
