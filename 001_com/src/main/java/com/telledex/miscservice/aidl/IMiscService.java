/*
 * Defines the Binder interface of the misc service. registerCallback passes an ICallback with an
 * int array of types. requestService passes an ICallback, a request id and string parameters, and
 * returns a string. Stub decodes incoming transactions, turns each callback binder into an
 * ICallback via ICallback.Stub.asInterface, and calls the implementation. Proxy marshals the same
 * fields in the same order and waits for the reply. Transaction codes and field order are the
 * protocol shared with the other process, so changing either on one side alone breaks the calls.
 */
package com.telledex.miscservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMiscService extends IInterface
{
    String requestService(ICallback callback, int requestId, String[] params) throws RemoteException;

    void registerCallback(ICallback callback, int[] type) throws RemoteException;

    abstract class Stub extends Binder implements IMiscService
    {
        private static final String DESCRIPTOR = "com.telledex.miscservice.aidl.IMiscService";

        /**
         * FIRST_CALL_TRANSACTION is 1, so registerCallback uses code 1 and requestService uses
         * code 2. This numbering does not follow the order of the method declarations.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_requestService = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local object for a same-process binder. Otherwise
         * it wraps the binder in a Proxy.
         */
        public static IMiscService asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && ((iin instanceof IMiscService))) {
                return (IMiscService)iin;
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

                case TRANSACTION_registerCallback:
                    {
                        data.enforceInterface(DESCRIPTOR);
                        // A null binder written by the proxy decodes to a null callback. A remote
                        // binder becomes an ICallback proxy that the service can call back
                        // through.
                        ICallback cb = ICallback.Stub.asInterface(data.readStrongBinder());
                        int[] callbackType = data.createIntArray();
                        registerCallback(cb, callbackType);
                        reply.writeNoException();
                        return true;
                    }

                case TRANSACTION_requestService:
                    {
                        data.enforceInterface(DESCRIPTOR);
                        ICallback cb = ICallback.Stub.asInterface(data.readStrongBinder());
                        // The reads mirror the proxy's writes: token, callback binder, request id,
                        // then the parameter array.
                        int requestId = data.readInt();
                        String[] params = data.createStringArray();

                        String ret = requestService(cb, requestId, params);
                        // Written before the result string, because the proxy reads the exception
                        // header first and the string second.
                        reply.writeNoException();
                        reply.writeString(ret);
                        return true;
                    }
            }

            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMiscService
        {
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

            public void registerCallback(ICallback callback, int[] type) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder instead of failing on asBinder().
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    _data.writeIntArray(type);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The result is read only after readException succeeds. A remote exception propagates
             * out of this method without a result, and the finally block still recycles both
             * parcels.
             */
            public String requestService(ICallback callback, int requestId, String[] params) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    _data.writeInt(requestId);
                    _data.writeStringArray(params);
                    mRemote.transact(Stub.TRANSACTION_requestService, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }
        }
    }
}
