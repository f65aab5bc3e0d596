/*
 * Shows a web page, by default a built-in help page, in a WebView with JavaScript and caching
 * turned off, and lets the user pick a link to return to the caller. Tapping an http link opens a
 * three-way dialog. The user can return the address as the url extra with RESULT_OK, follow it
 * inside the view, or do nothing. A link prefixed with an extra h instead offers to open the
 * address, minus that letter, in another app. The history stack holds the pages followed here, and
 * the back key and home button step back through it.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdera.oruxmapsIGN.R;

import java.util.Stack;

import unnamed.DialogWrapper;
import unnamed.DialogFactory;
import unnamed.IconUtil;

public class ActivityURLInterceptor extends MiSherlockFragmentActivity {

    public WebView webView;


    private void configureWebView(WebView wv){
        wv.getSettings().setUserAgentString("Mozilla/5.0 Google");
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv.setWebViewClient(new WebViewClient() {

            public final boolean handleUri(final Uri _uri){
                String urlTmp = _uri!=null?_uri.toString():"";
                // A link equal to the page on top of history loads without a prompt.
                if (urlTmp.startsWith("http") && !urlTmp.equals(history.peek())) {
                    new DialogFactory.Builder(ActivityURLInterceptor.this)
                            .setMessageRes(R.string.uri_map)
                            .setConfirmButtonRes(R.string.yes,(dialog,which) -> onConfirmReturn(_uri.toString(),dialog,which))
                            .setCancelButtonRes(R.string.follow,(dialog,which) -> onConfirmOpen(_uri.toString(),dialog,which))
                            .setNeutralButtonRes(R.string.no,null)
                            .create().show();
                    // Returning true stops the WebView from loading the link. It only loads if the
                    // user chooses to follow it, through loadAndPush.
                    return true;
                }else if(urlTmp.startsWith("hhttp")){
                    new DialogWrapper.DialogBuilder(ActivityURLInterceptor.this)
                            .setTheme(3)
                            .setMessage(R.string.uri_map2)
                            .setPositiveButton(R.string.yes, (dialog,which)->onConfirmExternal(_uri.toString(),dialog,which))
                            .setNegativeButton(R.string.no,null)
                            .create().show();
                    return true;
                }
                // False lets shouldOverrideUrlLoading fall back to the WebView's default handling.
                return false;
            }

            public final void onConfirmReturn(String url, DialogInterface dialog, int which){
                finishWithUrl(url);
            }

            public final void onConfirmOpen(String url, DialogInterface dialog, int which){
                loadAndPush(url);
            }

            public final void onConfirmExternal(String url, DialogInterface dialog, int which){
                openInBrowser(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both overloads route through handleUri. The String form is the one that older
                // Android versions call.
                return handleUri(Uri.parse(url)) || super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(request.getUrl()) || super.shouldOverrideUrlLoading(view, request);
            }


        });
    }

    private void finishWithUrl(String url){
        Intent intent = new Intent();
        intent.putExtra("url",url);
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Pages shown here. The first entry is the starting url, and only loadAndPush adds to it, so
     * only links the user chose to follow are recorded.
     */
    public final Stack history = new Stack();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_help);
        setActionBar();
        webView = findViewById(R.id.webkit);
        configureWebView(webView);
        String url = getIntent().getStringExtra("url");
        if(url==null) url = "https://app-site.example/maps/wms.html";
        history.push(url);
        webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, 33, Menu.NONE, R.string.cancel);
        item.setIcon(IconUtil.getIcon(R.drawable.botones_ko,aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key never leaves the screen directly. It steps back in history, and on the
        // first page it just reloads that page.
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

    public final void goBack(){
        // The first entry is never popped, so peek always has a url. For example, with history [A,
        // B] this pops B and loads A, and a second call reloads A.
        if(history.size()>1) history.pop();
        String url = (String)history.peek();
        webView.loadUrl(url);
    }

    public final void loadAndPush(String url){
        history.push(url);
        webView.loadUrl(url);
    }

    public final void openInBrowser(String uri){
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.substring(1)));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(i);
        }catch (Exception ignored){}
        finish();
    }
}
