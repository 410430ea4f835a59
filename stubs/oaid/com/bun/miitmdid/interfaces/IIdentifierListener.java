// Stand-in for the OAID service's listener (MSA SDK): told whether the device supports OAID and
// handed the supplier of its ids.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
