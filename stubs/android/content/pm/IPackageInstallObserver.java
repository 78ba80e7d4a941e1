// Stand-in for android.content.pm.IPackageInstallObserver, the hidden framework interface of the
// install callback that PackageManager.installPackage takes on older Android; it is not in
// android-all 15, which is not served with it.
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageInstallObserver extends IInterface {

    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    abstract class Stub extends Binder implements IPackageInstallObserver {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
