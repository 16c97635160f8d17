// A plain stand-in for the four-channel USB scope, used only under Robolectric (never in the app).
package com.garnovo.ht6000api.stubs;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * The scope behind a UsbDeviceConnection, answering the transfers UsbScopeDriver makes. It keeps the
 * device memory (info block, driver version, offset and gain calibration tables), takes the settings
 * the driver writes (offset PWM per channel, relays, gain trims, channel mask, trigger source and
 * level) and samples four generated signals, each sample made with the settings of the moment: CH1
 * a 1 kHz sine of 1 V, CH2 a 2 kHz square of 0 to 2 V, CH3 a 700 Hz triangle of 1.5 V, CH4 a 5 kHz
 * sawtooth of 0.5 V.
 * <p>
 * The driver sends no time base, trigger position, slope or sweep, so the stand-in samples at one
 * fixed rate of its own (RATE), keeps the trigger in the middle of a FRAME, triggers on the rising
 * edge and sweeps as in auto: a frame recorded after the last setting or read is ready, triggered
 * when the source rose through the level in its middle, else untriggered after two frames' time.
 * <p>
 * Bulk requests, by length and first byte: {12,0} reads the FPGA version, other 2 bytes the
 * counters; {5,0,n} streams n words of samples that end where the last state said; {0|1|2|4,0,pwm}
 * sets a channel offset; {8,0,relays[4],1,0} the relays; {8,0,..,42|43,4,0} the gain trims;
 * {18,0,..} (6 bytes) the channel mask and trigger source; {7,0,..} (26 bytes) the trigger level;
 * others are taken without effect. A request longer than its buffer is refused, as by the
 * framework. A read with no request pending gets the state: bytes 0-1 the status (bit 0 triggered,
 * bit 1 data ready), bytes 2-3 the ring address where the data ends.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowScopeConnection {
    private static final int FPGA_VERSION = 0xB005;
    private static final double RATE = 100000.0;
    private static final int FRAME = 4096;
    private static final double[] FREQUENCY = {1000.0, 2000.0, 700.0, 5000.0};
    private static final double[] MEAN = {0.0, 1.0, 0.0, 0.0};
    private static final double[] BASE_VOLTS = {0.1, 1.0, 10.0};
    // offset PWM of the middle of the screen, and half the PWM span of the screen, per relay group
    private static final int[] PWM_MID = {35200, 34800, 35000};
    private static final int[] PWM_HALF = {21800, 22200, 22000};
    private static final int STATE = 0, VERSION = 1, COUNTERS = 2, WAVEFORM = 3;

    private final byte[] memory = new byte[0x2000];
    private final int[] pwm = {PWM_MID[0], PWM_MID[0], PWM_MID[0], PWM_MID[0]};
    private final int[] relays = {6, 6, 6, 6};
    private int trimRegister = 42;
    private int trims = 0;
    private int channelMask = 1;
    private int triggerSource = 0;
    private int triggerRaw = 128;

    private final long startNanos = System.nanoTime();
    private double armTime = 0.0;
    private long end;
    private long position;
    private int reply = STATE;
    private int remaining = 0;

    public ShadowScopeConnection() {
        Arrays.fill(this.memory, (byte) 0xff);
        byte[] pcb = "V1.06".getBytes();
        byte[] serial = "SC010417".getBytes();
        System.arraycopy(pcb, 0, this.memory, 0x1580 + 14, pcb.length);
        System.arraycopy(serial, 0, this.memory, 0x1580 + 34, serial.length);
        System.arraycopy(new byte[]{0x20, 0x24, 0x06, 0x13}, 0, this.memory, 0x15f0, 4);
        // offset table: 4 channels of 12 rows of 12; rows 5, 8 and 11 (100 mV, 1 V, 10 V) hold the
        // PWM of code 0 and of code 255 for 1, 2 and 4 lanes
        for (int i = 0; i < 576; i++) {
            int row = i % 144 / 12;
            int slot = i % 12;
            int value = 0;
            if ((row == 5 || row == 8 || row == 11) && slot < 6) {
                int group = row / 3 - 1;
                value = PWM_MID[group] + (slot % 2 == 0 ? -PWM_HALF[group] : PWM_HALF[group]);
            }
            putShort(0x1600, i, value);
        }
        putShort(0x1600, 576, 64463);
        for (int i = 0; i < 288; i++) {
            putShort(0x1b00, i, 1024);
        }
        putShort(0x1b00, 288, -1329);
    }

    /**
     * Puts the scope on the bus: a device with one interface of a bulk OUT and a bulk IN endpoint,
     * attached with the app's permission, for UsbManager.getDeviceList and openDevice to find.
     */
    public static UsbDevice attach(Application application) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x86, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1d50, 0x6000,
                UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0, null, null, "1.00",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        Shadows.shadowOf((UsbManager) application.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                               int length, int timeout) {
        switch (request) {
            case 162:
            case 227:
                if ((requestType & UsbConstants.USB_DIR_IN) != 0) {
                    System.arraycopy(this.memory, value, buffer, 0, length);
                } else {
                    System.arraycopy(buffer, 0, this.memory, value, length);
                }
                return length;
            case 178:
                // byte 0 set: high speed, 512-byte packets
                buffer[0] = 1;
                return length;
            case 179:
            case 234:
                return length;
            default:
                return -1;
        }
    }

    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (length < 0 || length > (buffer == null ? 0 : buffer.length)) {
            throw new IllegalArgumentException("Buffer start or length out of bounds.");
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            receive(buffer, length);
            return length;
        }
        Arrays.fill(buffer, 0, length, (byte) 0);
        double now = (System.nanoTime() - this.startNanos) / 1e9;
        if (this.reply == WAVEFORM) {
            int n = Math.min(length, this.remaining);
            int count = count();
            for (int i = 0; i < n; i++, this.position++) {
                int ch = slotChannel(Math.floorMod(this.position, count));
                double cycles = Math.floorDiv(this.position, count) / RATE * FREQUENCY[ch];
                buffer[i] = (byte) raw(ch, cycles - Math.floor(cycles));
            }
            this.remaining -= n;
            if (this.remaining == 0) {
                this.reply = STATE;
                this.armTime = now;
            }
            return n;
        }
        double phase = crossingPhase();
        double frequency = phase < 0 ? 0.0 : FREQUENCY[this.triggerSource];
        if (this.reply == VERSION) {
            putInt(buffer, 0, FPGA_VERSION);
        } else if (this.reply == COUNTERS) {
            // counts of a 0.8 s gate, twice, then the edges since power-up
            putInt(buffer, 0, (int) (frequency * 0.8));
            putInt(buffer, 4, (int) (frequency * 0.8));
            putInt(buffer, 8, (int) (now * frequency));
        } else {
            // the latest rising edge with half a frame recorded since the arming on either side
            double half = FRAME / 2 / RATE;
            double edge = (Math.floor((now - half) * frequency - phase) + phase) / frequency;
            int status;
            if (phase >= 0 && edge - half >= this.armTime) {
                status = 3;
                this.end = (long) Math.ceil(edge * RATE) + FRAME / 2;
            } else {
                status = now - this.armTime >= 4 * half ? 2 : 0;
                this.end = (long) (now * RATE);
            }
            putInt(buffer, 0, status | (int) (this.end * count() & 0xffff) << 16);
        }
        this.reply = STATE;
        return length;
    }

    private void receive(byte[] buffer, int length) {
        int code = buffer[0] & 0xff;
        if (length == 2) {
            this.reply = code == 12 ? VERSION : COUNTERS;
            return;
        } else if (length == 4 && code == 5) {
            this.remaining = 2 * word(buffer, 2);
            this.position = this.end * count() - this.remaining;
            this.reply = WAVEFORM;
            return;
        } else if (length == 4 && (code == 0 || code == 1 || code == 2 || code == 4)) {
            this.pwm[code == 0 ? 0 : Integer.numberOfTrailingZeros(code) + 1] = word(buffer, 2);
        } else if (length == 6 && code == 18) {
            this.channelMask = (buffer[2] >> 2) & 0xf;
            this.triggerSource = buffer[5] & 3;
        } else if (length == 26 && code == 7) {
            this.triggerRaw = buffer[18] & 0xff;
        } else if (length == 8 && code == 8 && buffer[6] == 1 && buffer[7] == 0) {
            for (int ch = 0; ch < 4; ch++) {
                this.relays[ch] = buffer[2 + ch] & 0xff;
            }
        } else if (length == 8 && code == 8 && buffer[6] == 4 && (buffer[5] == 42 || buffer[5] == 43)) {
            this.trimRegister = buffer[5];
            this.trims = word(buffer, 3);
        } else {
            return;
        }
        this.armTime = (System.nanoTime() - this.startNanos) / 1e9;
    }

    /** The ADC byte of a channel at a phase of its signal, through the relays, gain and offset. */
    private int raw(int ch, double phase) {
        double volts;
        switch (ch) {
            case 0:
                volts = Math.sin(2 * Math.PI * phase);
                break;
            case 1:
                volts = phase < 0.5 ? 2.0 : 0.0;
                break;
            case 2:
                volts = 1.5 * (phase < 0.5 ? 4 * phase - 1 : 3 - 4 * phase);
                break;
            default:
                volts = 0.5 * (2 * phase - 1);
                break;
        }
        if ((this.relays[ch] & 4) == 0) {
            volts -= MEAN[ch];
        }
        int group = (this.relays[ch] & 0x40) != 0 ? 2 : (this.relays[ch] & 0x10) != 0 ? 1 : 0;
        int gain = gain(ch);
        double zero = 127.5 + (this.pwm[ch] - PWM_MID[group]) * 127.5 * gain / PWM_HALF[group];
        double code = zero + volts * gain / BASE_VOLTS[group] * 31.0;
        return (int) Math.max(0, Math.min(255, Math.round(code * 200.0 / 256.0 + 28.0)));
    }

    private int gain(int ch) {
        int shift = this.trimRegister == 42 ? 4 * ch : 4 * Integer.bitCount(this.channelMask & ((1 << ch) - 1));
        switch ((this.trims >> shift) & 0xf) {
            case 0xd:
                return 50;
            case 0xa:
                return 20;
            case 0x7:
                return 10;
            case 0x5:
                return 5;
            case 0x2:
                return 2;
            default:
                return 1;
        }
    }

    /** The phase in the source's period where it rises through the trigger level, -1 if it never does. */
    private double crossingPhase() {
        int last = raw(this.triggerSource, 0.0);
        for (int k = 1; k <= 1024; k++) {
            int next = raw(this.triggerSource, (k % 1024) / 1024.0);
            if (last < this.triggerRaw && next >= this.triggerRaw) {
                return (k % 1024) / 1024.0;
            }
            last = next;
        }
        return -1;
    }

    private int count() {
        int enabled = Integer.bitCount(this.channelMask);
        return enabled == 3 ? 4 : Math.max(1, enabled);
    }

    private int slotChannel(int slot) {
        if (count() == 4) {
            return slot;
        }
        int ch = 0;
        for (int seen = -1; ch < 4; ch++) {
            if ((this.channelMask >> ch & 1) != 0 && ++seen == slot) {
                break;
            }
        }
        return ch;
    }

    private void putShort(int base, int i, int value) {
        this.memory[base + 2 * i] = (byte) value;
        this.memory[base + 2 * i + 1] = (byte) (value >> 8);
    }

    private static void putInt(byte[] buffer, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static int word(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) | (buffer[offset + 1] & 0xff) << 8;
    }
}
