/*
 * Mutable holder for a set of parameter options: a labelled integer pair, plus two integer arrays
 * of wakeup time and wakeup duration values, each paired with a unit string. Setters store values
 * without checks, and toString renders every field.
 */
package com.melrelix.beaconplus.sdk.model.paramemodel;

import android.util.Pair;

import java.util.Arrays;

public class AccParamsModel {
    /**
     * Left null until setOrdsValues is called.
     */
    private Pair<String,Integer> ordsValues;
    private int[] wakeupTimeValues;
    private String wakeupTimeValuesUnit;
    private int[] wakeupDurationValues;
    private String wakeupDurationValuesUnit;

    public Pair<String, Integer> getOrdsValues() {
        return ordsValues;
    }

    public void setOrdsValues(Pair<String, Integer> ordsValues) {
        this.ordsValues = ordsValues;
    }

    public int[] getWakeupTimeValues() {
        return wakeupTimeValues;
    }

    /**
     * The array reference is kept as given, so later changes made by the caller show through the
     * getter.
     */
    public void setWakeupTimeValues(int[] wakeupTimeValues) {
        this.wakeupTimeValues = wakeupTimeValues;
    }

    public String getWakeupTimeValuesUnit() {
        return wakeupTimeValuesUnit;
    }

    public void setWakeupTimeValuesUnit(String wakeupTimeValuesUnit) {
        this.wakeupTimeValuesUnit = wakeupTimeValuesUnit;
    }

    public int[] getWakeupDurationValues() {
        return wakeupDurationValues;
    }

    public void setWakeupDurationValues(int[] wakeupDurationValues) {
        this.wakeupDurationValues = wakeupDurationValues;
    }

    public String getWakeupDurationValuesUnit() {
        return wakeupDurationValuesUnit;
    }

    public void setWakeupDurationValuesUnit(String wakeupDurationValuesUnit) {
        this.wakeupDurationValuesUnit = wakeupDurationValuesUnit;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the array elements rather than the array identity, and prints
        // null for an unset array.
        return "AccParamsModel{" +
                "ordsValues=" + ordsValues +
                ", wakeupTimeValues=" + Arrays.toString(wakeupTimeValues) +
                ", wakeupTimeValuesUnit='" + wakeupTimeValuesUnit + '\'' +
                ", wakeupDurationValues=" + Arrays.toString(wakeupDurationValues) +
                ", wakeupDurationValuesUnit='" + wakeupDurationValuesUnit + '\'' +
                '}';
    }
}
