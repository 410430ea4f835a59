/*
 * Callback the host app passes to HIOSDK.init to supply the OAID when asked.
 */
package com.velretia.sdk.common.modle;

public interface OAIDListener {
    String getOAID();
}
