/*
 * Configures the Nordic DFU base service for OTA updates: its notification targets no activity,
 * and debug mode is off.
 */
package com.melrelix.beaconplus.sdk.services;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * * Title:  Ota update
 **/

public class DfuService extends DfuBaseService {
  @Override
  protected Class<? extends Activity> getNotificationTarget() {
    return null;
  }

  @Override
  protected boolean isDebug() {
    return false;
  }
}
