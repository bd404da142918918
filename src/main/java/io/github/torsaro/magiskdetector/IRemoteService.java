/*
 * Defines a one-call Binder interface that reports whether su is missing. The stub serves the call
 * inside the service process, and the proxy sends it from a client. asInterface returns the local
 * object when the binder lives in the caller's process, and otherwise wraps it in a proxy. The
 * proxy writes the interface token and sends code 1. It then reads back an exception marker and an
 * int, which the stub writes in that same order.
 */
package io.github.torsaro.magiskdetector;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteService extends IInterface {
    boolean isSuMissing() throws RemoteException;

    abstract class RemoteServiceStub extends Binder implements IRemoteService {
        private static final String DESCRIPTOR = "io.github.torsaro.magiskdetector.IRemoteService";
        /**
         * Stub and proxy must agree on this code, because onTransact dispatches on it.
         */
        static final int TRANSACTION_isSuMissing = 1;

        public RemoteServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the object registered by attachInterface only within the
            // same process, so a binder from another process is given a proxy.
            var iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IRemoteService) ?
                    (IRemoteService) iin : new RemoteServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query, so callers can check which interface
                // the binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isSuMissing:
                    // Checks the token the proxy wrote with writeInterfaceToken before running the
                    // call.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isSuMissing();
                    reply.writeNoException();
                    // The boolean crosses as an int, and the proxy reads any nonzero value as
                    // true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class RemoteServiceProxy implements IRemoteService {
            private IBinder binder;

            RemoteServiceProxy(IBinder remote) {
                this.binder = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            @Override
            public boolean isSuMissing() throws RemoteException {
                var _data = Parcel.obtain();
                var _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = this.binder.transact(TRANSACTION_isSuMissing, _data, _reply,
                            0);
                    // transact returning false with a default implementation set hands the call to
                    // that implementation instead of reading the reply.
                    if (!status && RemoteServiceStub.getDefaultImpl() != null) {
                        return RemoteServiceStub.getDefaultImpl().isSuMissing();
                    }
                    _reply.readException();
                    return (0 != _reply.readInt());
                } finally {
                    // Both parcels come from a pool and are returned in finally, even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public static IRemoteService defaultImpl;
        }

        public static IRemoteService getDefaultImpl() {
            return RemoteServiceProxy.defaultImpl;
        }
    }
}
