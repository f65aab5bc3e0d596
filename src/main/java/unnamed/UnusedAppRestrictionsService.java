/*
 * Binder interface with a single call, registerCallback. On the receiving side, Stub checks the
 * interface descriptor, turns the incoming binder into a callback and passes it to the
 * implementation's registerCallback.
 */
package unnamed;

import androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportCallback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UnusedAppRestrictionsService extends IInterface {
    void registerCallback(IUnusedAppRestrictionsBackportCallback callback);

    abstract class Stub extends Binder implements UnusedAppRestrictionsService {
        private static final java.lang.String DESCRIPTOR = "androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService";

        /**
         * This does the magic of connecting your implementation to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that a local lookup finds it directly;
            // callers must use the same descriptor string.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION
                    && code <= IBinder.LAST_CALL_TRANSACTION) {
                // Only codes in the call range are checked, so INTERFACE_TRANSACTION below is
                // answered without a token.
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            switch (code) {
                case TRANSACTION_registerCallback: {
                    IUnusedAppRestrictionsBackportCallback _arg0;
                    _arg0 = IUnusedAppRestrictionsBackportCallback.Stub.asInterface(data.readStrongBinder());

                    // Returns true without writing to reply, so the caller gets no result back.
                    registerCallback(_arg0);
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static final int TRANSACTION_registerCallback =
                IBinder.FIRST_CALL_TRANSACTION + 0;
    }
}
