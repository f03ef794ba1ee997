/*
 * Defines a Binder interface through which one side reports captured connections and asks whether
 * a domain is ignored. ConnectionReporterStub unpacks incoming transactions and
 * ConnectionReporterProxy packs outgoing ones. A caller turns an IBinder into an
 * IConnectionReporter with asInterface. It gets the local object when queryLocalInterface matches,
 * or else a proxy around the binder. Proxy and stub must agree on transaction codes and on the
 * exact order of fields in each Parcel, so a change on one side has to be mirrored on the other.
 */
package com.torrorio.httpcanary;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.torrorio.httpcanary.ext.CapturedRequest;

public interface IConnectionReporter extends IInterface {

    /**
     * Travels as transaction 1. A null request crosses as a leading 0 flag, and the other
     * arguments follow in declaration order.
     */
    void reportConnection(CapturedRequest request, int port, long socketHash, long time, String actualIP) throws RemoteException;

    /**
     * Travels as transaction 2. The reply holds the answer as an int, 1 for true and 0 for false.
     */
    boolean isIgnored(String domain) throws RemoteException;

    /**
     * Subclasses supply reportConnection and isIgnored, and onTransact calls them with arguments
     * read from the incoming Parcel.
     */
    abstract class ConnectionReporterStub extends Binder implements IConnectionReporter {

        /**
         * Holds two character runs, indices 0 to 41 and 42 to 83, each turned back into text by
         * decode with its own key.
         */
        private static short[] encodedChars = new short[]{179, 191, 189, 254, 183, 165, 191, 163, 184, 185, 254, 184, 164, 164, 160, 179, 177, 190, 177, 162, 169, 254, 153, 152, 164, 164, 160, 149, 190, 183, 185, 190, 181, 153, 190, 164, 181, 162, 182, 177, 179, 181, 592, 604, 606, 541, 596, 582, 604, 576, 603, 602, 541, 603, 583, 583, 579, 592, 594, 605, 594, 577, 586, 541, 634, 635, 583, 583, 579, 630, 605, 596, 602, 605, 598, 634, 605, 583, 598, 577, 597, 594, 592, 598};

        /**
         * Builds a string of sEnd - sStart chars by XOR-ing each short from sStart onward with
         * sRangeKey and narrowing the result to char. sEnd must not exceed the array length.
         */
        private static String decode(int sStart, int sEnd, int sRangeKey) {
            char[] cs = new char[sEnd - sStart];
            for (int i = 0; i < sEnd - sStart; i++) {
                cs[i] = (char) (encodedChars[sStart + i] ^ sRangeKey);
            }
            return new String(cs);
        }

        /**
         * Computed once when the class loads. It is compared against the interface token written
         * by each caller.
         */
        private static final String DESCRIPTOR = decode(0, 42, 208);

        public ConnectionReporterStub() {
            // Registering this object lets queryLocalInterface return it directly to callers in
            // the same process.
            this.attachInterface(this, decode(42, 84, 563));
        }

        public static IConnectionReporter asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy, so callers must check the result.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IConnectionReporter))) {
                return (IConnectionReporter) iin;
            }
            // No local match means the object lives elsewhere, so calls are marshalled through a
            // proxy.
            return new ConnectionReporterProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case 1: {
                    // Throws SecurityException when the caller's interface token differs from
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    CapturedRequest _arg0;
                    // A 0 flag means the proxy sent a null request, so no CapturedRequest body
                    // follows.
                    if (0 != data.readInt()) {
                        _arg0 = CapturedRequest.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // The port, hash, time and IP reads must stay in the proxy's write order, or
                    // every later field is misread.
                    int _arg1 = data.readInt();
                    long _arg2 = data.readLong();
                    long _arg3 = data.readLong();
                    String _arg4 = data.readString();
                    this.reportConnection(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _result = this.isIgnored(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
            }
            // Unrecognised codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static final class ConnectionReporterProxy implements IConnectionReporter {

            private static short[] encodedChars = new short[]{-5657, -5653, -5655, -5718, -5661, -5647, -5653, -5641, -5652, -5651, -5718, -5652, -5648, -5648, -5644, -5657, -5659, -5654, -5659, -5642, -5635, -5718, -5683, -5684, -5648, -5648, -5644, -5695, -5654, -5661, -5651, -5654, -5663, -5683, -5654, -5648, -5663, -5642, -5662, -5659, -5657, -5663, -391, -395, -393, -460, -387, -401, -395, -407, -398, -397, -460, -398, -402, -402, -406, -391, -389, -396, -389, -408, -413, -460, -429, -430, -402, -402, -406, -417, -396, -387, -397, -396, -385, -429, -396, -402, -385, -408, -388, -389, -391, -385};

            private static String decode(int sStart, int sEnd, int sRangeKey) {
                char[] cs = new char[sEnd - sStart];
                for (int i = 0; i < sEnd - sStart; i++) {
                    cs[i] = (char) (encodedChars[sStart + i] ^ sRangeKey);
                }
                return new String(cs);
            }

            private IBinder remote;

            /**
             * Keeps the binder that every call is sent through.
             */
            ConnectionReporterProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final void reportConnection(CapturedRequest request, int port, long socketHash, long time, String actualIP) throws RemoteException {
                // Both parcels come from a shared pool and go back in the finally block, even when
                // transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must equal the stub's DESCRIPTOR, or the receiving side rejects
                    // the call.
                    _data.writeInterfaceToken(decode(0, 42, -5756));
                    if ((request != null)) {
                        _data.writeInt(1);
                        request.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(port);
                    _data.writeLong(socketHash);
                    _data.writeLong(time);
                    _data.writeString(actualIP);
                    // Flag 0 makes this a blocking call that waits for the reply.
                    remote.transact(1, _data, _reply, 0);
                    // Rethrows here any exception that the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isIgnored(String domain) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The domain is the only payload, read back by case 2 of onTransact.
                    _data.writeInterfaceToken(decode(42, 84, -486));
                    _data.writeString(domain);
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    return (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
