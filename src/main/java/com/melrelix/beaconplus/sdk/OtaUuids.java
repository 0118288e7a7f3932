/*
 * Eight fixed UUID constants that share one base and differ only in the last digits of the first
 * group. The first is named as a service. The others are named read, write, notify, indicate,
 * control and two extra entries. Being public static final, they are read-only shared values, and
 * the class has no state or behaviour.
 */
package com.melrelix.beaconplus.sdk;

import java.util.UUID;

public class OtaUuids {
    public static final UUID serviceUuid = UUID.fromString("a3c87500-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID readUuid = UUID.fromString("a3c87501-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID writeUuid = UUID.fromString("a3c87502-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID notifyUuid = UUID.fromString("a3c87503-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID indicateUuid = UUID.fromString("a3c87504-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID controlUuid = UUID.fromString("a3c87505-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID extraUuid1 = UUID.fromString("a3c8750a-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID extraUuid2 = UUID.fromString("a3c8750b-8ed3-4bdf-8a39-a01bebede295");


}
