/*
 * Sends the five VPN service calls across a binder. On the client side, Proxy writes the interface
 * token and then each argument into a Parcel, sends it and waits for the reply. On the service
 * side, Stub.onTransact reads the values back in the same order and calls the real method.
 * asInterface returns the Stub itself when caller and service share a process, and a Proxy when
 * they do not. The numbered transaction codes are the contract between the two sides, so their
 * order and the argument order must match on both.
 */
package free.vpn.myiphide;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMyIPHideService extends IInterface
{
    String DESCRIPTOR = "free.vpn.myiphide.IMyIPHideService";

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements IMyIPHideService
    {
        /**
         * The codes are consecutive. onTransact's range check relies on getState being the lowest
         * and stop the highest, so a new call needs a code inside that range or the check must
         * cover it.
         */
        static final int TRANSACTION_getState = Binder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_registerCallback = Binder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unregisterCallback = Binder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_start = Binder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_stop = Binder.FIRST_CALL_TRANSACTION + 4;

        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // Registering the descriptor lets queryLocalInterface find this object, which is how
            // asInterface avoids a proxy inside the service's own process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an free.vpn.myiphide.IMyIPHideService interface,
         * generating a proxy if needed.
         */
        public static IMyIPHideService asInterface(IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            // For a binder from another process, queryLocalInterface gives null, so a Proxy is
            // built around it.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMyIPHideService)))
            {
                return ((IMyIPHideService) iin);
            }
            return new IMyIPHideService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // This is the system's query for the interface name, answered without a token check.
            if (code == INTERFACE_TRANSACTION)
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Other codes go to Binder's own handling, which returns false for codes it does not
            // know.
            if (code < TRANSACTION_getState || code > TRANSACTION_stop)
            {
                return super.onTransact(code, data, reply, flags);
            }
            // Fields are read in the order the Proxy writes them.
            data.enforceInterface(DESCRIPTOR);
            switch (code)
            {
                // getState is the only call with a result. It returns early so that the int
                // follows the no-exception marker, which is the order Proxy.call reads them in.
                case TRANSACTION_getState:
                    int state = this.getState();
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;
                case TRANSACTION_registerCallback:
                    // The callback arrives as a binder and is wrapped again, so the service calls
                    // back through it into the activity.
                    this.registerCallback(IMyIPHideCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterCallback:
                    this.unregisterCallback(IMyIPHideCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_start:
                    String proxyServer = data.readString();
                    String serviceName = data.readString();
                    String stunServerIp = data.readString();
                    String password = data.readString();
                    this.start(proxyServer, serviceName, stunServerIp, password);
                    break;
                // Only TRANSACTION_stop can reach here, because the range check above lets just
                // the five codes through.
                default:
                    this.stop();
                    break;
            }
            // Calls with no result still write the no-exception marker, because Proxy.call's
            // readException expects it.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IMyIPHideService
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

            /**
             * Sends one call and waits for its reply. The Parcel is filled by the caller after
             * the interface token.
             */
            private Parcel call(int code, Parcel _data) throws RemoteException
            {
                // call owns both parcels. _data is always recycled, and _reply is recycled only on
                // failure, so on success the caller must read _reply and then recycle it.
                Parcel _reply = Parcel.obtain();
                try
                {
                    // With flags 0 the call is synchronous, and this thread waits for the
                    // service's reply.
                    mRemote.transact(code, _data, _reply, 0);
                    // If the service wrote an exception into the reply instead of the no-exception
                    // marker, readException throws it here.
                    _reply.readException();
                    return _reply;
                }
                catch (RemoteException | RuntimeException e)
                {
                    _reply.recycle();
                    throw e;
                }
                finally
                {
                    _data.recycle();
                }
            }

            /**
             * Each request starts with the interface token that enforceInterface checks in
             * onTransact. A request without it fails there.
             */
            private Parcel token()
            {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            @Override
            public int getState() throws RemoteException
            {
                Parcel _reply = call(Stub.TRANSACTION_getState, token());
                int state = _reply.readInt();
                _reply.recycle();
                return state;
            }

            @Override
            public void registerCallback(IMyIPHideCallback cb) throws RemoteException
            {
                Parcel _data = token();
                // A null callback is sent as a null binder.
                _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                call(Stub.TRANSACTION_registerCallback, _data).recycle();
            }

            @Override
            public void unregisterCallback(IMyIPHideCallback cb) throws RemoteException
            {
                Parcel _data = token();
                _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                call(Stub.TRANSACTION_unregisterCallback, _data).recycle();
            }

            @Override
            public void start(String proxyServer, String serviceName, String stunServerIp, String password) throws RemoteException
            {
                // This write order must stay the same as the reads in onTransact.
                Parcel _data = token();
                _data.writeString(proxyServer);
                _data.writeString(serviceName);
                _data.writeString(stunServerIp);
                _data.writeString(password);
                call(Stub.TRANSACTION_start, _data).recycle();
            }

            @Override
            public void stop() throws RemoteException
            {
                call(Stub.TRANSACTION_stop, token()).recycle();
            }
        }
    }

    /** The service's state, one of Global.State. */
    int getState() throws RemoteException;

    void registerCallback(IMyIPHideCallback cb) throws RemoteException;

    void unregisterCallback(IMyIPHideCallback cb) throws RemoteException;

    /** Connects through proxyServer; password is the proxy authorisation. */
    void start(String proxyServer, String serviceName, String stunServerIp, String password) throws RemoteException;

    void stop() throws RemoteException;

    /**
     * No-op implementation whose asBinder() returns null.
     */
    class Default implements IMyIPHideService
    {
        @Override
        public int getState() throws RemoteException
        {
            return 0;
        }

        @Override
        public void registerCallback(IMyIPHideCallback cb) throws RemoteException
        {
        }

        @Override
        public void unregisterCallback(IMyIPHideCallback cb) throws RemoteException
        {
        }

        @Override
        public void start(String proxyServer, String serviceName, String stunServerIp, String password) throws RemoteException
        {
        }

        @Override
        public void stop() throws RemoteException
        {
        }

        @Override
        public IBinder asBinder()
        {
            return null;
        }
    }
}
