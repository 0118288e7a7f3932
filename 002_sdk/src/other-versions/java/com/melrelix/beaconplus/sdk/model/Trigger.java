package com.melrelix.beaconplus.sdk.model;

import com.melrelix.beaconplus.sdk.enums.TriggerType;

/**
 * Holds one trigger's settings; only advInterval is bounded, and every other value is stored as
 * given.
 */
public class Trigger {

    private TriggerType triggerType;
    private int condition;
    private int curSlot;
    private int advInterval;
    private int radioTxpower;
    private boolean alwaysAdvertising;

    /**
     * get trigger type
     *
     * @return {@link #triggerType}
     */
    public TriggerType getTriggerType() {
        return triggerType;
    }

    /**
     * set trigger type
     */
    public void setTriggerType(TriggerType triggerType) {
        this.triggerType = triggerType;
    }

    /**
     * get inductions values
     *
     * @return {@link #condition}
     */
    public int getCondition() {
        return condition;
    }


    /**
     * set inductions value, according to trigger type
     */
    public void setCondition(int condition) {
        // Stored as given; what it measures depends on triggerType.
        this.condition = condition;
    }

    /**
     * get current trigger slot position
     *
     * @return {@link #curSlot}
     */
    public int getCurSlot() {
        return curSlot;
    }

    /**
     * set current trigger slot position
     *
     * @param curSlot {@link #curSlot}
     */
    public void setCurSlot(int curSlot) {
        // The slot position is not range-checked here.
        this.curSlot = curSlot;
    }

    /**
     * get broadcast interval
     *
     * @return {@link #advInterval}
     */
    public int getAdvInterval() {
        return advInterval;
    }

    /**
     * set broadcast interval
     *
     * @param advInterval {@link #advInterval}
     */
    public void setAdvInterval(int advInterval) {
        // Values below 100, negatives included, are raised to 100, so 50 stores as 100; there is
        // no upper bound.
        if (advInterval < 100) {
            advInterval = 100;
        }
        this.advInterval = advInterval;
    }

    /**
     * get radio tx power
     *
     * @return {@link #radioTxpower}
     */
    public int getRadioTxpower() {
        return radioTxpower;
    }

    /**
     * set radio tx power
     *
     * @param radioTxpower {@link #radioTxpower}
     */
    public void setRadioTxpower(int radioTxpower) {
        // The power value is stored without range checks.
        this.radioTxpower = radioTxpower;
    }


    /**
     * get advertising state
     *
     * @return {@link #alwaysAdvertising}
     */
    public boolean isAlwaysAdvertising() {
        return alwaysAdvertising;
    }

    /**
     * set advertising state
     *
     * @param alwaysAdvertising {@link #alwaysAdvertising}
     */
    public void setAlwaysAdvertising(boolean alwaysAdvertising) {
        this.alwaysAdvertising = alwaysAdvertising;
    }
}
