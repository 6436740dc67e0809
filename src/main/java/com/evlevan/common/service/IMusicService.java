/*
 * Defines the playback-control calls another process can make on the music service, and carries
 * them over Binder. A client passes the service's IBinder to Stub.asInterface and gets either the
 * local object or a Proxy. Each Proxy method writes the interface token and its arguments into a
 * Parcel, transacts with a code from the TRANSACTION_ table, then reads the exception header and
 * the result. On the service side, Stub.onTransact checks the token, dispatches on the code to the
 * concrete implementation, and writes the header and then the result in the order the Proxy reads
 * them. Callbacks cross as binders and are rebuilt with IMusicServiceCallback.Stub.asInterface.
 */
package com.evlevan.common.service;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Remote control of the music service for other processes (Binder classes as the aidl tool emits
 * them).
 */
public interface IMusicService extends IInterface {

    boolean isPlaying() throws RemoteException;

    void pause() throws RemoteException;

    void play() throws RemoteException;

    void prev() throws RemoteException;

    void next() throws RemoteException;

    long duration() throws RemoteException;

    long position() throws RemoteException;

    void seek(long position) throws RemoteException;

    String getAlbumName() throws RemoteException;

    String getArtistName() throws RemoteException;

    String getPath() throws RemoteException;

    Bitmap getAlbumCover() throws RemoteException;

    Bitmap getIcon() throws RemoteException;

    void registerCallback(IMusicServiceCallback cb) throws RemoteException;

    void unregisterCallback(IMusicServiceCallback cb) throws RemoteException;

    void setRepeatMode(int repeatmode) throws RemoteException;

    int getRepeatMode() throws RemoteException;

