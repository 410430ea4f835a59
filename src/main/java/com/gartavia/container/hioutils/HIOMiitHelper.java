package com.gartavia.container.hioutils;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * Asks the device's OAID service for its advertising id and reports it through AppIdsUpdater;
 * a device without the service reports null.
 */
public class HIOMiitHelper implements IIdentifierListener {
	private final AppIdsUpdater appIdsUpdater;

	public HIOMiitHelper(AppIdsUpdater callback) {
		appIdsUpdater = callback;
	}

	public void getDeviceIds(Context context) {
		// The result arrives later through OnSupport, not as a return value.
		MdidSdkHelper.InitSdk(context, true, this);
	}

	@Override
	public void OnSupport(boolean isSupport, IdSupplier supplier) {
		// With no updater the result is dropped.
		if (appIdsUpdater != null) {
			// Reports null when the device lacks support or gives no supplier.
			appIdsUpdater.OnIdsAvalid(isSupport && supplier != null ? supplier.getOAID() : null);
		}
	}

	public interface AppIdsUpdater {
		void OnIdsAvalid(String oaid);
	}
}
