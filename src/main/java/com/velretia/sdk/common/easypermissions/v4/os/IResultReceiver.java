/*
 * Binder interface with one call, send, which carries a result code and an optional Bundle. Stub
 * decodes incoming transactions and hands them to the subclass's send. asInterface returns the
 * local Stub when the binder lives in this process and a Proxy otherwise. The descriptor string
 * passed to attachInterface, queryLocalInterface, enforceInterface and the interface reply must
 * stay identical for these lookups to match.
 */
package com.velretia.sdk.common.easypermissions.v4.os;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
   void send(int resultCode, Bundle resultData);

   public abstract static class Stub extends Binder implements IResultReceiver {
      public Stub() {
         this.attachInterface(this, "android.support.v4.os.IResultReceiver");
      }

      public static IResultReceiver asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            // queryLocalInterface finds the object only when the binder was created in this
            // process. The instanceof check guards against another interface registered under the
            // same descriptor.
            IInterface iin = obj.queryLocalInterface("android.support.v4.os.IResultReceiver");
            return iin != null && iin instanceof IResultReceiver ? (IResultReceiver)iin : new Stub.Proxy(obj);
         }
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch(code) {
            case IBinder.FIRST_CALL_TRANSACTION:
               data.enforceInterface("android.support.v4.os.IResultReceiver");
               // Wire layout is an int result code, then an int flag. A nonzero flag means a
               // Bundle follows; zero means the Bundle is null.
               int resultCode = data.readInt();
               Bundle resultData;
               if (0 != data.readInt()) {
                  resultData = Bundle.CREATOR.createFromParcel(data);
               } else {
                  resultData = null;
               }

               this.send(resultCode, resultData);
               // No reply is written, so the caller learns only that the transaction succeeded.
               return true;
            default:
               return super.onTransact(code, data, reply, flags);
            // Case order in a Java switch does not matter, so this case is still matched. It
            // answers descriptor queries with the same string.
            case IBinder.INTERFACE_TRANSACTION:
               reply.writeString("android.support.v4.os.IResultReceiver");
               return true;
         }
      }

      public IBinder asBinder() {
         return this;
      }

      private static class Proxy implements IResultReceiver {
         private IBinder remote;

         Proxy(IBinder remote) {
            this.remote = remote;
         }

         public IBinder asBinder() {
            // Returns the wrapped remote binder, so the receiver can be written to a Parcel again
            // even though it cannot be called.
            return this.remote;
         }

         // delivering results to a remote receiver is not supported
         public void send(int resultCode, Bundle resultData) {
            throw new UnsupportedOperationException();
         }
      }
   }
}
