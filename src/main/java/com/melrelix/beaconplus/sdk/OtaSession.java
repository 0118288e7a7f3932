/*
 * Turns a firmware image into numbered, CRC-checked OTA packets one at a time and tracks upload
 * progress. setFirmware must come first because it fixes the packet count. The caller then loops
 * over hasNextPacket and getNextPacket. Each getNextPacket call advances the index that isLast,
 * getIndex, getSentCount and the progress readers all read.
 */
package com.melrelix.beaconplus.sdk;

/**
 * Cuts a firmware image into the data packets of the TeLink OTA and keeps count of them.
 *
 * Packet (20 bytes): index (2 bytes, little endian), 16 bytes of firmware (the last packet is
 * padded with 0xFF), CRC-16 of the 18 bytes before it (2 bytes, little endian).
 * CRC-16 is CRC-16/MODBUS: reflected polynomial 0xA001, initial value 0xFFFF.
 * The end command carries the last packet's index and the CRC-16 of its first 6 bytes.
 */
public class OtaSession {

    private static final int DATA_SIZE = 16;

    private byte[] firmware;
    private int total;
    private int index;
    private int progress;
    private boolean progressChanged;

    /**
     * Drops the firmware and the packet position; the last progress stays readable.
     */
    public void reset() {
        firmware = null;
        total = 0;
        index = 0;
        progressChanged = false;
    }

    public void setFirmware(byte[] firmware) {
        this.firmware = firmware;
        // A 33-byte image gives (33 + 15) / 16 = 3 packets; the third holds one firmware byte and
        // 15 bytes of 0xFF.
        total = (firmware.length + DATA_SIZE - 1) / DATA_SIZE;
        index = 0;
        progress = 0;
        progressChanged = false;
    }

    public boolean hasNextPacket() {
        return firmware != null && index < total;
    }

    public byte[] getNextPacket() {
        byte[] packet = new byte[DATA_SIZE + 4];
        packet[0] = (byte) (index & 0xff);
        // Low byte first, so index 258 is written as 02 01.
        packet[1] = (byte) (index >> 8 & 0xff);
        for (int i = 0; i < DATA_SIZE; i++) {
            int pos = index * DATA_SIZE + i;
            packet[2 + i] = pos < firmware.length ? firmware[pos] : (byte) 0xff;
        }
        // The index and the data must be in place before this call, since the CRC covers bytes
        // 0-17.
        fillChecksum(packet, checksum(packet));
        index++;
        // Whole percent, so the value changes only when the number moves: 3 packets give 33, 66,
        // 100.
        int newProgress = index * 100 / total;
        if (newProgress != progress) {
            progress = newProgress;
            progressChanged = true;
        }
        return packet;
    }

    /**
     * True when the packet last taken is the final one.
     */
    public boolean isLast() {
        // With an empty image total is 0, so this is already true before any packet is taken.
        return index == total;
    }

    /**
     * Index of the packet last taken.
     */
    public int getIndex() {
        // Gives -1 before the first packet.
        return index - 1;
    }

    /**
     * Number of packets taken so far.
     */
    public int getSentCount() {
        return index;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * True once after each change of the progress.
     */
    public boolean isProgressChanged() {
        // Read-and-clear, so two changes between calls show up as one; getProgress holds the
        // latest value.
        boolean changed = progressChanged;
        progressChanged = false;
        return changed;
    }

    /**
     * CRC-16 of all bytes but the last two.
     */
    public int checksum(byte[] data) {
        int crc = 0xffff;
        for (int i = 0; i < data.length - 2; i++) {
            crc ^= data[i] & 0xff;
            for (int j = 0; j < 8; j++) {
                // For the bytes "123456789" plus two spare bytes this gives the standard check
                // value 0x4B37.
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xa001 : crc >> 1;
            }
        }
        return crc;
    }

    /**
     * Writes the CRC into the last two bytes, little endian.
     */
    public void fillChecksum(byte[] data, int crc) {
        data[data.length - 2] = (byte) (crc & 0xff);
        data[data.length - 1] = (byte) (crc >> 8 & 0xff);
    }
}
