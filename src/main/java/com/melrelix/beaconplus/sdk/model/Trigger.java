/*
 * Holds one trigger slot's settings: trigger type, condition value, slot index, advertising
 * interval, radio tx power and the always-advertising flag. Most members are plain accessors. The
 * exceptions are setAdvInterval, which raises low values, and isAlwaysAdvertising, which reports
 * true for a trigger type of none regardless of the stored flag.
 */
package com.melrelix.beaconplus.sdk.model;

import com.melrelix.beaconplus.sdk.enums.TriggerType;

/**
 * @function Trigger configuration data structure
 */
public class Trigger {
    private TriggerType triggerType;
    private int condition;
    private int curSlot;
    private int advInterval;
    private int radioTxpower;
    private boolean alwaysAdvertising;

    public Trigger() {
    }

    public TriggerType getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(TriggerType triggerType) {
        this.triggerType = triggerType;
    }

    /**
     * @param triggerCondation Shock respons:G Value event:alarm pressed respons:0  Light Sensing:lux value  Button  respons:0 value
     */
    public void setCondition(int triggerCondation) {
        this.condition = triggerCondation;
    }

    public int getCondition() {
        return this.condition;
    }

    /**
     * @return Trigger configuration index
     */
    public int getCurSlot() {
        return curSlot;
    }

    /**
     * @param curSlot Current Trigger configuration
     */
    public void setCurSlot(int curSlot) {
        this.curSlot = curSlot;
    }

    /**
     * @return Trigger broadcast interval time(ms)
     */
    public int getAdvInterval() {
        return advInterval;
    }

    /**
     * @param advInterval Trigger broadcast interval Time(ms) min:100
     */
    public void setAdvInterval(int advInterval) {
        // Values below 100 ms are raised to 100. For example, 50 is stored as 100, while 250 is
        // kept.
        if (advInterval < 100) {
            advInterval = 100;
        }
        this.advInterval = advInterval;
    }

    public int getRadioTxpower() {
        return radioTxpower;
    }

    public void setRadioTxpower(int radioTxpower) {
        this.radioTxpower = radioTxpower;
    }

    public boolean isAlwaysAdvertising() {
        // For TRIGGER_SRC_NONE this returns true even when the stored flag is false. toString
        // prints the stored flag, so the two can differ.
        if (triggerType != null && triggerType == TriggerType.TRIGGER_SRC_NONE && !alwaysAdvertising) {
            return true;
        }
        return alwaysAdvertising;
    }

    public void setAlwaysAdvertising(boolean alwaysAdvertising) {
        this.alwaysAdvertising = alwaysAdvertising;
    }

    @Override
    public String toString() {
        // Prints the raw fields, including the stored alwaysAdvertising flag rather than the value
        // isAlwaysAdvertising reports.
        return "Trigger{" +
                "triggerType=" + triggerType +
                ", condition=" + condition +
                ", curSlot=" + curSlot +
                ", advInterval=" + advInterval +
                ", radioTxpower=" + radioTxpower +
                ", alwaysAdvertising=" + alwaysAdvertising +
                '}';
    }
}
