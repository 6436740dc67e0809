/*
 * Defines the notifications the music service sends to registered clients: a change of playing
 * state and a change of track. Each Proxy method writes the token and its arguments, then
 * transacts with FLAG_ONEWAY and no reply parcel. The sender therefore does not wait for the
 * client and gets back no result and no exception from it. On the client, Stub.onTransact checks
 * the token and calls the implementation. asInterface returns the local object within the same
 * process and a Proxy otherwise.
 */
package com.evlevan.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way callbacks from the music service to its IPC clients (Binder classes as the aidl tool
 * emits them for a oneway interface).
 */
public interface IMusicServiceCallback extends IInterface {

    void stateHasChanged(boolean isStarted) throws RemoteException;

    void trackHasChanged(String title, String artist, String album) throws RemoteException;

    abstract class Stub extends Binder implements IMusicServiceCallback {
        /**
         * Must match the token that Proxy writes, because both codes are checked with
         * enforceInterface before dispatch.
         */
        private static final String DESCRIPTOR = "com.evlevan.common.service.IMusicServiceCallback";
        static final int TRANSACTION_stateHasChanged = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_trackHasChanged = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMusicServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMusicServiceCallback) {
                return (IMusicServiceCallback) iin;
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
                case TRANSACTION_stateHasChanged:
                    data.enforceInterface(DESCRIPTOR);
                    // The flag is an int, and any nonzero value means started, matching the 1 or 0
                    // that Proxy writes. Nothing is written to the reply because these calls are
                    // one-way.
                    stateHasChanged(data.readInt() != 0);
                    return true;
                case TRANSACTION_trackHasChanged:
                    data.enforceInterface(DESCRIPTOR);
                    // The strings are read in the order they were written (title, artist, album),
                    // and Java evaluates the arguments left to right, so that order holds.
                    trackHasChanged(data.readString(), data.readString(), data.readString());
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMusicServiceCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void stateHasChanged(boolean isStarted) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(isStarted ? 1 : 0);
                    // With FLAG_ONEWAY and a null reply, transact returns without waiting for the
                    // receiver, so the finally block can recycle the data at once.
                    mRemote.transact(TRANSACTION_stateHasChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void trackHasChanged(String title, String artist, String album) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(title);
                    data.writeString(artist);
                    data.writeString(album);
                    mRemote.transact(TRANSACTION_trackHasChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
