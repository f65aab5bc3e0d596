/*
 * Callback with one onEvent overload per event type, so the compiler picks the handler from the
 * argument's static type.
 */
package unnamed;

import com.google.android.gms.internal.play_billing.zzfb;
import com.google.android.gms.internal.play_billing.zzff;
import com.google.android.gms.internal.play_billing.zzgd;

public interface BillingEventListener {
   void onEvent(zzgd event);

   void onEvent(zzfb event);

   void onEvent(zzff event);
}
