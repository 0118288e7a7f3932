/*
 * Runs a Bluetooth LE scan whose results the system delivers as broadcasts to OreoPendingReceiver,
 * which hands them back through the package-private dispatch and failure methods to one
 * ScanResultListener. A lazily created singleton holds the filter list, the scan settings and the
 * listener, so the receiver and the caller share that state. Settings should be set before
 * startScan: the receiver drops results while they are null, and it uses their report delay to
 * choose single or batch dispatch.
 */
package com.melrelix.beaconplus.sdk.scanner;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("MissingPermission")
@TargetApi(Build.VERSION_CODES.O)
public class BleScanManager {
  /**
   * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
   * to other threads.
   */
  @SuppressLint("StaticFieldLeak")
  private static volatile BleScanManager instance;
  /**
   * Chosen once, by API level, in the constructor.
   */
  private List<ScanFilter> scanFilters = new ArrayList<>();
  private final OreoPendingReceiver pendingReceiver = new OreoPendingReceiver();
  private ScanResultListener listener;
  private ScanSettings scanSettings;

  /**
   * Forwards results in the same form as the broadcast path (device, RSSI and raw advertisement
   * bytes) whenever a listener is set.
   */
  private final ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      if (listener != null) {
        listener.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
      }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
      super.onBatchScanResults(results);
      for (ScanResult scanResult : results) {
        if (listener != null) {
          listener.onScanResult(scanResult.getDevice(), scanResult.getRssi(), scanResult.getScanRecord().getBytes());
        }
      }
    }

    @Override
    public void onScanFailed(int errorCode) {
      if (listener != null) {
        listener.onScanFailed(errorCode);
      }
    }
  };

  /**
   * From API 28 a result must match any one of seven 16-bit service UUIDs or either of two
   * manufacturer IDs. On API 27 a single empty filter matches every advertisement. Below that the
   * list stays empty.
   */
  private BleScanManager() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      scanFilters.add(new ScanFilter
          .Builder()
          .setServiceUuid(ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB"))
          .build());

      scanFilters.add(new ScanFilter
          .Builder()
          .setServiceUuid(ParcelUuid.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"))
          .build());

      scanFilters.add(new ScanFilter
          .Builder()
          .setServiceUuid(ParcelUuid.fromString("0000fe6f-0000-1000-8000-00805f9b34fb"))
          .build());

      scanFilters.add(new ScanFilter
          .Builder()
          .setServiceUuid(ParcelUuid.fromString("0000ffaa-0000-1000-8000-00805f9b34fb"))
          .build());

      scanFilters.add(new ScanFilter
          .Builder()
          .setServiceUuid(ParcelUuid.fromString("0000fff1-0000-1000-8000-00805f9b34fb"))
          .build());
      scanFilters.add(new ScanFilter
          .Builder()
          .setServiceUuid(ParcelUuid.fromString("0000fff2-0000-1000-8000-00805f9b34fb"))
          .build());

      scanFilters.add(new ScanFilter
          .Builder()
          .setServiceUuid(ParcelUuid.fromString("0000011B-0000-1000-8000-00805f9b34fb"))
          .build());

      // An empty data array places no condition on the payload, so any manufacturer data with that
      // company ID matches.
      scanFilters.add(new ScanFilter.Builder().setManufacturerData(0x4c, new byte[0]).build());
      scanFilters.add(new ScanFilter.Builder().setManufacturerData(0x4D41, new byte[0]).build());
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      scanFilters = Collections.singletonList(new ScanFilter.Builder().build());
    }
  }

  /**
   * The outer null check skips locking once the instance exists. The inner check stops two threads
   * that both saw null from creating two instances.
   */
  public static BleScanManager getInstance() {
    if (instance == null) {
      synchronized (BleScanManager.class) {
        if (instance == null) {
          instance = new BleScanManager();
        }
      }
    }
    return instance;
  }

  public ScanSettings getScanSettings() {
    return scanSettings;
  }

  /**
   * Replacing the listener redirects all later results; setting null silences them.
   */
  public void setResultListener(ScanResultListener listener) {
    this.listener = listener;
  }

  public void setScanSettings(ScanSettings scanSettings) {
    this.scanSettings = scanSettings;
  }

  /**
   * Starts a scan with these filters and settings whose results the system delivers to
   * OreoPendingReceiver.
   */
  public void startScan(Context context) {
    BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()
        .startScan(scanFilters, scanSettings, getPendingIntent(context));
  }

  /**
   * Stops the scan by an equal PendingIntent: the same request code 0 and the same target receiver
   * identify the scan that startScan registered.
   */
  public void stopScan(Context context) {
    BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(getPendingIntent(context));
  }

  // Mutable: the system adds the result list or error code to the intent.
  private PendingIntent getPendingIntent(Context context) {
    // PendingIntent matching ignores extras, so each call returns the same token for this
    // receiver. FLAG_UPDATE_CURRENT only refreshes that token's extras.
    return PendingIntent.getBroadcast(context, 0, new Intent(context, OreoPendingReceiver.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
  }

  /**
   * Called by OreoPendingReceiver for a single result when the settings have no report delay.
   */
  void dispatchScanResult(int callbackType, ScanResult result) {
    if (listener != null) {
      listener.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
    }
  }

  /**
   * Each result in the batch becomes a separate onScanResult call, in list order.
   */
  void dispatchBatchResults(List<ScanResult> results) {
    for (ScanResult scanResult : results) {
      if (listener != null) {
        listener.onScanResult(scanResult.getDevice(), scanResult.getRssi(), scanResult.getScanRecord().getBytes());
      }
    }
  }

  /**
   * Logs the error code before passing it to the listener, so failures are logged even when no
   * listener is set.
   */
  void reportScanFailure(int error) {
    LogUtils.e("扫描失败 errorCode " + error);
    if (listener != null) {
      listener.onScanFailed(error);
    }
  }
}
