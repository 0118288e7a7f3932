/*
 * Single entry point for firmware upgrades: startOTA checks its arguments and hands the upgrade to
 * one of two singleton managers, chosen by the software the connected device reports.
 */
package com.melrelix.beaconplus.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.MtDfuListener;

/**
* MTOTAManager use to upgrade firmware.
*/
public class MTOTAManager {

	private static MTOTAManager instance;

	/**
	 * Created lazily on first call.
	 */
	public static MTOTAManager getInstance() {
		if (instance == null) {
			synchronized (MTOTAManager.class) {
				if (instance == null) {
					instance = new MTOTAManager();
				}
			}
		}
		return instance;
	}

	/**
	*
	* start upgrade device
	*
	*/
	public void startOTA(Context mContext, MTConnectionHandler handler, String filePath, MtDfuListener listener) {
		// Any missing argument ends the call; error 10000 reaches only a non-null listener.
		if (handler == null || mContext == null || listener == null || TextUtils.isEmpty(filePath)) {
			if (listener != null) {
				listener.onError(new MTException(10000L, "startOTA Error ! "));
			}
			return;
		}

		// The simplicity-connect value routes to SimplicityConnectOTAManager; any other value,
		// including a missing entry, goes to MTOTANormalManager.
		String software = handler.systeminfos.get(Constants.software);
		if (Constants.software_simplicityConnect.equals(software)) {
			SimplicityConnectOTAManager.getInstance().startOTA(mContext, filePath, handler, listener);
		} else {
			MTOTANormalManager.getInstance().startOTA(mContext, handler, filePath, listener);
		}
	}


}
