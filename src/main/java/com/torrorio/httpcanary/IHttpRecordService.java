/*
 * Defines a Binder interface for saving and updating captured HTTP records and for asking whether
 * recording is active. HttpRecordStub receives transactions, rebuilds any HttpCaptureRecord from
 * the Parcel and calls the implementing method. HttpRecordProxy writes the same fields for a
 * remote binder. Transaction codes do not follow declaration order: isRecording is 1, saveRecord
 * is 2 and updateRecord is 3. A record may be null on either path, marked by a leading 0 int.
 */
package com.torrorio.httpcanary;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.torrorio.httpcanary.db.HttpCaptureRecord;

/**
 * Interface representing the remote service
 *
 */

public interface IHttpRecordService extends IInterface {

    /**
     * Travels as transaction 2. The record crosses as a presence flag followed by its own parcel
     * form.
     */
    void saveRecord(HttpCaptureRecord record) throws RemoteException;

    /**
     * Travels as transaction 3, with the same layout as saveRecord.
     */
    void updateRecord(HttpCaptureRecord record) throws RemoteException;

    /**
     * Travels as transaction 1, with no arguments. The reply carries 1 for true and 0 for false.
     */
    boolean isRecording() throws RemoteException;

    /**
     * Standard inner class implementing IHttpRecordService by extending Binder
     */
    public static abstract class HttpRecordStub extends Binder implements IHttpRecordService {

        /**
         * Holds two 50-character runs, indices 0 to 49 and 50 to 99, each rebuilt by decode with
         * its own key.
         */
        private static short[] encodedChars = new short[]{6747, 6743, 6741, 6678, 6751, 6733, 6743, 6731, 6736, 6737, 6678, 6736, 6732, 6732, 6728, 6747, 6745, 6742, 6745, 6730, 6721, 6678, 6769, 6768, 6732, 6732, 6728, 6781, 6742, 6751, 6737, 6742, 6749, 6779, 6745, 6740, 6740, 6746, 6745, 6747, 6739, 6769, 6742, 6732, 6749, 6730, 6750, 6745, 6747, 6749, 5086, 5074, 5072, 5011, 5082, 5064, 5074, 5070, 5077, 5076, 5011, 5077, 5065, 5065, 5069, 5086, 5084, 5075, 5084, 5071, 5060, 5011, 5108, 5109, 5065, 5065, 5069, 5112, 5075, 5082, 5076, 5075, 5080, 5118, 5084, 5073, 5073, 5087, 5084, 5086, 5078, 5108, 5075, 5065, 5080, 5071, 5083, 5084, 5086, 5080};

        /**
         * XORs each short in the half-open range from sStart to sEnd with sRangeKey and keeps the
         * low 16 bits as a char. For example, a range from 0 to 50 yields a 50-char string.
         */
        private static String decode(int sStart, int sEnd, int sRangeKey) {
            char[] cs = new char[sEnd - sStart];
            for (int i = 0; i < sEnd - sStart; i++) {
                cs[i] = (char) (encodedChars[sStart + i] ^ sRangeKey);
            }
            return new String(cs);
        }

        /**
         * Compared against the interface token of each incoming transaction, and returned for
         * INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = decode(0, 50, 6712);

        /*constructor*/
        public HttpRecordStub() {
            // Lets queryLocalInterface hand this object back to same-process callers without
            // marshalling.
            this.attachInterface(this, decode(50, 100, 5053));
        }

