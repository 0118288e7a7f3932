/*
 * Callbacks for a Telink OTA run: it started, its progress changed, it completed, or it failed
 * with an MTException.
 */
package com.melrelix.beaconplus.sdk.telinkota;

import com.melrelix.beaconplus.sdk.exception.MTException;

/**
 * * Title:  TelinkOta operation callback
 **/

public interface OTAStateCallback {

  void onOtaing();

  void onOtaProgressUpdate(int progress);

  void onOtaComplete();

  void onError(MTException e);
}
