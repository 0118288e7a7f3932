package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.model.SensorHTModel;

/**
 * This interface class provides the read Historical data function.<br>
 * 这个接口主要提供了读取历史记录数据的函数。<br>
 */
@Deprecated
public interface ReadHistoricalDataListener {

    /**
     * receive historical data from device <br>
     * 从设备获取历史记录数据<br>
     *
     * @param sensorHTModel historical model <br> 历史记录数据
     */
    void onReceiveHistoricalData(SensorHTModel sensorHTModel);

    /**
     * Callback function in case of device no historical data<br>
     *
     * 面对设备没有了历史数据的时候，这个回调函数会被调用。<br>
     */
    void onNoHistoricalData();


}
