/*
 * Handles broadcasts from a BLE scan that delivers its results through a PendingIntent, and
 * forwards them to the shared PendingScanDispatcher singleton. Each broadcast carries either a
 * list of results or an error code. The dispatcher's scan settings decide whether the results go
 * out as one batch or one at a time. Any exception is caught and logged.
 */
package com.melrelix.beaconplus.sdk.scanner;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.List;

@TargetApi(Build.VERSION_CODES.O)
public class OreoPendingReceiver extends BroadcastReceiver {
    private static String TAG = "OreoPendingReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "beaconplus OreoPendingReceiver onReceive=" + intent.getIntExtra("number", 0));

        if (context == null || intent == null) {
            return;
        }
        try {
            PendingScanDispatcher pendingScanDispatcher = PendingScanDispatcher.getInstance();
            if (pendingScanDispatcher == null) {
                return;
            }
            List<ScanResult> newScanResults = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            // A broadcast without a result list is a failure report. An error code of 0, which is
            // also the default when the extra is absent, is ignored and nothing is dispatched.
            if (newScanResults == null) {
                int error = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0);
                if (error != 0) {
                    pendingScanDispatcher.onScanFailed(error);
                }
                return;
            }
            ScanSettings scanSettings = pendingScanDispatcher.getScanSettings();
            if (scanSettings == null) {
                return;
            }

            // A positive report delay means batched scanning, so the whole list goes out in one
            // call, even when it is empty. Otherwise each result is sent on its own with the
            // callback type, which defaults to all matches when the extra is missing.
            if (scanSettings.getReportDelayMillis() > 0) {
                pendingScanDispatcher.onBatchResults(newScanResults);
            } else {
                if (!newScanResults.isEmpty()) {
                    int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                    // Each result in the broadcast is passed on.
                    for (ScanResult scanResult : newScanResults) {
                        pendingScanDispatcher.onScanResult(callbackType, scanResult);
                    }
                }
            }
        }catch (Exception e){
            Log.e(TAG,"OreoPendingReceiver error");
        }
    }
}
