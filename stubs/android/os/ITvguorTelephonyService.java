package android.os;

/**
 * Stand-in for the vendor telephony service interface (AIDL, "tvguorTelephony" in the device's
 * ServiceManager), which is part of the device firmware and not served. Only the members that
 * MobileNetworkInfoHelper calls; a service object is reached only in the same process (there is
 * no such service off the device, so ServiceManager gives no binder for it).
 */
public interface ITvguorTelephonyService extends IInterface {

    void registerSimListener(ITvguorTelephonySimListener listener) throws RemoteException;

    void setPinUnlock(String pin) throws RemoteException;

    void setPinLock(boolean on, String pin) throws RemoteException;

    void changePinPw(String oldPin, String newPin) throws RemoteException;

    int getPinCount() throws RemoteException;

    String getPinState() throws RemoteException;

    int getSimClck() throws RemoteException;

    String getPhoneNum() throws RemoteException;

    abstract class Stub extends Binder implements ITvguorTelephonyService {
        private static final String DESCRIPTOR = "android.os.ITvguorTelephonyService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITvguorTelephonyService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (ITvguorTelephonyService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
