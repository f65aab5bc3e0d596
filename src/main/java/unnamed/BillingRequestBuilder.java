/*
 * Builds two play-billing request messages through their builders. buildPurchaseRequest fills a
 * nested message from params' b() and a() plus productType, then sets requestType on the outer
 * message. buildQueryRequest sets only the single int it is given. Each returns the builder's
 * zzc() result, cast to the message type.
 */
package unnamed;

import com.android.billingclient.api.c;
import com.google.android.gms.internal.play_billing.zzfa;
import com.google.android.gms.internal.play_billing.zzfb;
import com.google.android.gms.internal.play_billing.zzfe;
import com.google.android.gms.internal.play_billing.zzff;
import com.google.android.gms.internal.play_billing.zzfh;
import com.google.android.gms.internal.play_billing.zzfj;

public abstract class BillingRequestBuilder {

    public static zzfb buildPurchaseRequest(int productType, int requestType, c params) {
        zzfa builder1 = zzfb.zzv();
        zzfh requestTypeParam = zzfj.zzv();
        requestTypeParam.zzj(params.b());
        requestTypeParam.zzi(params.a());
        requestTypeParam.zzk(productType);
        builder1.zzi(requestTypeParam);
        builder1.zzk(requestType);
        return (zzfb) builder1.zzc();
    }

    public static zzff buildQueryRequest(int productTypeParam) {
        zzfe builder1 = zzff.zzv();
        builder1.zzj(productTypeParam);
        return (zzff) builder1.zzc();
    }
}
