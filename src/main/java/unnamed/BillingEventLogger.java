/*
 * Turns each of three billing event types into a log record and writes it to a LogSink built from
 * the context. Each callback starts a fresh zzfy builder, attaches the client info when present,
 * sets the event, builds the record and logs it. Any Throwable from building or logging is caught
 * and reduced to one message through zzb.zzj, so no callback passes an error on to its caller.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.internal.play_billing.zzb;
import com.google.android.gms.internal.play_billing.zzfb;
import com.google.android.gms.internal.play_billing.zzff;
import com.google.android.gms.internal.play_billing.zzfm;
import com.google.android.gms.internal.play_billing.zzfy;
import com.google.android.gms.internal.play_billing.zzfz;
import com.google.android.gms.internal.play_billing.zzgd;

public final class BillingEventLogger implements BillingEventListener {
    public final zzfm clientInfo;
    public final LogSink eventLogger;


    public BillingEventLogger(Context context, zzfm clientInfo) {
        this.eventLogger = new LogSink(context);
        this.clientInfo = clientInfo;
    }

    /**
     * The three callbacks are identical apart from the builder setter that receives the event: zzi
     * here, zzl for zzgd and zzj for zzff.
     */
    @Override
    public final void onTypeFb(zzfb event) {
        try {
            zzfy builder = zzfz.zzv();
            // Client info is optional; when it is null the record carries only the event.
            if (this.clientInfo != null) builder.zzk(this.clientInfo);
            builder.zzi(event);
            this.eventLogger.log((zzfz) builder.zzc());
        } catch (Throwable t) {
            zzb.zzj("BillingLogger", "Unable to log.");
        }
    }

    @Override
    public final void onTypeGd(zzgd event) {
        try {
            zzfy builder = zzfz.zzv();
            if (this.clientInfo != null) builder.zzk(this.clientInfo);
            builder.zzl(event);
            this.eventLogger.log((zzfz) builder.zzc());
        } catch (Throwable t) {
            zzb.zzj("BillingLogger", "Unable to log.");
        }
    }

    @Override
    public final void onTypeFf(zzff event) {
        try {
            zzfy builder = zzfz.zzv();
            if (this.clientInfo != null) builder.zzk(this.clientInfo);
            builder.zzj(event);
            this.eventLogger.log((zzfz) builder.zzc());
        } catch (Throwable t) {
            zzb.zzj("BillingLogger", "Unable to log.");
        }
    }
}
