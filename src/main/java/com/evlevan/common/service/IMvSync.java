/*
 * Carries two calls between processes, setting a tempo and reading a phase, each as a double. A
 * client wraps the other side's IBinder with Stub.asInterface and gets a Proxy, whose methods
 * block on transact and read the exception header before any value. The serving side extends Stub
 * and implements setTempo and getPhase, which onTransact calls after checking the interface token.
 */
package com.evlevan.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Tempo/phase sync interface between the mixing apps (Binder classes as the aidl tool emits them).
 */
public interface IMvSync extends IInterface {

    void setTempo(double tempo) throws RemoteException;

    double getPhase() throws RemoteException;

    abstract class Stub extends Binder implements IMvSync {
        /**
         * Both Proxy requests write this token first, and onTransact enforces it for both codes.
         */
        private static final String DESCRIPTOR = "com.evlevan.common.service.IMvSync";
        static final int TRANSACTION_setTempo = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getPhase = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMvSync asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMvSync) {
                return (IMvSync) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setTempo:
                    data.enforceInterface(DESCRIPTOR);
                    setTempo(data.readDouble());
                    // Written even for the void setTempo, because Proxy.setTempo calls
                    // readException on every reply.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getPhase:
                    data.enforceInterface(DESCRIPTOR);
                    double result = getPhase();
                    reply.writeNoException();
                    // The double follows the exception header, and Proxy.getPhase reads them in
                    // that order.
                    reply.writeDouble(result);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMvSync {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void setTempo(double tempo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeDouble(tempo);
                    mRemote.transact(TRANSACTION_setTempo, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled in finally, so they are returned to the pool even
                    // when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public double getPhase() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getPhase, data, reply, 0);
                    reply.readException();
                    // The value is read before finally recycles the reply, which is why the return
                    // sits inside the try block.
                    return reply.readDouble();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
