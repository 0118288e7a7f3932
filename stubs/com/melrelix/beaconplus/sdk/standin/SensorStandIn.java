package com.melrelix.beaconplus.sdk.standin;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The sensor part of the beacon stand-in (BeaconStandIn), no part of the SDK: it holds the sensor
 * records and PIR settings its caller stores and answers the SDK's sensor commands from them as a
 * beacon would. A history is read with three commands: reset the read position, ask how many
 * records are left, read; the read gets one reply per record from the position on, then the end
 * reply [01, 02, cmd]. Register it with {@code beacon.answerers.add(sensors)}.
 */
public class SensorStandIn implements BeaconStandIn.CommandAnswerer {

    /** One sensor's stored records, each kept as its reply, and the beacon's read position. */
    public static final class History {
        final int reset;
        final int count;
        final int read;
        final List<byte[]> records = new ArrayList<>();
        int next;

        History(int reset, int count, int read) {
            this.reset = reset;
            this.count = count;
            this.read = read;
        }

        /** [01, len, cmd, form byte (six-axis only), unix seconds, readings]. */
        void add(byte[] form, int time, byte[] readings) {
            ByteBuffer b = ByteBuffer.allocate(3 + form.length + 4 + readings.length);
            b.put((byte) 0x01).put((byte) (b.capacity() - 2)).put((byte) read).put(form).putInt(time).put(readings);
            records.add(b.array());
        }
    }

    public final History ht = new History(0x1A, 0x19, 0x0C);
    public final History temp = new History(0x35, 0x34, 0x33);
    public final History sixAxis = new History(0x2C, 0x2B, 0x2A);
    public final History mag = new History(0x2F, 0x2E, 0x2D);
    public final History pressure = new History(0x32, 0x31, 0x30);
    private final List<History> histories = Arrays.asList(ht, temp, sixAxis, mag, pressure);
    /** PIR settings: repeat triggering and the delay in seconds (read 0x22, saved by 0x21). */
    public boolean pirRepeat;
    public int pirDelay;

    public void addHT(int time, double temperature, double humidity) {
        ht.add(new byte[0], time, fixed8(temperature, humidity));
    }

    public void addTemp(int time, double temperature) {
        temp.add(new byte[0], time, fixed8(temperature));
    }

    /** form 0xAC acceleration or 0xDE rotation as byte + 1/256; 0xD2 rotation in hundredths (16 bits). */
    public void addSixAxis(int form, int time, double x, double y, double z) {
        byte[] readings;
        if (form == 0xD2) {
            readings = ByteBuffer.allocate(6).putShort((short) Math.round(x * 100))
                    .putShort((short) Math.round(y * 100)).putShort((short) Math.round(z * 100)).array();
        } else {
            readings = fixed8(x, y, z);
        }
        sixAxis.add(new byte[] {(byte) form}, time, readings);
    }

    public void addMag(int time, double x, double y, double z) {
        mag.add(new byte[0], time, fixed8(x, y, z));
    }

    /** hPa as 16 bits whole and 16 bits of 1/65536. */
    public void addPressure(int time, double hPa) {
        int whole = (int) Math.floor(hPa);
        pressure.add(new byte[0], time, ByteBuffer.allocate(4).putShort((short) whole)
                .putShort((short) Math.round((hPa - whole) * 65536)).array());
    }

    /** Each value as a signed whole byte and an unsigned byte of 1/256. */
    private static byte[] fixed8(double... values) {
        byte[] b = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            double whole = Math.floor(values[i]);
            b[2 * i] = (byte) whole;
            b[2 * i + 1] = (byte) Math.round((values[i] - whole) * 256);
        }
        return b;
    }

    @Override
    public List<byte[]> answer(BeaconStandIn beacon, byte[] plain) {
        byte cmd = plain[2];
        for (History h : histories) {
            if (cmd == (byte) h.reset) {
                h.next = 0;
                return BeaconStandIn.reply(cmd, 0);
            } else if (cmd == (byte) h.count) {
                int left = h.records.size() - h.next;
                return Collections.singletonList(new byte[] {0x01, 0x03, cmd, (byte) (left >> 8), (byte) left});
            } else if (cmd == (byte) h.read) {
                List<byte[]> replies = new ArrayList<>(h.records.subList(h.next, h.records.size()));
                h.next = h.records.size();
                replies.addAll(BeaconStandIn.reply(cmd, 0));
                return replies;
            }
        }
        if (cmd == 0x22) {
            return Collections.singletonList(new byte[] {0x01, 0x04, cmd, (byte) (pirRepeat ? 1 : 0),
                    (byte) (pirDelay >> 8), (byte) pirDelay});
        } else if (cmd == 0x21) {
            // payload as the read reports it: repeat flag, delay (2 bytes)
            pirRepeat = plain[3] == 1;
            pirDelay = (plain[4] & 0xFF) << 8 | plain[5] & 0xFF;
            return BeaconStandIn.reply(cmd, 0);
        }
        return null;
    }
}
