/*
 * Receives the broadcasts the system fires for the PendingIntent scan started by BleScanManager,
 * and routes each to that singleton. An intent without a result list is treated as a failure and
 * reported only when it carries a nonzero error code. With results present, the current scan
 * settings decide between batch and single dispatch. When no settings are stored, the results are
 * dropped.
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

  private static String logTag = "OreoPendingReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.e(logTag, "beaconplus OreoPendingReceiver onReceive=" + intent.getIntExtra("number", 0));
    if (context == null) {
      return;
    }
    // Any exception is logged and swallowed, so the listener hears nothing for that broadcast.
    try {
      BleScanManager bleScanManager = BleScanManager.getInstance();
      if (bleScanManager == null) return;

      List<ScanResult> scanResults
          = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);

      // A missing list with error code 0 (the default) is ignored.
      if (scanResults == null) {
        int error = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0);
        if (error != 0) {
          bleScanManager.reportScanFailure(error);
        }

        return;
      }

      ScanSettings scanSettings = bleScanManager.getScanSettings();

      if (scanSettings == null) return;

      // A positive report delay means results come batched, so the whole list is forwarded.
      // Otherwise only the first entry is passed on, and the callback type defaults to all matches
      // when the intent lacks it.
      if (scanSettings.getReportDelayMillis() > 0) {
        bleScanManager.dispatchBatchResults(scanResults);
      } else {
        if (!scanResults.isEmpty()) {
          bleScanManager.dispatchScanResult(intent.getIntExtra(
              BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES),
              scanResults.get(0));
        }
      }
    } catch (Exception e) {
      Log.e(logTag, "OreoPendingReceiver error");
    }
  }
}
