/*
 * A client-side binder proxy for the IDynamiteLoaderV2 interface. Each call writes the interface
 * token, a wrapper, a string, an int and a second wrapper. It then sends one transaction and reads
 * back a single binder as an ObjectWrapper.
 */
package dynamite;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BaseProxy;
import binder.ParcelHelper;

import wrapper.ObjectWrapper;

public final class DynamiteLoaderProxy extends BaseProxy implements IInterface {
    public DynamiteLoaderProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamite.IDynamiteLoaderV2");
    }

    public final ObjectWrapper loadModule(ObjectWrapper wrapper, String name, int value, ObjectWrapper extraWrapper) throws RemoteException {
        Parcel data = obtainAndWriteInterfaceToken();
        ParcelHelper.writeStrongInterface(data, wrapper);
        data.writeString(name);
        data.writeInt(value);
        ParcelHelper.writeStrongInterface(data, extraWrapper);
        // Transaction code 2 selects this call on the remote side. The parcel's field order must
        // match what the remote reads.
        Parcel reply = transactAndReadException(2, data);
        ObjectWrapper result = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        // The reply is recycled only after its binder has been read.
        reply.recycle();
        return result;
    }

    public final ObjectWrapper loadModuleAlt(ObjectWrapper wrapper, String name, int value, ObjectWrapper extraWrapper) throws RemoteException {
        Parcel data = obtainAndWriteInterfaceToken();
        ParcelHelper.writeStrongInterface(data, wrapper);
        data.writeString(name);
        data.writeInt(value);
        ParcelHelper.writeStrongInterface(data, extraWrapper);
        // The parcel layout matches loadModule. Only transaction code 3 differs.
        Parcel reply = transactAndReadException(3, data);
        ObjectWrapper result = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }
}
