/*
 * Runs a subscription screen that opens a purchase dialog and shows which gold subscriptions are
 * active. onCreate builds the layout and toolbar and creates a BillingManager that holds the
 * monthly and yearly flags. It passes that manager's listener into an unnamed.BillingManager
 * helper, whose callbacks come back into this activity. The purchase button shows a
 * PurchaseDialogFragment under the tag "dialog", and that tag is used to find it again after
 * recreation. Purchase updates leave the wait screen and refresh the dialog, and onDestroy ends
 * the helper's connection.
 */
package com.obdera.billingmodule;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.obdera.oruxmapsIGN.R;

import unnamed.Playable;
import unnamed.PurchaseDialogFragment;

public class BaseGamePlayActivity extends AppCompatActivity implements Playable {
    public BillingManager billingManager;
    public unnamed.BillingManager billingHelper;
    public PurchaseDialogFragment purchaseDialog;
    public View waitScreen;
    public View mainScreen;

    @Override
    public boolean isPlaying() {
        // True only if the last purchase load held a "gold_monthly" product; it stays false until
        // the first load arrives.
        return billingManager.isMonthlyActive();
    }

    @Override
    public boolean isPaused() {
        // Same as isPlaying, but for the "gold_yearly" product.
        return billingManager.isYearlyActive();
    }

    @Override
    public unnamed.BillingManager getPlaybackState() {
        return billingHelper;
    }

    /**
     * Public and not final, so a subclass can supply another layout; it must still contain the ids
     * looked up in onCreate.
     */
    public int getLayoutId() {
        return R.layout.activity_game_play;
    }

    public void setActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.botones_arrow_up);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        toolbar.setTitle(getIntent().getStringExtra("app_name"));
        // The colour is ARGB with full alpha.
        toolbar.setBackgroundColor(0xffbe0a26);
    }

    public final void onNavigationClicked(View view) {
        finish();
    }

    public void showErrorAndFinish() {
        Toast.makeText(this, getString(R.string.err_gp), Toast.LENGTH_LONG).show();
        finish();
    }

    public void showErrorToast() {
        Toast.makeText(this, getString(R.string.err_gp), Toast.LENGTH_LONG).show();
    }

    public void refreshDialog() {
        // Reached from onBillingConnected; does nothing while no dialog has been created or
        // restored.
        if (purchaseDialog != null) purchaseDialog.onBillingReady(this);
    }

    public final void onUiRefresh() {
        // No additional UI work needed.
    }

    /**
     * Swaps the two screens, so exactly one of them is visible.
     */
    public final void setWaitingState(boolean visible) {
        mainScreen.setVisibility(visible ? View.GONE : View.VISIBLE);
        waitScreen.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place before any view is inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        setActionBar();
        // Must be created before billingHelper, because the helper is built with this manager's
        // listener.
        billingManager = new BillingManager(this);

        if (savedInstanceState != null) {
            // After recreation the fragment manager restores the shown dialog, so the reference is
            // picked up again and a second dialog is not created.
            purchaseDialog = (PurchaseDialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
        }

        billingHelper = new unnamed.BillingManager(this, billingManager.getListener());
        waitScreen = findViewById(R.id.screen_wait);
        mainScreen = findViewById(R.id.screen_main);

        findViewById(R.id.button_purchase).setOnClickListener(this::onPurchaseButtonClicked);
        TextView tv = findViewById(R.id.textView);
        tv.setText(Html.fromHtml(getString(R.string.donate_msg) + getString(R.string.header_subscriptions2)));
    }

    @Override
    public void onDestroy() {
        Log.d("BaseGamePlayActivity", "Destroying helper.");
        if (billingHelper != null) {
            billingHelper.endConnection();
        }
        super.onDestroy();
    }

    public void onPurchaseButtonClicked(View view) {
        // The "free" intent extra turns the button into a toast and no dialog opens.
        if (getIntent().getBooleanExtra("free", false)) {
            Toast.makeText(this, R.string.only_donate2, Toast.LENGTH_LONG).show();
            return;
        }
        if (purchaseDialog == null) {
            purchaseDialog = new PurchaseDialogFragment();
        }
        // Guards against showing the same fragment twice.
        if (!isDialogVisible()) {
            purchaseDialog.show(getSupportFragmentManager(), "dialog");
            // refreshDialog only reaches a dialog that already exists. When the helper already
            // reports a response code above -1, the ready state is pushed at once to the new
            // dialog.
            if (billingHelper != null && billingHelper.getLastResponseCode() > -1) {
                purchaseDialog.onBillingReady(this);
            }
        }
    }

    public boolean isDialogVisible() {
        return purchaseDialog != null && purchaseDialog.isVisible();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Purchases are queried again on each resume, but only after the helper's last response
        // was OK.
        if (billingHelper != null && billingHelper.getLastResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingHelper.queryOnConnect();
        }
    }

    public void onPurchasesUpdated() {
        // Runs on the UI thread because BillingManager posts it with runOnUiThread.
        setWaitingState(false);
        onUiRefresh();
        if (purchaseDialog != null) purchaseDialog.refresh();
    }

}
