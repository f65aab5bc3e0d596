/*
 * Shows HTML in a themed AlertDialog around a WebView, with OK closing it and a second button
 * opening a URL in an outside viewer through an ACTION_VIEW intent. After show() both buttons are
 * restyled with the accent color, a themed background and equal widths. openInBrowser turns any
 * failure into a toast.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public abstract class WebViewDialogs {

    public static void openInBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // startActivity is called on Aplicacion.instance rather than an Activity, and starting
            // an activity from outside an Activity context needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Aplicacion.instance.startActivity(intent);
        } catch (Exception ex) {
            // Any failure, such as no app able to view the URL, becomes a toast instead of an
            // exception.
            Aplicacion.instance.showToastResourceOnMain(R.string.err_open_viewer, 0, 3);
        }
    }

    public static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    public static void openUrlOnClick(String url, DialogInterface dialogInterface, int i) {
        openInBrowser(url);
    }

    public static void showWebDialog(Activity activity, String html, String title, String url, boolean handleClicks) {

        View l = View.inflate(activity, R.layout.webview_d, null);
        WebView wv = l.findViewById(R.id.wv);
        WebViewConfigurator.configure(activity, wv, handleClicks);
        // With a null base URL and MIME type, WebView treats the HTML as text/html under
        // about:blank.
        wv.loadDataWithBaseURL(null, html, null, "utf-8", null);

        int style = Aplicacion.instance.settings.lightTheme ? R.style.alert_dialog_light : R.style.alert_dialog_dark;
        AlertDialog dialog = new AlertDialog.Builder(activity, style).create();
        dialog.setTitle(title);
        dialog.setView(l);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.ok), (dialogInterface, i) -> {
            dismissDialog(dialogInterface, i);
        });
        // AlertDialog dismisses itself after either button's listener returns, so opening the URL
        // also closes the dialog.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.go_web), (dialogInterface, i) -> {
            openUrlOnClick(url, dialogInterface, i);
        });
        dialog.show();


        // Styling has to wait until show() has run, because the window and buttons exist only
        // afterwards.
        dialog.getWindow().getDecorView().setBackgroundResource(Aplicacion.instance.settings.lightTheme ? R.drawable.shape_dialoglight : R.drawable.shape_dialogdark);

        int dp4 = (int) (4 * Aplicacion.instance.settings.density);
        Button dialogButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        dialogButton.setTextColor(Aplicacion.instance.settings.accentColor);
        dialogButton.setBackgroundResource(R.drawable.selector_red_button_padding);
        // Zero width with weight 1 splits the row equally between the visible buttons; the height
        // is 56 density-independent pixels.
        LinearLayout.LayoutParams dialogButtonLayoutParams = new LinearLayout.LayoutParams(0, (int) (56 * Aplicacion.instance.settings.density), 1);
        dialogButtonLayoutParams.setMargins(dp4, 0, dp4, 0);
        dialogButton.setLayoutParams(dialogButtonLayoutParams);

        dialogButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        dialogButton.setTextColor(Aplicacion.instance.settings.accentColor);
        dialogButton.setBackgroundResource(R.drawable.selector_red_button_padding);
        dialogButtonLayoutParams = new LinearLayout.LayoutParams(0, (int) (56 * Aplicacion.instance.settings.density), 1);
        dialogButtonLayoutParams.setMargins(dp4, 0, dp4, 0);
        dialogButton.setLayoutParams(dialogButtonLayoutParams);

        // No neutral button is set here, and hiding it keeps it from taking room in the row.
        dialogButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        dialogButton.setVisibility(View.GONE);

    }


}
