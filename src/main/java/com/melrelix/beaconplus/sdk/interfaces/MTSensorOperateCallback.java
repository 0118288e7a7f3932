/*
 * Generic, so each sensor read returns its own MTSensorModel subtype directly.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.model.MTSensorModel;

/**
 * Result of a sensor read; the model's success flag is false on timeout.
 */
public interface MTSensorOperateCallback<T extends MTSensorModel> {
    void onResult(T model);
}
