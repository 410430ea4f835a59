/*
 * Parcelable handle on a result callback that travels as a binder. Writing it to a Parcel lazily
 * creates a ReceiverStub, whose send calls onReceiveResult. Reading it back wraps the binder
 * through Stub.asInterface, which gives the same stub in-process or a Proxy across processes.
 * Subclasses receive results by overriding onReceiveResult.
 */
package com.velretia.sdk.common.easypermissions.v4.os;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.velretia.sdk.common.easypermissions.v4.os.IResultReceiver.Stub;

public class ResultReceiver implements Parcelable {
   /**
    * Because this field is final and null, ReceiverStub.send always takes the direct branch and
    * runs onReceiveResult on the thread that delivered the call.
    */
   final Handler handler = null;
   IResultReceiver mReceiver;
   public static final Creator<ResultReceiver> CREATOR = new Creator<ResultReceiver>() {
      public ResultReceiver createFromParcel(Parcel in) {
         return new ResultReceiver(in);
      }

      public ResultReceiver[] newArray(int size) {
         return new ResultReceiver[size];
      }
   };

   ResultReceiver(Parcel in) {
      // A null binder from the Parcel leaves mReceiver null, and a later writeToParcel then
      // replaces it with a fresh stub.
      this.mReceiver = Stub.asInterface(in.readStrongBinder());
   }

   /**
    * Empty hook; results are dropped unless a subclass overrides it.
    */
   protected void onReceiveResult(int resultCode, Bundle resultData) {
   }

   public int describeContents() {
      return 0;
   }

   public void writeToParcel(Parcel out, int flags) {
      // The lock makes concurrent writes share one stub, so every parceled copy of this receiver
      // points at the same binder.
      synchronized(this) {
         if (this.mReceiver == null) {
            this.mReceiver = new ReceiverStub();
         }

         out.writeStrongBinder(this.mReceiver.asBinder());
      }
   }

   class ReceiverRunnable implements Runnable {
      final int resultCode;
      final Bundle resultData;

      ReceiverRunnable(int resultCode, Bundle resultData) {
         this.resultCode = resultCode;
         this.resultData = resultData;
      }

      public void run() {
         ResultReceiver.this.onReceiveResult(this.resultCode, this.resultData);
      }
   }

   class ReceiverStub extends Stub {
      ReceiverStub() {
      }

      public void send(int resultCode, Bundle resultData) {
         if (ResultReceiver.this.handler != null) {
            ResultReceiver.this.handler.post(new ReceiverRunnable(resultCode, resultData));
         } else {
            ResultReceiver.this.onReceiveResult(resultCode, resultData);
         }

      }
   }
}
