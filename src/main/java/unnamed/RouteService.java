/*
 * Connects to the remote routing service over Binder. asInterface gives the in-process
 * implementation when the binder has one, or else wraps the binder in Proxy. Proxy packs the
 * Bundle into a Parcel, sends one transaction and reads back the answer string.
 */
package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the routing service of the separate BRouter app (bound by BRouterTask): one call
 * that takes the routing parameters and answers the track as text (GPX or GeoJSON).
 */
public interface RouteService extends IInterface {

    String DESCRIPTOR = "btools.routingapp.IBRouterService";

    String getTrack(Bundle params) throws RemoteException;

    abstract class Stub extends Binder implements RouteService {

        public static RouteService asInterface(IBinder binder) {
            // A null binder gives null, not a proxy.
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof RouteService) return (RouteService) local;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    final class Proxy implements RouteService {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public String getTrack(Bundle params) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                // The 1 tells the receiver that a Bundle follows.
                data.writeInt(1);
                params.writeToParcel(data, 0);
                // FIRST_CALL_TRANSACTION selects getTrack, the only call; flags 0 make it block
                // until the reply arrives.
                remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                // An exception written by the service is rethrown here, before the string is read.
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
