/*
 * Defines a Binder interface through which a single callback, stateChanged, carries an int state
 * and a status string across processes. Stub is the receiving side: a subclass implements
 * stateChanged, and onTransact unpacks incoming calls into it. Proxy is the sending side and
 * writes the descriptor token, the int and the string into a Parcel, in the same order onTransact
 * reads them. Calls are one-way, so the sender never waits for or reads a reply.
 */
package free.vpn.myiphide;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMyIPHideCallback extends IInterface
{
    String DESCRIPTOR = "free.vpn.myiphide.IMyIPHideCallback";

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements IMyIPHideCallback
    {
        /**
         * Proxy sends with this transaction code and onTransact dispatches on it, so both must use
         * the same value.
         */
        static final int TRANSACTION_stateChanged = Binder.FIRST_CALL_TRANSACTION;

        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an free.vpn.myiphide.IMyIPHideCallback interface,
         * generating a proxy if needed.
         */
        public static IMyIPHideCallback asInterface(IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            // Within the same process the Stub itself is found by descriptor and returned
            // directly, which skips Parcel marshalling. Otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMyIPHideCallback)))
            {
                return ((IMyIPHideCallback) iin);
            }
            return new IMyIPHideCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // INTERFACE_TRANSACTION answers descriptor queries from the framework.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_stateChanged:
                {
                    // Rejects a Parcel whose token is not this descriptor before reading the
                    // arguments. Codes not handled here go to Binder's default handling.
                    data.enforceInterface(DESCRIPTOR);
                    int state;
                    state = data.readInt();
                    String status_msg;
                    status_msg = data.readString();
                    this.stateChanged(state, status_msg);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMyIPHideCallback
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void stateChanged(int state, String status_msg) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    _data.writeString(status_msg);
                    // FLAG_ONEWAY with a null reply parcel means transact returns without waiting
                    // for the receiver. When transact reports failure and a default implementation
                    // was registered, the call goes to that implementation locally instead.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_stateChanged, _data, null, Binder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().stateChanged(state, status_msg);
                        return;
                    }
                }
                finally
                {
                    // The Parcel is recycled in finally, so it goes back to the pool even when
                    // transact throws.
                    _data.recycle();
                }
            }

            public static IMyIPHideCallback sDefaultImpl;
        }

        /**
         * Can be set only once: a second call throws, and a null argument returns false without
         * setting anything.
         */
        public static boolean setDefaultImpl(IMyIPHideCallback impl)
        {
            if (Proxy.sDefaultImpl != null)
            {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl != null))
            {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IMyIPHideCallback getDefaultImpl()
        {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Notifies of a status change.
     */
    void stateChanged(int state, String status_msg) throws RemoteException;

    /**
     * No-op implementation: stateChanged ignores its arguments and asBinder returns null.
     */
    class Default implements IMyIPHideCallback
    {

        @Override
        public void stateChanged(int state, String status_msg) throws RemoteException
        {

        }

        @Override
        public IBinder asBinder()
        {
            return null;
        }
    }
}
