/*
 * Defines a Binder interface with one call, onStatus(int, String[]), which IMiscService receives
 * as its callback. Stub is the receiving side, and asInterface picks between the local object and
 * a Proxy. The proxy writes the descriptor token, the status and then the string array into a
 * Parcel and makes a blocking transact. onTransact reads them back in that same order.
 */
package com.telledex.miscservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallback extends IInterface
{
    void onStatus(int status, String[] data) throws RemoteException;

    abstract class Stub extends Binder implements ICallback
    {
        private static final String DESCRIPTOR = "com.telledex.miscservice.aidl.ICallback";
        /**
         * Equal to IBinder.FIRST_CALL_TRANSACTION, and the proxy and stub must use the same code.
         */
        static final int TRANSACTION_onStatus = 1;

        public Stub()
        {
            // Registers the descriptor so that queryLocalInterface finds this object when caller
            // and stub share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from the same process is returned directly, with no
         * parceling.
         */
        public static ICallback asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && ((iin instanceof ICallback))) {
                return (ICallback)iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                    {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }

                case TRANSACTION_onStatus:
                    {
                        // Rejects a parcel whose interface token is not DESCRIPTOR before any
                        // field is read.
                        data.enforceInterface(DESCRIPTOR);
                        int status = data.readInt();
                        String[] remoteData = data.createStringArray();
                        onStatus(status, remoteData);
                        // Must come before the return, because the proxy calls readException on
                        // the reply.
                        reply.writeNoException();
                        return true;
                    }
            }

            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICallback {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            /**
             * Flags 0 make the call synchronous. readException rethrows a remote failure, and the
             * finally block recycles both parcels either way.
             */
            public void onStatus(int status, String[] data) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    _data.writeStringArray(data);
                    mRemote.transact(Stub.TRANSACTION_onStatus, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