        /**
         * Retrieve the interface from the service
         */
        public static IHttpRecordService asInterface(IBinder obj) {
            // Returns null for a null binder, so callers must handle a missing service.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IHttpRecordService))) {
                return (IHttpRecordService) iin;
            }
            // The binder belongs to another process, so each call goes through HttpRecordProxy.
            return new HttpRecordProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * This is the method called on the service when an AIDL method is
         * called remotely
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers a descriptor query without touching any parcel payload.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case 1: {
                    // Every case checks the token first, and a mismatch throws SecurityException
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isRecording();
                    reply.writeNoException();
                    // Writes the boolean as an int that the proxy reads back with a nonzero test.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    HttpCaptureRecord _arg0;
                    // A 0 flag means the sender passed null, so nothing follows and the
                    // implementation receives null.
                    if (0 != data.readInt()) {
                        _arg0 = HttpCaptureRecord.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.saveRecord(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    HttpCaptureRecord _arg0;
                    // Mirrors the save case, differing only in calling updateRecord.
                    if (0 != data.readInt()) {
                        _arg0 = HttpCaptureRecord.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.updateRecord(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder, which handles its own reserved transactions.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Proxy to call service methods remotely
         *
         */
        private static final class HttpRecordProxy implements IHttpRecordService {
            /**
             * Holds three 50-character runs, one per method, each with its own key in decode.
             */
            private static short[] encodedChars = new short[]{-1259, -1255, -1253, -1192, -1263, -1277, -1255, -1275, -1250, -1249, -1192, -1250, -1278, -1278, -1274, -1259, -1257, -1256, -1257, -1276, -1265, -1192, -1217, -1218, -1278, -1278, -1274, -1229, -1256, -1263, -1249, -1256, -1261, -1227, -1257, -1254, -1254, -1260, -1257, -1259, -1251, -1217, -1256, -1278, -1261, -1276, -1264, -1257, -1259, -1261, -5776, -5764, -5762, -5827, -5772, -5786, -5764, -5792, -5765, -5766, -5827, -5765, -5785, -5785, -5789, -5776, -5774, -5763, -5774, -5791, -5782, -5827, -5798, -5797, -5785, -5785, -5789, -5802, -5763, -5772, -5766, -5763, -5770, -5808, -5774, -5761, -5761, -5775, -5774, -5776, -5768, -5798, -5763, -5785, -5770, -5791, -5771, -5774, -5776, -5770, -1575, -1579, -1577, -1644, -1571, -1585, -1579, -1591, -1582, -1581, -1644, -1582, -1586, -1586, -1590, -1575, -1573, -1580, -1573, -1592, -1597, -1644, -1549, -1550, -1586, -1586, -1590, -1537, -1580, -1571, -1581, -1580, -1569, -1543, -1573, -1578, -1578, -1576, -1573, -1575, -1583, -1549, -1580, -1586, -1569, -1592, -1572, -1573, -1575, -1569};

            private static String decode(int sStart, int sEnd, int sRangeKey) {
                char[] cs = new char[sEnd - sStart];
                for (int i = 0; i < sEnd - sStart; i++) {
                    cs[i] = (char) (encodedChars[sStart + i] ^ sRangeKey);
                }
                return new String(cs);
            }

            /**
             * Every call is forwarded through this binder, which asBinder also returns.
             */
            private IBinder remote;

            HttpRecordProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            /**
             * Do a blocking call to the remote
             */
            @Override
            public final void saveRecord(HttpCaptureRecord record) throws RemoteException {
                // Pooled parcels are released in finally, so a failed transact does not leak them.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Writes the interface token that the stub checks with enforceInterface before
                    // reading the record.
                    _data.writeInterfaceToken(decode(0, 50, -1162));
                    if ((record != null)) {
                        _data.writeInt(1);
                        // Flags 0 writes the record's full contents into the parcel.
                        record.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Code 2 selects the stub's saveRecord branch. This is a blocking call because
                    // the flags are 0.
                    remote.transact(2, _data, _reply, 0);
                    // Surfaces as a local exception any exception recorded by the remote handler.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Do a blocking call to the remote
             */
            @Override
            public final boolean isRecording() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The request body holds only the interface token, since isRecording takes no
                    // arguments.
                    _data.writeInterfaceToken(decode(50, 100, -5869));
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true, matching the stub's 1-or-0 encoding.
                    return (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Do a blocking call to the remote
             */
            @Override
            public final void updateRecord(HttpCaptureRecord record) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // updateRecord has its own token slice, while the payload layout matches
                    // saveRecord.
                    _data.writeInterfaceToken(decode(100, 150, -1606));
                    if ((record != null)) {
                        _data.writeInt(1);
                        record.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Code 3 selects updateRecord on the stub. Sending 2 here would save a new
                    // record instead.
                    remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

    }
}
