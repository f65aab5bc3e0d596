/*
 * Formats a label from string resources for two fixed SKU values and returns an empty string for
 * any other SKU; a null sku throws NullPointerException at the switch.
 */
package unnamed;

import android.content.Context;

public abstract class SubscriptionLabels {

    public static String subscriptionLabel(String sku, Context context) {
        switch (sku) {
            case "gold_monthly":
                return context.getString(StringRes.s_m, context.getString(StringRes.s_p_b));
            case "gold_yearly":
                return context.getString(StringRes.s_m, context.getString(StringRes.s_p_g));
            default:
                return "";
        }
    }
}