    abstract class Stub extends Binder implements IMusicService {
        /**
         * Interface token written first in every request and checked by enforceInterface. Both
         * sides must use the same string, or enforceInterface throws and the method never runs.
         */
        private static final String DESCRIPTOR = "com.evlevan.common.service.IMusicService";
        // Transaction codes in declaration order, as aidl numbers them.
        static final int TRANSACTION_isPlaying = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_play = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_prev = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_next = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_duration = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_position = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_seek = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getAlbumName = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getArtistName = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getPath = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getAlbumCover = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getIcon = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_setRepeatMode = IBinder.FIRST_CALL_TRANSACTION + 15;
        /**
         * The highest code. onTransact treats isPlaying..getRepeatMode as its own range and passes
         * any higher code to Binder's default handling, so a method numbered after this one also
         * needs that range check widened.
         */
        static final int TRANSACTION_getRepeatMode = IBinder.FIRST_CALL_TRANSACTION + 16;

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface returns it, which
         * lets asInterface skip the Proxy for in-process callers.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. In the same process, queryLocalInterface returns the Stub that
         * attached itself, and calls then go straight to the implementation without parcelling.
         * Otherwise a Proxy wraps the remote binder.
         */
        public static IMusicService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMusicService) {
                return (IMusicService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before enforceInterface because such a request
            // carries no interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the table, such as system codes like PING_TRANSACTION, go to Binder's
            // default handling.
            if (code < TRANSACTION_isPlaying || code > TRANSACTION_getRepeatMode) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checked once for every code in range: a request with a different token throws before
            // any method is called.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_isPlaying: {
                    boolean result = isPlaying();
                    // The header comes before the result because the Proxy calls readException
                    // before it reads the value. An exception thrown by the method leaves
                    // onTransact before this header is written.
                    reply.writeNoException();
                    // Booleans travel as an int, 1 or 0. Proxy.isPlaying treats any nonzero value
                    // as true.
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_pause:
                    pause();
                    reply.writeNoException();
                    break;
                case TRANSACTION_play:
                    play();
                    reply.writeNoException();
                    break;
                case TRANSACTION_prev:
                    prev();
                    reply.writeNoException();
                    break;
                case TRANSACTION_next:
                    next();
                    reply.writeNoException();
                    break;
                case TRANSACTION_duration: {
                    long result = duration();
                    reply.writeNoException();
                    reply.writeLong(result);
                    break;
                }
                case TRANSACTION_position: {
                    long result = position();
                    reply.writeNoException();
                    reply.writeLong(result);
                    break;
                }
                case TRANSACTION_seek:
                    seek(data.readLong());
                    reply.writeNoException();
                    break;
                case TRANSACTION_getAlbumName:
                case TRANSACTION_getArtistName:
                case TRANSACTION_getPath: {
                    // The three string getters share one branch because each replies with a single
                    // string. The nested conditional picks the method by code; for example,
                    // FIRST_CALL_TRANSACTION + 9 calls getArtistName.
                    String result = code == TRANSACTION_getAlbumName ? getAlbumName()
                            : code == TRANSACTION_getArtistName ? getArtistName() : getPath();
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_getAlbumCover:
                case TRANSACTION_getIcon: {
                    Bitmap result = code == TRANSACTION_getAlbumCover ? getAlbumCover() : getIcon();
                    reply.writeNoException();
                    // A bitmap reply is a presence int followed by the bitmap: 1 and then its
                    // parcel form, or 0 alone for null. Proxy.readBitmap reads this same layout.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                }
                case TRANSACTION_registerCallback:
                    // The callback arrives as a binder and is wrapped by asInterface. A null
                    // binder gives a null callback, and a callback from the same process comes
                    // back as its own object.
                    registerCallback(IMusicServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_unregisterCallback:
                    unregisterCallback(IMusicServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_setRepeatMode:
                    setRepeatMode(data.readInt());
                    reply.writeNoException();
                    break;
                case TRANSACTION_getRepeatMode: {
                    int result = getRepeatMode();
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
            }
            // Every code in range is reported as handled, including those whose reply holds only
            // the exception header.
            return true;
        }

        /**
         * Client side: each method becomes one transaction on mRemote, and asBinder hands back the
         * remote binder rather than a Stub.
         */
        private static class Proxy implements IMusicService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Every request starts with the token so that the Stub's enforceInterface accepts it.
             * Arguments are written after the token.
             */
            private static Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            // Sends the request and returns the reply, its exception already read; the caller
            // recycles the reply.
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes the call synchronous, so transact waits for the reply.
                    // readException rethrows whatever the service side wrote, so a normal return
                    // leaves the reply positioned at the result.
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // The reply is recycled here on failure because the caller never receives it.
                    // The request parcel is recycled in finally, whatever the outcome.
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private Parcel call(int code) throws RemoteException {
                return call(code, request());
            }

            @Override
            public boolean isPlaying() throws RemoteException {
                Parcel reply = call(TRANSACTION_isPlaying);
                // Mirrors the 1 or 0 that onTransact writes for isPlaying.
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public void pause() throws RemoteException {
                // Void calls read nothing after the header, so the reply is recycled at once.
                call(TRANSACTION_pause).recycle();
            }

            @Override
            public void play() throws RemoteException {
                call(TRANSACTION_play).recycle();
            }

            @Override
            public void prev() throws RemoteException {
                call(TRANSACTION_prev).recycle();
            }

            @Override
            public void next() throws RemoteException {
                call(TRANSACTION_next).recycle();
            }

            @Override
            public long duration() throws RemoteException {
                return readLong(call(TRANSACTION_duration));
            }

            @Override
            public long position() throws RemoteException {
                return readLong(call(TRANSACTION_position));
            }

            @Override
            public void seek(long position) throws RemoteException {
                Parcel data = request();
                // The position is the only argument, written after the token, where onTransact
                // reads it with readLong.
                data.writeLong(position);
                call(TRANSACTION_seek, data).recycle();
            }

            @Override
            public String getAlbumName() throws RemoteException {
                return readString(call(TRANSACTION_getAlbumName));
            }

            @Override
            public String getArtistName() throws RemoteException {
                return readString(call(TRANSACTION_getArtistName));
            }

            @Override
            public String getPath() throws RemoteException {
                return readString(call(TRANSACTION_getPath));
            }

            @Override
            public Bitmap getAlbumCover() throws RemoteException {
                return readBitmap(call(TRANSACTION_getAlbumCover));
            }

            @Override
            public Bitmap getIcon() throws RemoteException {
                return readBitmap(call(TRANSACTION_getIcon));
            }

            @Override
            public void registerCallback(IMusicServiceCallback cb) throws RemoteException {
                Parcel data = request();
                // A null callback is sent as a null binder, and the service side then receives
                // null from asInterface.
                data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                call(TRANSACTION_registerCallback, data).recycle();
            }

            @Override
            public void unregisterCallback(IMusicServiceCallback cb) throws RemoteException {
                Parcel data = request();
                data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                call(TRANSACTION_unregisterCallback, data).recycle();
            }

            @Override
            public void setRepeatMode(int repeatmode) throws RemoteException {
                Parcel data = request();
                data.writeInt(repeatmode);
                call(TRANSACTION_setRepeatMode, data).recycle();
            }

            @Override
            public int getRepeatMode() throws RemoteException {
                Parcel reply = call(TRANSACTION_getRepeatMode);
                int result = reply.readInt();
                reply.recycle();
                return result;
            }

            /**
             * readLong, readString and readBitmap each read the single result and recycle the
             * reply, which keeps every getter to one line.
             */
            private static long readLong(Parcel reply) {
                long result = reply.readLong();
                reply.recycle();
                return result;
            }

            private static String readString(Parcel reply) {
                String result = reply.readString();
                reply.recycle();
                return result;
            }

            private static Bitmap readBitmap(Parcel reply) {
                // Reads the presence flag that onTransact wrote: 0 gives null without reading any
                // bitmap data.
                Bitmap result = reply.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(reply) : null;
                reply.recycle();
                return result;
            }
        }
    }
}
