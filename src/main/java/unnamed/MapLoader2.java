/*
 * Loads purchases through a BillingManager and keeps them in items, replacing the empty default
 * list only when a non-null list arrives. Each of the three events (purchases loaded,
 * disconnection or error) ends the billing connection and runs the caller's callback.
 */
package unnamed;

import android.content.Context;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;

public class MapLoader2  {
    public BillingManager loader;

    public List items = new ArrayList<>();

    public void startLoading(Context context, Runnable callback) {
        loader = new BillingManager(context, new BillingManager.BillingCallback() {
            @Override
            public void onBillingConnected() {

            }

            @Override
            public void onPurchasesLoaded(List items) {
                if (items!=null)  MapLoader2.this.items = items;
                notifyDone();
            }

            @Override
            public void onBillingDisconnected() {
                notifyDone();
            }

            @Override
            public void onError(String errorMessage) {
                notifyDone();
            }

            public final void notifyDone() {
                // endConnection is posted to the main thread while the callback goes to the worker
                // pool, so the two are not ordered against each other.
                Aplicacion.instance.postToMainThread(() -> endBilling());
                Aplicacion.instance.getWorkerPool().submit(callback);
            }

            public final void endBilling() {
                loader.endConnection();
            }

        });
    }

}
