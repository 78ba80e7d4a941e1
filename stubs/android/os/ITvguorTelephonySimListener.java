package android.os;

/**
 * Stand-in for the vendor telephony SIM listener interface (AIDL), part of the device firmware and
 * not served: the callback through which the telephony service reports the result of a SIM PIN
 * request.
 */
public interface ITvguorTelephonySimListener extends IInterface {

    void onSimStateChanged(int session, int result) throws RemoteException;

    abstract class Stub extends Binder implements ITvguorTelephonySimListener {
        private static final String DESCRIPTOR = "android.os.ITvguorTelephonySimListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITvguorTelephonySimListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (ITvguorTelephonySimListener) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
