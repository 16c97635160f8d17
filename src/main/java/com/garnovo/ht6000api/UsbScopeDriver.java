/*
 * Drives a USB data-acquisition device through an Android UsbDeviceConnection. The constructor
 * picks the interface's bulk OUT and IN endpoints. Every command goes through sendRequest, which
 * first runs resetDevice's pair of vendor control transfers and then writes the command bytes to
 * bulk OUT. Replies arrive on bulk IN in 64- or 512-byte packets, and isHighSpeed picks that size
 * on each call from another vendor control read. The overridden methods build short little-endian
 * packets, often from words derived by applyChannelConfig, computeRangeCode and the calibration
 * tables passed in. getDeviceState fills the inherited store (fpgaVersion, driverVersion and the
 * data block), which isNewFirmware checks and readHardwareId and getSettingsMap read;
 * uploadBuffers and downloadBuffers pair readCounter, syncTimebase and readWaveform to fetch
 * sample data.
 */
package com.garnovo.ht6000api;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclass of DeviceBase whose private helpers all share one connection and two bulk endpoints.
 * Capture parameters arrive as ChannelSettings2 and ScopeSettings objects, and downloadBuffers
 * writes its progress back into the ScopeSettings it is given (timestamp, offsetValue,
 * periodCount).
 */
final class UsbScopeDriver extends DeviceBase {
    /**
     * Each bulk endpoint stays null when the interface is null or has no bulk endpoint in that
     * direction; each also serves as the monitor that bulkWrite or bulkRead locks on.
     */
    private final UsbEndpoint bulkOut;
    private final UsbEndpoint bulkIn;
    /**
     * controlTransfer locks on this connection, so concurrent control requests from different
     * threads run one at a time.
     */
    private final UsbDeviceConnection connection;
    private UsbInterface usbInterface;

    /**
     * Keeps only bulk endpoints and treats every one that is not USB_DIR_OUT as the IN endpoint;
     * if the interface lists two bulk endpoints with the same direction, the later index
     * overwrites the earlier one.
     */
    UsbScopeDriver(UsbDeviceConnection connection, UsbInterface intf) {
        this.connection = connection;
        this.usbInterface = intf;

        UsbEndpoint usbEndpointOut = null;
        UsbEndpoint usbEndpointIn = null;
        if (intf != null) {
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                UsbEndpoint endpoint = intf.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        usbEndpointOut = endpoint;
                    } else {
                        usbEndpointIn = endpoint;
                    }
                }
            }
        }
        this.bulkOut = usbEndpointOut;
        this.bulkIn = usbEndpointIn;
    }

    /**
     * Maps a voltage to a 6-bit code: 32 at 1.0 V, one step per 3 mV, with a higher voltage giving
     * a lower code; the added 0.5 plus the int cast rounds. Examples: 0.95 gives 16.67 + 32.5 =
     * 49.17, so 49; 1.08 gives 5.83, so 5; 1.1 gives -0.83, clamped to 0.
     */
    private static int voltageToCode(double voltage) {
        double code = ((1.0 - voltage) / 0.003) + 32.0 + 0.5;
        if (code < 0.0) {
            code = 0.0;
        }
        if (code > 63.0) {
            code = 63.0;
        }
        return (int) code;
    }

    /**
     * Wraps UsbDeviceConnection.controlTransfer with index 0 and passes the timeout through;
     * returns the transferred length, the connection's negative failure value, or -1 when an
     * exception was caught.
     */
    private int controlTransfer(int requestType, int requestCode, int value, byte[] dataBuffer, int length, int timeout) {
        int nTransferred = -1;
        // Only bit 0 of requestType counts, following the USB bmRequestType layout: 1 yields 0xC0
        // (vendor request, device to host) and 0 yields 0x40 (vendor request, host to device).
        int dataDir = 0x40 | (requestType & 0x01) << 7;
        try {
            synchronized (this.connection) {
                nTransferred = this.connection.controlTransfer(dataDir, requestCode, value, 0, dataBuffer, length, timeout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nTransferred;
    }

    /**
     * Every command goes out this way: resetDevice's control write and read come first, then a
     * bulk write of dataLength bytes from dataBuffer with a 1000 ms limit, whose byte count is
     * returned. Callers compare that count with the length they asked for, as verifyAck (8) and
     * selectChannel (4) do.
     */
    private int sendRequest(int dataLength, byte[] dataBuffer) {
        resetDevice(1);
        return bulkWrite(dataBuffer, dataLength, 1000);
    }

    /**
     * Calls scaleForRange with the given indices and caps totalSamples at 65536 before splitting
     * it around the trigger percentage; the caller receives sendRequest's byte count for a
     * 14-length request.
     */
    private int configureSampling(long totalSamples, int triggerOffset, int timebaseIndex, int boardType, int verticalMode) {
        long preTriggerSamples;
        long postTriggerSamples;
        long preTriggerTicks;
        long postTriggerTicks;
        boolean preRemainder;
        boolean postRemainder;

        double scale = scaleForRange(timebaseIndex, verticalMode);
        if (totalSamples > 65536) {
            totalSamples = 65536;
        }

        preTriggerSamples = (int) ((totalSamples * triggerOffset) / 100.f);
        postTriggerSamples = (totalSamples - preTriggerSamples) + 8;
        double preTriggerScaled = (preTriggerSamples + 100) * scale;
        preTriggerTicks = (long) ((productCode(boardType) + preTriggerScaled) / 8.0);
        double postTriggerExact = (postTriggerSamples * scale) / 8.0;
        postTriggerTicks = (long) postTriggerExact;
        if (scale < 200.0) {
            double preTriggerExact = preTriggerScaled / 8.0;
            preRemainder = preTriggerExact - (long) preTriggerExact != 0;
            postRemainder = postTriggerExact - (long) postTriggerExact != 0;
            preTriggerTicks += preRemainder ? 1 : 0;
            postTriggerTicks += postRemainder ? 1 : 0;
        }

        return sendRequest(14, new byte[]{});
    }


    /**
     * Reads up to length bytes from bulkIn with a 5000 ms limit, locking on the endpoint. Returns
     * the count, the connection's negative failure value, or 0 when an exception was caught, which
     * includes a null bulkIn. readBulk and readBulkData both end here.
     */
    private int bulkRead(byte[] dataBuffer, int length, int timeout) {
        int nTransferred = 0;
        try {
            synchronized (this.bulkIn) {
                nTransferred = this.connection.bulkTransfer(this.bulkIn, dataBuffer, length, 5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (nTransferred < 0) {
                new StringBuilder("read() --> read result: ").append(nTransferred);
            }
        }
        return nTransferred;
    }

    /**
     * Turns the four channel enable flags and volts indices into a series of register writes in
     * the shared 8-byte layout. The number of enabled channels and the timebase index pick a
     * transfer mode (1, 2 or 4) the same way computeRangeCode does, and that mode decides which
     * words go out and which final register is used. With no channel enabled it returns 0 and
     * sends nothing; otherwise it returns only the last write's result.
     */
    private int applyChannelConfig(ChannelSettings2 channelSettings, int timebaseIndex) {
        boolean[] channelEnabled;
        byte[] voltageTrim;
        byte[] voltageIndex;
        int activeChannels;

        channelEnabled = new boolean[4];
        voltageTrim = new byte[4];
        voltageIndex = new byte[4];
        for (int i = 0; i < 4; i++) {
            voltageIndex[i] = (byte) channelSettings.voltsIndex[i];
            channelEnabled[i] = channelSettings.enabled[i];
        }

        // Bit i of channelMask is channel i's enable flag; channels 0 and 2 enabled give 0b0101 =
        // 5, which the later switches match against.
        byte channelMask = (byte) (((channelEnabled[0] ? 1 : 0) |
                (((channelEnabled[1] ? 1 : 0) << 1) |
                        (((channelEnabled[2] ? 1 : 0) << 2) |
                                (((channelEnabled[3] ? 1 : 0) << 3) & 15)))));

        activeChannels = 0;
        for (int i = 0; i < 4; i++) {
            // Trim per volts index: 0→13, 1→10, 2→7, 3→5, 4→2, 5→0, then 5, 2, 0 for 6-8 and again
            // for 9-11; any other index gets 0. Every trim fits in one nibble, so the later 0x0f
            // masks keep it whole.
            switch (voltageIndex[i]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    voltageTrim[i] = (byte) (voltageIndex[i] == 0 ? 0xd : voltageIndex[i] == 1 ? 0xa : voltageIndex[i] == 2 ? 0x7 : voltageIndex[i] == 3 ? 0x5 : voltageIndex[i] == 4 ? 0x2 : 0x0);
                    break;
                case 6:
                case 7:
                case 8:
                    voltageTrim[i] = (byte) (voltageIndex[i] == 6 ? 0x5 : voltageIndex[i] == 7 ? 0x2 : 0x0);
                    break;
                case 9:
                case 10:
                case 11:
                    voltageTrim[i] = (byte) (voltageIndex[i] == 9 ? 0x5 : voltageIndex[i] == 10 ? 0x2 : 0x0);
                    break;
                default:
                    voltageTrim[i] = 0x0;
                    break;
            }
            // Only enabled channels are counted, so 3 and 4 behave alike below; the short cast
            // cannot overflow because the count stops at 4.
            if (channelEnabled[i]) {
                activeChannels = (short) (activeChannels + 1);
            }
        }

        long configWord1 = 0;
        long configWord2 = 0;
        long triggerWord = 0xffff;
        long verticalLow = 0;
        int transferMode = 0;
        switch (activeChannels) {
            case 0:
                transferMode = 0;
                configWord1 = 0;
                configWord2 = 0L;
                break;
            case 1:
                // One channel at timebase 0-6 uses mode 1. Its trim nibble is copied into all four
                // nibbles of triggerWord (trim 0xA gives 0xAAAA), and configWord2 is 1.
                if (timebaseIndex <= 6) {
                    configWord2 = 1;
                    int mask = 0;
                    for (int i = 0; i < 4; i++) {
                        if (channelEnabled[i]) {
                            mask = ((voltageTrim[i] & 0xff) & 0x0f) << 12;
                            mask |= ((voltageTrim[i] & 0xff) & 0x0f) << 8;
                            mask |= ((voltageTrim[i] & 0xff) & 0x0f) << 4;
                            mask |= ((voltageTrim[i] & 0xff) & 0x0f);
                            triggerWord = mask;
                            triggerWord &= 0xffff;
                            break;
                        }
                    }
                    // The single enabled bit selects verticalLow: mask 1→4112 (0x1010), 2→2056
                    // (0x0808), 4→1028 (0x0404), 8→514 (0x0202). Mode 1 sends the same word again
                    // as configWord1.
                    switch (channelMask) {
                        case 1:
                            verticalLow = 4112L;
                            break;
                        case 2:
                            verticalLow = 2056L;
                            break;
                        case 4:
                            verticalLow = 1028L;
                            break;
                        case 8:
                            verticalLow = 514L;
                            break;
                        default:
                            verticalLow = 0L;
                            break;
                    }
                    transferMode = 1;
                    configWord1 = verticalLow;
                    break;
                } else {
                    // At timebase 7 a single channel switches to mode 2. configWord2 is 258
                    // (0x0102), the trigger nibble is replicated the same way, and a
                    // verticalLow/configWord1 pair is chosen by which channel is on.
                    if (timebaseIndex == 7) {
                        configWord2 = 258L;
                        int mask = 0;
                        for (int i = 0; i < 4; i++) {
                            if (channelEnabled[i]) {
                                mask = ((voltageTrim[i] & 0xff) & 0x0f) << 12;
                                mask |= ((voltageTrim[i] & 0xff) & 0x0f) << 8;
                                mask |= ((voltageTrim[i] & 0xff) & 0x0f) << 4;
                                mask |= ((voltageTrim[i] & 0xff) & 0x0f);
                                triggerWord = mask;
                                triggerWord &= 0xffff;
                                break;
                            }
                        }
                        switch (channelMask) {
                            case 1:
                                verticalLow = 4112L;
                                configWord1 = 2056L;
                                break;
                            case 2:
                                verticalLow = 1028L;
                                configWord1 = 2056L;
                                break;
                            case 4:
                                verticalLow = 1028L;
                                configWord1 = 514L;
                                break;
                            case 8:
                                verticalLow = 4112L;
                                configWord1 = 514L;
                                break;
                            default:
                                verticalLow = 0L;
                                break;
                        }
                        transferMode = 2;
                        break;
                    } else {
                        // Above timebase 7 a single channel uses the four-channel layout (mode 4).
                        // triggerWord packs the trims of channels 3, 2, 1 and 0 from high nibble
                        // to low, so disabled channels still contribute their trims.
                        int trimA = (voltageTrim[3] & 0xff & 0x0f) << 12;
                        trimA |= ((voltageTrim[2] & 0xff & 0x0f) << 8);
                        trimA |= ((voltageTrim[1] & 0xff & 0x0f) << 4);
                        trimA |= ((voltageTrim[0]) & 0xff & 0x0f);
                        triggerWord = trimA;
                        triggerWord &= 0xffff;
                        verticalLow = 2064L;
                        configWord1 = 516L;
                        configWord2 = 516L;
                        transferMode = 4;
                        break;
                    }
                }
            case 2:
                // Two channels at timebase 0-7 use mode 2; triggerWord starts at 0 so that its
                // high byte is set only by the second loop.
                if (timebaseIndex <= 7) {
                    configWord2 = 258L;
                    triggerWord = 0L;
                    int i;
                    for (i = 0; i < 4; i++) {
                        if (channelEnabled[i]) {
                            // The low byte holds the first enabled channel's trim twice; trim 13
                            // gives 0xDD.
                            triggerWord = (((voltageTrim[i] & 0xff & 0x0f) << 4) |
                                    ((voltageTrim[i] & 0xff & 0x0f))) & 0xff;
                            break;
                        }
                    }
                    // Continues from the first enabled channel, so it is processed again
                    for (; i < 4; i++) {
                        // Each enabled channel from the first onward overwrites the high byte with
                        // its own trim twice, so the last enabled channel wins: channels 0 and 2
                        // with trims 13 and 7 end as 0x77DD.
                        if (channelEnabled[i]) {
                            triggerWord = (((voltageTrim[i] & 0xff & 0x0f) << 8) |
                                    ((voltageTrim[i] & 0xff & 0x0f) << 12) |
                                    (triggerWord & 0xff)) & 0xffff;
                        }
                    }
                    // Each of the six two-channel masks has its own verticalLow/configWord1 pair;
                    // any other mask leaves both at 0.
                    switch (channelMask) {
                        case 3:
                            verticalLow = 4112L;
                            configWord1 = 2056L;
                            break;
                        case 5:
                            verticalLow = 4112L;
                            configWord1 = 1028L;
                            break;
                        case 6:
                            verticalLow = 2056L;
                            configWord1 = 1028L;
                            break;
                        case 9:
                            verticalLow = 4112L;
                            configWord1 = 514L;
                            break;
                        case 10:
                            verticalLow = 2056L;
                            configWord1 = 514L;
                            break;
                        case 12:
                            verticalLow = 1028L;
                            configWord1 = 514L;
                            break;
                        default:
                            verticalLow = 0L;
                            break;
                    }
                    transferMode = 2;
                    break;
                } else {
                    int trimA = ((voltageTrim[3] & 0xff & 0x0f) << 12) | ((voltageTrim[2] & 0xff & 0x0f) << 8)
                            | ((voltageTrim[1] & 0xff & 0x0f) << 4);
                    triggerWord = (trimA | (voltageTrim[0] & 0xff & 0x0f)) & 0xffff;
                    verticalLow = 2064L;
                    configWord1 = 516L;
                    configWord2 = 516L;
                    transferMode = 4;
                    break;
                }
            // Three or four channels always use mode 4, whatever the timebase, which matches
            // computeRangeCode returning 4 for them.
            case 3:
            case 4:
                verticalLow = 2064L;
                configWord1 = 516L;
                configWord2 = 516L;
                triggerWord = ((voltageTrim[3] & 0x0f) << 12) | ((voltageTrim[2] & 0x0f) << 8) |
                        ((voltageTrim[1] & 0x0f) << 4) | (voltageTrim[0] & 0x0f);
                triggerWord &= 0xffff;  // Ensure it stays within 16 bits
                transferMode = 4;
                break;
        }

        // No enabled channel means no writes at all; applyMeasure then returns this 0.
        if (transferMode == 0) {
            return 0;
        }
        // Shared register-write layout: byte 0 is 8, bytes 3-4 hold the little-endian value, byte
        // 5 is the register selector and byte 6 is 4. The buffer is reused, so each following
        // write changes only bytes 3-5.
        byte[] buffer = new byte[8];
        buffer[0] = 8;
        buffer[1] = 0;
        buffer[2] = 0;
        buffer[6] = 4;
        buffer[7] = 0;
        buffer[3] = (byte) (verticalLow & 0xff);  // Low byte
        buffer[4] = (byte) ((verticalLow >> 8) & 0xff);  // High byte
        buffer[5] = 58;
        // The selectors go out in a fixed order (58, 59, 15, 49, then 42 or 43), each followed by
        // a 3 ms pause; the results of the earlier writes are ignored.
        sendRequest(8, buffer);
        sleepMillis(3L);

        buffer[3] = (byte) (configWord1 & 0xff);  // Low byte
        buffer[4] = (byte) ((configWord1 >> 8) & 0xff);  // High byte
        buffer[5] = 59;
        sendRequest(8, buffer);
        sleepMillis(3L);

        buffer[3] = 0;
        buffer[4] = 0;
        buffer[5] = 15;
        sendRequest(8, buffer);
        sleepMillis(3L);

        buffer[3] = (byte) (configWord2 & 0xff);  // Low byte
        buffer[4] = (byte) ((configWord2 >> 8) & 0xff);
        buffer[5] = 49;
        sendRequest(8, buffer);
        sleepMillis(3L);

        // Mode 4 writes the full packed trim word to selector 42.
        if (transferMode == 4) {
            buffer[3] = (byte) (triggerWord & 0xff);  // Low byte
            buffer[4] = (byte) ((triggerWord >> 8) & 0xff);  // High byte
            buffer[5] = 42;
        } else {
            // Modes 1 and 2 send selector 43. Byte 3 is built from bits 0-3 and bits 12-15 of
            // triggerWord, and byte 4 holds bits 0-3 alone: 0x77DD gives 0x7D and 0x0D, and 0xAAAA
            // gives 0xAA and 0x0A.
            long lowNibble = triggerWord & 0x0f;
            buffer[3] = (byte) ((lowNibble | ((triggerWord >> 8) & 0xf0)) & 0xff);
            buffer[4] = (byte) (lowNibble & 0xff);
            buffer[5] = 43;
        }
        // Only this last write's byte count reaches the caller.
        return sendRequest(8, buffer);
    }

    /**
     * Writes length bytes from dataBuffer to bulkOut with a fixed 1000 ms limit, locking on the
     * endpoint. Returns the count, a negative failure value, or 0 after a caught exception, so a
     * null bulkOut yields 0.
     */
    private int bulkWrite(byte[] dataBuffer, int length, int timeout) {
        int nTransferred = 0;
        try {
            synchronized (this.bulkOut) {
                nTransferred = this.connection.bulkTransfer(this.bulkOut, dataBuffer, length, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (nTransferred < 0) {
                new StringBuilder("write() -> write result: ").append(nTransferred);
            }
        }
        return nTransferred;
    }

    /**
     * Same read as readBulk; readWaveform uses it for each packet.
     */
    private int readBulkData(int length, byte[] dataBuffer) {
        return bulkRead(dataBuffer, length, 5000);
    }

    /**
     * Issues a length-4 request through sendRequest; uploadBuffers and downloadBuffers call it
     * after reading the counter and before readWaveform.
     */
    private void syncTimebase(long timebaseFlag) {
        sendRequest(4, new byte[]{});
    }

    private int readBulk(int length, byte[] dataBuffer) {
        return bulkRead(dataBuffer, length, 5000);
    }

    /**
     * Requests totalSampleCount interleaved bytes, reads them packet by packet, converts each to a
     * 0-255 sample and stores it in samplesByChannel[ch]. Returns the bytes received; it stops at
     * the first read that returns 0 or less. If channelCount times totalSampleCount is zero, it
     * returns 0 before anything is sent.
     */
    private int readWaveform(short[][] samplesByChannel, int channelCount, long totalSampleCount) {
        long elementCount = channelCount * totalSampleCount;
        if (elementCount == 0) {
            return 0;
        }
        long sampleSize = totalSampleCount / 2;
        // Request 5 carries half the total count, little-endian: 2048 total samples give 1024,
        // sent as bytes 0x00 and 0x04. Only the low 16 bits survive.
        byte[] request = new byte[]{(byte) 5, (byte) 0,
                (byte) (sampleSize & 0xff), (byte) ((sampleSize >> 8) & 0xff)};
        sendRequest(4, request);

        byte[] dataBuffer;
        int packetSize;
        long packetCount;
        int totalReceived;
        long extraPackets;
        if (isHighSpeed()) {
            packetSize = 512;
        } else {
            packetSize = 64;
        }
        dataBuffer = new byte[packetSize];
        extraPackets = totalSampleCount % packetSize;
        // Packets are rounded up: 1000 samples at 64 bytes need 15 full packets plus one for the
        // remaining 40, so 16 reads.
        packetCount = (totalSampleCount / packetSize) + (extraPackets > 0 ? 1 : 0);
        totalReceived = 0;
        // Each packet is decoded as samplesPerPacket groups of channelCount bytes, with byte
        // channelCount*j+ch belonging to channel ch. An array shorter than
        // packetCount*samplesPerPacket throws ArrayIndexOutOfBoundsException once the loop reaches
        // its end.
        int samplesPerPacket = packetSize / channelCount;
        for (int i = 0; i < packetCount; i++) {
            int received = readBulkData(packetSize, dataBuffer);
            if (received <= 0) {
                break;
            }
            totalReceived += received;
            for (int j = 0; j < samplesPerPacket; j++) {
                for (int ch = 0; ch < channelCount; ch++) {
                    byte sample = dataBuffer[(channelCount * j) + ch];
                    // Stretches raw 28..228 onto 0..256 with rounding, then clamps. Raw 128 gives
                    // 128.5, so 128; raw 228 gives 256.5, clamped to 255; raw 20 gives -9.74,
                    // truncated to -9 and clamped to 0.
                    double scaled = ((((sample & 0xff) - 28.0) * 256.0 / 200.0) + 0.5);
                    short converted = (short) (int) scaled;
                    if (converted < 0) {
                        converted = 0;
                    }
                    if (converted > 255) {
                        converted = 255;
                    }
                    samplesByChannel[ch][(i * samplesPerPacket) + j] = converted;
                }
            }
        }

        return totalReceived;
    }

    /**
     * Copies store.data[14..19] into hardwareId but skips 0xFF bytes, which leave the caller's
     * existing byte (0 in a fresh array) in place.
     */
    private void readHardwareId(byte[] hardwareId) {
        for (int i = 0; i < 6; i++) {
            if ((this.store.data[i + 14] & 0xff) != 255) {
                hardwareId[i] = this.store.data[i + 14];
            }
        }
    }

    /**
     * Counts the set bits 0-3 of channelMask and maps the count and timebase to 0, 1, 2 or 4.
     * Three or more channels give 4; two give 2 up to timebase 7 and 4 above; one gives 1 up to
     * timebase 6, 2 at 7 and 4 above; none gives 0. readSamples and uploadBuffers use the result
     * as the transfer mode.
     */
    private static int computeRangeCode(int channelMask, int timebaseIndex) {
        int enabledCount = 0;
        for (int i = 0; i < 4; i++) {
            if ((channelMask >> i & 1) > 0) {
                enabledCount++;
            }
        }
        if (enabledCount >= 3) {
            return 4;
        }
        if (enabledCount == 2) {
            return (timebaseIndex <= 7 ? 2 : 4) & 0xffff;
        }
        if (enabledCount == 1) {
            int rangeCode = 4;
            if (timebaseIndex <= 6) {
                rangeCode = 1;
            } else if (timebaseIndex == 7) {
                rangeCode = 2;
            }
            return 0xffff & rangeCode;
        }
        return 0;
    }

    /**
     * An InterruptedException is printed and swallowed; Thread.sleep clears the interrupt flag
     * when it throws, so the caller sees no interrupt afterwards.
     */
    private static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the 10-byte block [15, 3, 3, 3, 0...] with request 179, then reads 10 bytes back into
     * the same array with request 178. Neither result nor the data read back is used, and
     * sendRequest runs this before every bulk write.
     */
    private void resetDevice(int resetFlag) {
        byte[] pcConfigData = new byte[10];

        pcConfigData[0] = 15;
        pcConfigData[1] = 3;
        pcConfigData[2] = 3;
        pcConfigData[3] = 3;
        controlTransfer(0, 179, 0, pcConfigData, 10, 1000);
        controlTransfer(1, 178, 0, pcConfigData, 10, 1000);
    }

    /**
     * Reads the 10-byte block with request 178 and treats a nonzero first byte as high speed,
     * which means 512-byte packets instead of 64. A failed read leaves zeros and so selects 64.
     * Each call costs one control transfer.
     */
    private boolean isHighSpeed() {
        byte[] pcConfigData = new byte[10];
        controlTransfer(1, 178, 0, pcConfigData, 10, 1000);
        int speedIndicator = pcConfigData[0] & 0xff;
        return speedIndicator > 0x0;
    }

    /**
     * Firmware counts as new at version 45058 or higher; isTimeout, waitForData and compareArrays
     * branch on this using store.fpgaVersion.
     */
    private static boolean isNewFirmware(int versionFlag) {
        return versionFlag >= 45058;
    }

    /**
     * True only when the bulk write reports exactly 8 bytes.
     */
    private boolean verifyAck(long timeout, int mode) {
        return sendRequest(8, new byte[]{}) == 8;
    }

    /**
     * Sends a length-2 request, reads one packet and returns a 40-bit little-endian value from
     * bytes 0-4, or -1 if the read failed. Bytes 10 00 34 12 02 give 0x0212340010; uploadBuffers
     * and downloadBuffers use its bits 16-31 (0x1234) and bits 32-39 (0x02). A zero-byte read
     * returns 0.
     */
    private long readCounter() {
        sendRequest(2, new byte[]{});

        byte[] dataBuffer;
        int packetSize;
        if (isHighSpeed()) {
            packetSize = 512;
        } else {
            packetSize = 64;
        }
        dataBuffer = new byte[packetSize];
        int result = readBulk(packetSize, dataBuffer);
        if (result < 0) {
            new StringBuilder("\u8bfb\u53d6\u89e6\u53d1\u5730\u5740\u5931\u8d25\uff0cresult=").append(result);
            return -1L;
        }

        // Byte 3 is cast to long before the 24-bit shift, so a value of 0x80 or more adds a
        // positive amount instead of turning the sum negative.
        long lowerBytes = (dataBuffer[0] & 0xff)
                + ((dataBuffer[1] & 0xff) << 8)
                + ((dataBuffer[2] & 0xff) << 16)
                + ((long) (dataBuffer[3] & 0xff) << 24);

        long upperBytes = (long) (dataBuffer[4] & 0xff) << 32;

        return lowerBytes + upperBytes;
    }

    /**
     * Packet [16, 0, channel, 0]; true only when all 4 bytes were written.
     */
    private boolean selectChannel(int channel) {
        byte[] request = new byte[]{16, 0, (byte) channel, 0};
        return sendRequest(4, request) == 4;
    }

    /**
     * Parses the digits of the hardware ID into a number, picks one of three 6-bit values by mode,
     * and writes it to register selector 85 using the 8-byte layout of applyChannelConfig.
     */
    @Override
    final int readStatus(int mode) {
        int firmwareVersion;
        int driverVersion;
        int communicationStatus;
        byte[] packet = new byte[8];
        byte[] hardwareId = new byte[6];
        readHardwareId(hardwareId);
        int idNumber = 0;
        int digitPosition = 0;
        // Digits are read from the right and non-digits are skipped, so bytes "ab105" plus a
        // trailing 0 give 5 + 0*10 + 1*100 = 105.
        for (int pos = 5; pos >= 0; pos--) {
            if (((hardwareId[pos] & 0xff) - 48 >= 0) && ((hardwareId[pos] & 0xff) - 48 <= 9)) {
                idNumber = (int) (idNumber + (((hardwareId[pos] & 0xff) - 48) * Math.pow(10.0d, digitPosition)));
                digitPosition++;
            }
        }
        // ID 105 uses the fixed values 10, 55 and 0. ID 106 gets its values from voltageToCode:
        // 1.1 gives 0, 1.08 gives 5 and 0.95 gives 49. Any other ID uses 48, 63 and 25.
        if (idNumber == 105) {
            firmwareVersion = 10;
            driverVersion = 55;
            communicationStatus = 0;
        } else if (idNumber == 106) {
            communicationStatus = voltageToCode(1.1d);
            firmwareVersion = voltageToCode(1.08d);
            driverVersion = voltageToCode(0.95d);
        } else {
            firmwareVersion = 48;
            driverVersion = 63;
            communicationStatus = 25;
        }

        packet[0] = (byte) 8;
        packet[1] = (byte) 0;
        packet[2] = (byte) 0;
        // Mode 4 sends driverVersion, mode 2 sends firmwareVersion, and any other mode sends
        // communicationStatus.
        packet[3] = (byte) (0xff & (mode == 4 ? driverVersion : mode == 2 ? firmwareVersion : communicationStatus));
        packet[4] = (byte) 0;
        packet[5] = (byte) 85;
        packet[6] = (byte) 4;
        packet[7] = (byte) 0;
        return sendRequest(8, packet);
    }

    /**
     * Packet [channel bit, 0, value low, value high]. Channel 0 gives 0 and channel n gives bit
     * n-1, so value 0x1234 on channel 3 gives 04 00 34 12.
     */
    @Override
    final int readChannelData(int value, int channel) {
        byte[] request = new byte[4];
        request[0] = channel == 0 ? 0 : (byte) (1 << (channel - 1));
        request[1] = 0;
        request[2] = (byte) (value & 0xff);
        request[3] = (byte) ((value >> 8) & 0xff);
        return sendRequest(4, request);
    }

    @Override
    final int writeChannelData(int value, int channel, int mode) {
        byte[] request = new byte[]{};
        return sendRequest(6, request);
    }

    /**
     * Counts the channels in bits 0-3 of channelMask and derives rangeStep, which grows with the
     * timebase, and couplingMode, which drops by the same amount from 3, 2 or 1. Both are then
     * packed with the mask and trigger fields into a 6-byte command 18.
     */
    @Override
    final int configureCapture(int timeBaseCode, int channelMask, int triggerSource, int triggerMode, int decimation) {
        short timeBase = (short) timeBaseCode;
        int selectedChannels = 0;
        for (int bit = 0; bit < 4; bit++) {
            if (((channelMask >> bit) & 1) > 0) {
                selectedChannels++;
            }
        }
        int rangeStep;
        int couplingMode;
        // One channel: timebase 0-6 gives 0, 7 gives 1, 8 gives 2, above gives 3. Two channels:
        // 0-7 give 0, 8 gives 1, above gives 2. Three or four: above 8 gives 1, else 0. No channel
        // gives 0 and 0.
        switch (selectedChannels) {
            case 1:
                if (timeBase <= 6) {
                    rangeStep = 0;
                } else if (timeBase == 7) {
                    rangeStep = 1;
                } else {
                    rangeStep = (timeBase == 8) ? 2 : 3;
                }
                couplingMode = 3 - rangeStep;
                break;
            case 2:
                if (timeBase > 7) {
                    rangeStep = (timeBase == 8) ? 1 : 2;
                } else {
                    rangeStep = 0;
                }
                couplingMode = 2 - rangeStep;
                break;
            case 3:
            case 4:
                rangeStep = timeBase > 8 ? 1 : 0;
                couplingMode = 1 - rangeStep;
                break;
            default:
                rangeStep = 0;
                couplingMode = 0;
                break;
        }
        // 0 when the trigger source channel is itself enabled in channelMask, 1 otherwise; mask 5
        // with source 2 gives 0.
        int triggerExclusive = ((channelMask >> (triggerSource & 0xffff)) & 1) > 0 ? 0 : 1;
        int normalizedTriggerMode = triggerSource;
        // Decimation 3 or 4 passes triggerSource through, 2 reduces it to 0 or 1 by the test
        // below, and any other value gives 0. With two channels, mask 5 and source 2, 5 >> 2 is 1,
        // so the result is 1.
        if (decimation == 2) {
            if (selectedChannels == 1 ? channelMask != 1 && channelMask != 4 : (channelMask >> triggerSource) == 1) {
                normalizedTriggerMode = 1;
            } else {
                normalizedTriggerMode = 0;
            }
        } else if (decimation != 3 && decimation != 4) {
            normalizedTriggerMode = 0;
        }

        // Bits 0-1 hold rangeStep and bits 2-5 the mask, so packet byte 3 is always 0; mask 5 at
        // timebase 8 with two channels gives 1 | 20 = 21.
        int coupling = (rangeStep & 3 | (channelMask & 0xf) << 2) & 0x3f;
        int couplingBits = couplingMode & 3 & 0x3f;
        byte[] packet = new byte[6];
        packet[0] = 18;
        packet[1] = 0;
        packet[2] = (byte) ((coupling & 0xffff) & 0xff);
        packet[3] = (byte) (((coupling & 0xffff) >> 8) & 0xff);
        packet[4] = (byte) (couplingBits & 0xffff & 0xFF);
        packet[5] = (byte) (((triggerExclusive << 2) | normalizedTriggerMode) & 0xff);
        return sendRequest(6, packet);
    }

    /**
     * Picks per-slot gains from the calibration table and offsets from levels according to
     * computeRangeCode, rescales the offsets, and sends a 26-byte command 30 holding four gains
     * and up to four 32-bit level words. A mask with no channel in bits 0-3 returns 0 and sends
     * nothing.
     */
    @Override
    final int readSamples(int channelMask, int timebase, short[] calibration, int[] voltsIndex, int[] levels) {
        short[] gainValues;
        int[] rangeIndex;
        int[] offsets;

        int rangeParam;
        byte[] packet;

        rangeParam = computeRangeCode(channelMask, timebase);
        if (rangeParam == 0) {
            return 0;
        }

        gainValues = new short[4];
        rangeIndex = new int[4];
        offsets = new int[4];
        long[] triggerLevels = new long[4];
        // Volts indices 0-5 use calibration row 5, 6-8 use row 7 and 9-11 use row 9; any other
        // index is used as its own row.
        for (int ch = 0; ch < 4; ch++) {
            rangeIndex[ch] = voltsIndex[ch];
            switch (voltsIndex[ch]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    rangeIndex[ch] = 5;
                    break;
                case 6:
                case 7:
                case 8:
                    rangeIndex[ch] = 7;
                    break;
                case 9:
                case 10:
                case 11:
                    rangeIndex[ch] = 9;
                    break;
            }
        }
        // calibration holds 72 entries per channel and 6 per row, with column 0, 1 or 2 for modes
        // 1, 2 and 4; channel 2 at volts index 7 in mode 4 reads entry 144 + 42 + 2 = 188.
        switch (rangeParam) {
            case 1:
                // Mode 1: the first enabled channel's gain and level fill all four slots.
                for (int ch = 0; ch < 4; ch++) {
                    if (((channelMask >> ch) & 1) > 0) {
                        gainValues[0] = calibration[(rangeIndex[ch] * 6) + (ch * 72) + 0];
                        gainValues[1] = calibration[(rangeIndex[ch] * 6) + (ch * 72) + 0];
                        gainValues[2] = calibration[(rangeIndex[ch] * 6) + (ch * 72) + 0];
                        gainValues[3] = calibration[(rangeIndex[ch] * 6) + (ch * 72) + 0];
                        offsets[0] = levels[ch];
                        offsets[1] = levels[ch];
                        offsets[2] = levels[ch];
                        offsets[3] = levels[ch];
                        break;
                    }
                }
                break;
            // Mode 2: the first enabled channel supplies all four gains and the lower two offsets.
            case 2: {
                int ch;
                for (ch = 0; ch < 4; ch++) {
                    if (((channelMask >> ch) & 1) > 0) {
                        gainValues[0] = calibration[(rangeIndex[ch] * 6) + (ch * 72) + 1];
                        gainValues[1] = calibration[(rangeIndex[ch] * 6) + (ch * 72) + 1];
                        gainValues[2] = calibration[(rangeIndex[ch] * 6) + (ch * 72) + 1];
                        gainValues[3] = calibration[(rangeIndex[ch] * 6) + (ch * 72) + 1];
                        offsets[0] = levels[ch];
                        offsets[1] = levels[ch];
                        offsets[2] = levels[ch];
                        offsets[3] = levels[ch];
                        break;
                    }
                }
                // The second enabled channel supplies the upper two offsets
                for (ch = ch + 1; ch < 4; ch++) {
                    if (((channelMask >> ch) & 1) > 0) {
                        offsets[2] = levels[ch];
                        offsets[3] = levels[ch];
                        break;
                    }
                }
                break;
            }
            // Mode 4: each slot uses its own channel's gain and level, whether that channel is
            // enabled or not.
            case 4:
                for (int ch = 0; ch < 4; ch++) {
                    gainValues[ch] = calibration[(ch * 72) + (rangeIndex[ch] * 6) + 2];
                    offsets[ch] = levels[ch];
                }
                break;
            default:
                break;
        }
        // Maps a 0-255 level into about 28-227 around 128: level 228 gives 100 * 0.78125 + 128.5 =
        // 206.6, so 206, and level 0 gives 28.
        for (int ch = 0; ch < 4; ch++) {
            offsets[ch] = (short) (int) ((((offsets[ch] & 0xffff) - 128) * 200.0d / 256.0d) + 128.5d);
        }

        byte[] firstPacket = new byte[26];
        firstPacket[0] = 30;
        firstPacket[1] = 0;

        // Bytes 2-9 hold the four gains, little-endian.
        firstPacket[2] = (byte) (gainValues[0] & 0xffff & 0xFF);
        firstPacket[3] = (byte) ((gainValues[0] & 0xffff) >> 8 & 0xFF);
        firstPacket[4] = (byte) (gainValues[1] & 0xffff & 0xFF);
        firstPacket[5] = (byte) ((gainValues[1] & 0xffff) >> 8 & 0xFF);
        firstPacket[6] = (byte) (gainValues[2] & 0xffff & 0xFF);
        firstPacket[7] = (byte) ((gainValues[2] & 0xffff) >> 8 & 0xFF);
        firstPacket[8] = (byte) (gainValues[3] & 0xffff & 0xFF);
        firstPacket[9] = (byte) ((gainValues[3] & 0xffff) >> 8 & 0xFF);

        // A gain of exactly 1024 leaves its 4-byte slot in bytes 10-25 at zero. Any other gain
        // stores (1 - gain/1024) * offset * 1024, rounded; gain 1000 with offset 128 gives 24 *
        // 128 = 3072.
        for (int ch = 0; ch < 4; ch++) {
            if (gainValues[ch] != 1024) {
                int level = (int) ((1.0d - ((gainValues[ch] & 0xffff) / 1024.0d)) * (offsets[ch] & 0xffff) * 1024.0d + 0.5d);
                // Negative results are stored as 25-bit two's complement: gain 1050 with offset
                // 128 gives -3327.5, cast to -3327, plus 33554432 gives 33551105.
                if (level < 0) {
                    level += 33554432;
                }
                triggerLevels[ch] = level;
                firstPacket[(ch * 4) + 9 + 1] = (byte) ((triggerLevels[ch]) & 0xFF);
                firstPacket[(ch * 4) + 9 + 2] = (byte) ((triggerLevels[ch] >> 8) & 0xFF);
                firstPacket[(ch * 4) + 9 + 3] = (byte) ((triggerLevels[ch] >> 16) & 0xFF);
                firstPacket[(ch * 4) + 9 + 4] = (byte) ((triggerLevels[ch] >> 24) & 0xFF);
            }
        }
        packet = firstPacket;

        return sendRequest(26, packet);
    }

    /**
     * Writes the channel configuration first and drops its result, then sends a length-6 request,
     * then runs the sampling setup with store.fpgaVersion as the board type. The caller gets the
     * length-6 request's result.
     */
    @Override
    final int transferFrame(int index, ChannelSettings2 channelSettings, ScopeSettings scopeSettings, int verticalMode) {
        applyChannelConfig(channelSettings, scopeSettings.timeBaseIndex);
        int timebase = scopeSettings.timeBaseIndex;
        long timeScale = 1;
        if (timebase > 9) {
            switch (timebase) {
                case 10:
                    timeScale = 2;
                    break;
                case 11:
                    timeScale = 5;
                    break;
                case 12:
                    timeScale = 10;
                    break;
                case 13:
                    timeScale = 25;
                    break;
                case 14:
                    timeScale = 50;
                    break;
                case 15:
                    timeScale = 100;
                    break;
                case 16:
                    timeScale = 250;
                    break;
                case 17:
                    timeScale = 500;
                    break;
                case 18:
                    timeScale = 1000;
                    break;
                case 19:
                    timeScale = 2500;
                    break;
                case 20:
                    timeScale = 5000;
                    break;
                case 21:
                    timeScale = 10000;
                    break;
                case 22:
                    timeScale = 25000;
                    break;
                case 23:
                    timeScale = 50000;
                    break;
                case 24:
                    timeScale = 100000;
                    break;
                case 25:
                    timeScale = 250000;
                    break;
                case 26:
                    timeScale = 500000;
                    break;
                case 27:
                    timeScale = 1000000;
                    break;
                case 28:
                    timeScale = 2500000;
                    break;
                case 29:
                    timeScale = 5000000;
                    break;
                case 30:
                    timeScale = 10000000;
                    break;
                case 31:
                    timeScale = 25000000;
                    break;
                case 32:
                    timeScale = 50000000;
                    break;
                case 33:
                    timeScale = 100000000;
                    break;
                case 34:
                    timeScale = 250000000;
                    break;
                case 35:
                case 36:
                    timeScale = 500000000;
                    break;
            }
        }
        long validTimeScalePerDivision = timeScale - 1;

        int result1 = sendRequest(6, new byte[]{});

        configureSampling(scopeSettings.inputBufferSize, scopeSettings.triggerPosition, scopeSettings.timeBaseIndex, this.store.fpgaVersion, verticalMode);
        return result1;
    }

    /**
     * Builds one configuration byte per channel from its flag, volts index and coupling index and
     * sends them in two 8-byte writes, the second keeping only bits 7, 2 and 1. It then runs
     * applyChannelConfig and returns that call's result.
     */
    @Override
    final int applyMeasure(ChannelSettings2 channelSettings, int timebaseIndex) {
        byte[] channelFlags, couplingIndex, triggerMode, tbmod, filterFlag4, filterFlag3, filterFlag2, filterFlag1, channelConfig;

        channelFlags = new byte[4];
        couplingIndex = new byte[4];
        triggerMode = new byte[4];
        tbmod = new byte[4];
        filterFlag4 = new byte[4];
        filterFlag3 = new byte[4];
        filterFlag2 = new byte[4];
        filterFlag1 = new byte[4];
        channelConfig = new byte[4];
        for (int i = 0; i < 4; i++) {
            channelFlags[i] = (byte) (channelSettings.flags[i] ? 1 : 0);
            couplingIndex[i] = (byte) channelSettings.couplingIndex[i];
            triggerMode[i] = 1;
            // tbmod is 1 only for coupling index 0 or a negative index.
            tbmod[i] = (byte) (couplingIndex[i] > 0 ? 0 : 1);
            // Flags 4 and 2 are complements split at volts index 8, and flags 3 and 1 are
            // complements split at index 5, so exactly one flag of each pair is set.
            filterFlag4[i] = (byte) (channelSettings.voltsIndex[i] <= 8 ? 0 : 1);
            filterFlag3[i] = (byte) (channelSettings.voltsIndex[i] <= 5 ? 0 : 1);
            filterFlag2[i] = (byte) (filterFlag4[i] == 0 ? 1 : 0);
            filterFlag1[i] = (byte) (filterFlag3[i] == 0 ? 1 : 0);
        }

        for (int i = 0; i < 4; i++) {
                // Multiplying a 0/1 flag by 0xFF and masking with 1 leaves the flag itself. Bit
                // layout: 7 flag, 6 index above 8, 5 index 8 or below, 4 index above 5, 3 index 5
                // or below, 2 tbmod, 1 always set, 0 clear. Flag set, index 7 and coupling 1 give
                // 0x80 | 0x20 | 0x10 | 0x02 = 0xB2.
                int channelState = (channelFlags[i] * 0xFF) & 0x01;
                channelConfig[i] = (byte) (((channelState << 7) | ((filterFlag4[i] & 0xFF & 0x01) << 6) |
                        ((filterFlag2[i] & 0xFF & 0x01) << 5) |
                        ((filterFlag3[i] & 0xFF & 0x01) << 4) |
                        ((filterFlag1[i] & 0xFF & 0x01) << 3) |
                        ((tbmod[i] & 0xFF & 0x01) << 2) |
                        ((triggerMode[i] & 0xFF & 0x01) << 1)) & 0xFF);
        }

        byte[] packet = new byte[]{8, 0, channelConfig[0], channelConfig[1], channelConfig[2], channelConfig[3], 1, 0};
        sendRequest(8, packet);
        sleepMillis(4L);

        packet[0] = 8;
        packet[1] = 0;

        // Masking with 134 (0x86) keeps bits 7, 2 and 1, so 0xB2 becomes 0x82; byte 6 is still 1
        // from the first packet, and byte 7 becomes 1.
        packet[2] = (byte) ((packet[2] & 0xFF) & 134);
        packet[3] = (byte) ((packet[3] & 0xFF) & 134);
        packet[4] = (byte) ((packet[4] & 0xFF) & 134);
        packet[5] = (byte) ((packet[5] & 0xFF) & 134);
        packet[7] = 1;
        sendRequest(8, packet);
        sleepMillis(50L);

        return applyChannelConfig(channelSettings, timebaseIndex);
    }

    /**
     * Runs the same sampling setup that transferFrame ends with, using store.fpgaVersion as the
     * board type.
     */
    @Override
    final int applySettings(ScopeSettings scopeSettings, int verticalMode) {
        return configureSampling(scopeSettings.inputBufferSize, scopeSettings.triggerPosition, scopeSettings.timeBaseIndex, this.store.fpgaVersion, verticalMode);
    }

    /**
     * Maps an 8-bit level onto the raw scale (level * 200/256 + 28.5, truncated: 128 gives 128,
     * 255 gives 227, 0 gives 28), puts a band of offset on either side, and sends a 26-byte
     * command 7.
     */
    @Override
    final int writeShortValue(short triggerLevel, int offset) {
        int transformedValue = (short) (int) ((triggerLevel & 0xffff) * 200 / 256.0F + 28.5F) & 0xffff;
        byte[] request = new byte[26];
        short updatedValueParam = (short) (transformedValue & 0xffff);
        // lowerThresholdValue is the mapped level plus offset and upperThresholdValue is the level
        // minus it. Both are clamped to 0..228 after the short arithmetic, so level 128 with
        // offset 10 gives 138 and 118.
        short lowerThresholdValue = (short) (updatedValueParam + offset);
        short upperThresholdValue = (short) (updatedValueParam - offset);
        if (lowerThresholdValue < 0) {
            lowerThresholdValue = 0;
        }
        if (lowerThresholdValue > 228) {
            lowerThresholdValue = 228;
        }
        if (upperThresholdValue < 0) {
            upperThresholdValue = 0;
        }
        if (upperThresholdValue > 228) {
            upperThresholdValue = 228;
        }
        request[0] = 7;
        request[1] = 0;
        // Bytes 2-17 repeat the pattern low, low, high, high four times; bytes 18-25 all carry the
        // mapped level.
        byte low = (byte) (lowerThresholdValue & 0xffff & 0xFF);
        request[2] = low;
        request[3] = low;
        byte high = (byte) (upperThresholdValue & 0xffff & 0xFF);
        request[4] = high;
        request[5] = high;
        request[6] = low;
        request[7] = low;
        request[8] = high;
        request[9] = high;
        request[10] = low;
        request[11] = low;
        request[12] = high;
        request[13] = high;
        request[14] = low;
        request[15] = low;
        request[16] = high;
        request[17] = high;
        byte transformed = (byte) (transformedValue & 0xFF);
        request[18] = transformed;
        request[19] = transformed;
        request[20] = transformed;
        request[21] = transformed;
        request[22] = transformed;
        request[23] = transformed;
        request[24] = transformed;
        request[25] = transformed;
        return sendRequest(26, request);
    }

    /**
     * Resets, then reads 1154 bytes with vendor request 162 and value 5632 and decodes them as 577
     * little-endian 16-bit words into values, which must hold at least 577 entries. A failed read
     * leaves the buffer zero, so values become 0; the transfer result is returned.
     */
    @Override
    final int writeShortArray(short[] values, int count) {
        byte[] dataBuffer = new byte[8192];
        resetDevice(1);
        int nTransferred = controlTransfer(1, 162, 5632, dataBuffer, 1154, 10000);
        for (int i = 0; i < 577; i++) {
            values[i] = (short) ((dataBuffer[i * 2] & 0xff) + ((dataBuffer[(i * 2) + 1] & 0xff) << 8));
        }
        return nTransferred;
    }

    /**
     * Looks up a lower/upper calibration pair for a channel, volts index and mode and, for most
     * indices, narrows it around its midpoint. It then interpolates level (0-255) between the two
     * ends and sends the result with the channel bit in a 4-byte packet.
     */
    @Override
    final int writeBlock(short[] calibration, int voltsIndex, short level, int channel, int mode) {
        int offsetIndex;
        // Mode 4 selects column 4, mode 2 column 2, and every other mode column 0.
        if (mode == 4) {
            offsetIndex = 4;
        } else {
            offsetIndex = 0;
        }
        if (mode == 2) {
            offsetIndex = 2;
        }
        if (mode == 1) {
            offsetIndex = 0;
        }

        int row;
        float divisor = 2.0F;
        boolean skipTriggerAdjust = false;
        // Indices 0-2 all use row 5, with divisors 50, 20 and 10. Indices 3, 6 and 9 use rows 5, 8
        // and 11 with divisor 5. Indices 4, 7 and 10 use the same rows with divisor 2. Any other
        // index is its own row, and its pair is used unchanged.
        switch (voltsIndex) {
            case 0:
                row = voltsIndex + 5;
                divisor = 50.0F;
                break;
            case 1:
                row = voltsIndex + 4;
                divisor = 20.0F;
                break;
            case 2:
                row = voltsIndex + 3;
                divisor = 10.0F;
                break;
            case 3:
            case 6:
            case 9:
                row = voltsIndex + 2;
                divisor = 5.0F;
                break;
            case 4:
            case 7:
            case 10:
                row = voltsIndex + 1;
                break;
            default:
                row = voltsIndex;
                skipTriggerAdjust = true;
                break;
        }

        // There are 144 entries per channel and 12 per row; the pair is the entries at index and
        // index + 1.
        int index = channel * 144 + row * 12 + offsetIndex;
        short upper = calibration[index + 1];
        short lower = calibration[index];

        if (!skipTriggerAdjust) {
            int upperValue = upper & 0xffff;
            // Example: lower 1000 and upper 3000 give midpoint 2000 and halfRange 1000; volts
            // index 0 divides by 50, so the step is 20 and the pair narrows to 1980..2020.
            short midpoint = (short) (int) (((lower & 0xffff) + upperValue) / 2.0F + 0.5F);
            int halfRange = upperValue - (midpoint & 0xffff);
            int step;
            if (voltsIndex == 3) {
                step = (int) (halfRange / 5.0 + 0.5);
            } else {
                step = (int) (halfRange / divisor + 0.5F);
            }
            short voltageDiff = (short) step;
            lower = (short) ((midpoint & 0xffff) - (voltageDiff & 0xffff));
            upper = (short) ((midpoint & 0xffff) + (voltageDiff & 0xffff));
        }

        int lowerValue = lower & 0xffff;
        // Linear interpolation on level: with 1980..2020, level 0 gives 1980, 255 gives 2020 and
        // 128 gives 2000.
        short result = (short) (int) (((upper & 0xffff) - lowerValue) / 255.0F * (level & 0xffff) + lowerValue);

        byte channelBit = (byte) (channel == 0 ? 0 : 1 << (channel - 1));
        int triggerScale = result & 0xffff;

        byte[] packet = new byte[]{channelBit, (byte) 0, (byte) (triggerScale & 0xff), (byte) ((triggerScale >> 8) & 0xff)};
        return sendRequest(4, packet);
    }

    /**
     * Derives a start position in the 16-bit counter space from the device counter, the trigger
     * position, both buffer sizes and a productCode/scaleForRange alignment term. It sends that
     * position with syncTimebase, then reads the frame into the enabled channels' arrays, packed
     * in channel order. Returns -1 when readCounter fails, otherwise readWaveform's byte count.
     */
    @Override
    final int uploadBuffers(short[] channelA, short[] channelB, short[] channelC, short[] channelD, ScopeSettings scopeSettings) {
        short[][] sourceBuffers = new short[4][];
        int rangeCode = computeRangeCode(scopeSettings.channelMask, scopeSettings.timeBaseIndex);
        int productCode = productCode(this.store.fpgaVersion);
        double scaleFactor = scaleForRange(scopeSettings.timeBaseIndex, rangeCode);
        double alignedSamples = 0.0d;
        // With a scale of zero or less, the alignment term stays 0; otherwise channelCode is
        // productCode / scale, truncated.
        if (scaleFactor > 0.0d) {
            alignedSamples = productCode / scaleFactor;
        }
        int channelCode = (int) alignedSamples;
        double triggerFraction = scopeSettings.triggerPosition * 1.0d / 100.0d;
        int outputLength = scopeSettings.outputBufferSize;
        int inputLength = scopeSettings.inputBufferSize;

        long uploadStatus = readCounter();
        if (uploadStatus < 0) {
            return -1;
        }
        // syncValue is bits 16-31 of the counter and syncMask is bits 32-47, of which readCounter
        // fills only bits 32-39.
        int syncValue = (int) ((uploadStatus >> 16) & 0xffff);
        long syncMask = (uploadStatus >> 32) & 0xffff;

        short[][] orderedBuffers = new short[4][];
        int channelCount = 0;
        sourceBuffers[0] = channelA;
        sourceBuffers[1] = channelB;
        sourceBuffers[2] = channelC;
        sourceBuffers[3] = channelD;
        for (int ch = 0; ch < 4; ch++) {
            if (((scopeSettings.channelMask >> ch) & 1) > 0) {
                orderedBuffers[channelCount] = sourceBuffers[ch];
                channelCount++;
            }
        }
        // Three enabled channels are transferred as four, so all four arrays are used in channel
        // order; this matches the mode 4 that computeRangeCode gives three channels.
        if (channelCount == 3) {
            System.arraycopy(sourceBuffers, 0, orderedBuffers, 0, 4);
            channelCount = 4;
        }

        // Example: syncValue 10000, 2 channels, trigger at 50%, input 4096 and output 2048 give
        // 10000 - 2 * 3072 = 3856; a negative result wraps once by adding 65536.
        long readChunkLength = (long) (syncValue
                - channelCount * ((1.0d - triggerFraction) * inputLength + triggerFraction * outputLength));
        if (readChunkLength < 0) {
            readChunkLength += 65536;
        }
        // Rounds to the nearest multiple of 8, with ties going down: 3858 becomes 3856, 3860
        // becomes 3856 and 3861 becomes 3864.
        long remainder = readChunkLength % 8;
        if (remainder > 0) {
            if (remainder <= 4) {
                readChunkLength -= remainder;
            } else {
                readChunkLength += 8 - remainder;
            }
        }

        // Subtraction binds before &, so phase is (7 - syncMask) & 7, and syncMask 2 gives 5. Four
        // channels then adjust by -6 or -5, two by -4 to -1, and one by 0 to 7.
        long phase = 7L - syncMask & 7L;
        long phaseAdjust;
        switch (channelCount) {
            case 4:
                phaseAdjust = (1L & phase) - 6L;
                break;
            case 1:
                phaseAdjust = phase & 7L;
                break;
            case 2:
                phaseAdjust = (3L & phase) - 4L;
                break;
            default:
                phaseAdjust = 0L;
                break;
        }
        // A negative result wraps once by 65536 before syncTimebase receives it.
        long counterToSync = readChunkLength + phaseAdjust * channelCount - channelCode * channelCount;
        syncTimebase(counterToSync < 0L ? counterToSync + 65536L : counterToSync);

        // Each packed array must hold outputLength entries rounded up to a whole packet's share
        // (packet size / channelCount), or readWaveform throws ArrayIndexOutOfBoundsException.
        return readWaveform(orderedBuffers, channelCount, outputLength * channelCount);
    }

    /**
     * Sends 10 zero bytes with vendor request 234. Any positive transfer length counts as
     * connected; a -1 from a caught exception or a negative failure value does not.
     */
    @Override
    final boolean isConnected() {
        byte[] request = new byte[10];
        return controlTransfer(0, 234, 0, request, 10, 1000) > 0;
    }

    /**
     * Both probes always run, since each result is stored before the && is evaluated. New firmware
     * sends two 8-length acks; older firmware selects channel 3 and then channel 1.
     */
    @Override
    final boolean isTimeout(long timeout) {
        boolean channel1Selected;
        boolean channel2Selected;
        if (isNewFirmware(this.store.fpgaVersion)) {
            channel1Selected = verifyAck(100000000L, 0);
            channel2Selected = verifyAck(100000000L, 1);
        } else {
            channel1Selected = selectChannel(3);
            channel2Selected = selectChannel(1);
        }
        return channel1Selected && channel2Selected;
    }

    /**
     * New firmware succeeds on an 8-byte ack; older firmware needs a length-6 request to report 6
     * bytes.
     */
    @Override
    final boolean waitForData(long timeout, int mode) {
        if (isNewFirmware(this.store.fpgaVersion)) {
            return verifyAck(100000000L, mode);
        }
        return sendRequest(6, new byte[]{}) == 6;
    }

    /**
     * Either array being null gives false. Otherwise it sends a length-2 request and needs one
     * full packet back (64 bytes, or 512 at high speed). The first two little-endian 32-bit words
     * are counters, and the first is preferred once it reaches 1,000,000.
     */
    @Override
    public final boolean compareArrays(int[] primary, int[] secondary) {
        if (primary != null && secondary != null) {
            int size = 64;
            if (isNewFirmware(this.store.fpgaVersion)) {
                if (sendRequest(2, new byte[2]) != 2) {
                    return false;
                }
                if (isHighSpeed()) {
                    size = 512;
                }
                byte[] dataBuffer = new byte[size];

                if (readBulk(size, dataBuffer) != size) {
                    return false;
                }

                int counter1 = (dataBuffer[0] & 0xff) | ((dataBuffer[1] & 0xff) << 8)
                        | ((dataBuffer[2] & 0xff) << 16) | ((dataBuffer[3] & 0xff) << 24);

                int counter2 = (dataBuffer[4] & 0xff) | ((dataBuffer[5] & 0xff) << 8)
                        | ((dataBuffer[6] & 0xff) << 16) | ((dataBuffer[7] & 0xff) << 24);

                // Only new firmware fills secondary, from bytes 8-11; primary[0] takes counter2
                // while counter1 is below 1,000,000.
                secondary[0] = (dataBuffer[8] & 0xff) | ((dataBuffer[9] & 0xff) << 8)
                        | ((dataBuffer[10] & 0xff) << 16) | ((dataBuffer[11] & 0xff) << 24);

                primary[0] = counter1 >= 1000000 ? counter1 : counter2;
                return true;
            }

            int counter;
            // Older firmware: a failed write or a short read stores -1 in primary[0] and returns
            // false, and secondary is left untouched.
            if (sendRequest(2, new byte[2]) == 2) {
                if (isHighSpeed()) {
                    size = 512;
                }
                byte[] dataBuffer = new byte[size];
                if (readBulk(size, dataBuffer) == size) {
                    int counter1 = (dataBuffer[0] & 0xff) | ((dataBuffer[1] & 0xff) << 8)
                            | ((dataBuffer[2] & 0xff) << 16) | ((dataBuffer[3] & 0xff) << 24);

                    counter = (dataBuffer[4] & 0xff) | ((dataBuffer[5] & 0xff) << 8)
                            | ((dataBuffer[6] & 0xff) << 16) | ((dataBuffer[7] & 0xff) << 24);
                    if (counter1 >= 1000000) {
                        counter = counter1;
                    }
                } else {
                    counter = -1;
                }
            } else {
                counter = -1;
            }

            primary[0] = counter;

            if (-1 != primary[0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends command 12 three times and stores the FPGA version, taken little-endian from the first
     * two reply bytes, in store. It then loads device data and a 4-byte version string and runs
     * five 8-byte initialisation writes. Returns the byte count of the second write.
     */
    @Override
    final int getDeviceState() {
        byte[] resetCommand = {12, 0};
        for (int i = 0; i < 3; i++) {
            sendRequest(2, resetCommand);
        }
        int packetSize;
        if (isHighSpeed()) {
            packetSize = 512;
        } else {
            packetSize = 64;
        }
        byte[] bulkBuffer = new byte[packetSize];
        readBulk(packetSize, bulkBuffer);

        int fpgaVersion = (bulkBuffer[0] & 0xff) + ((bulkBuffer[1] & 0xff) << 8);
        this.store.fpgaVersion = fpgaVersion;

        String.format("", Integer.valueOf(fpgaVersion));

        // Fills the first 71 bytes of store.data; readHardwareId later reads bytes 14-19 and
        // getSettingsMap reads bytes 34-41.
        controlTransfer(1, 162, 5504, this.store.data, 71, 1000);
        byte[] dataBuffer = new byte[8];
        byte[] versionBytes = new byte[4];
        controlTransfer(1, 227, 5616, versionBytes, 4, 1000);
        // Each version byte holds two BCD digits
        for (int i = 0; i < 8; i++) {
            // Example: bytes 0x12 0x34 0x56 0x78 give "12345678"; a nibble above 9 lands past '9'
            // in ASCII, so 0xA gives ':'.
            if (i % 2 == 0) {
                dataBuffer[i] = (byte) (((versionBytes[i / 2] & 0xff) >> 4) + 48);
            } else {
                dataBuffer[i] = (byte) ((versionBytes[(i - 1) / 2] & 0x0f) + 48);
            }
        }
        this.store.driverVersion = new String(dataBuffer);
        byte[] initArray1 = new byte[8];
        // The first write sends eight zero bytes. The second uses the [8, 0, ..., 4, 0] register
        // layout with selector 51 and value 3, and its count becomes the return value.
        sendRequest(8, initArray1);
        sleepMillis(2L);

        initArray1[0] = 8;
        initArray1[1] = 0;
        initArray1[2] = 0;
        initArray1[3] = 3;
        initArray1[4] = 0;
        initArray1[5] = 51;
        initArray1[6] = 4;
        initArray1[7] = 0;
        int initData = sendRequest(8, initArray1);

        // A fresh zeroed array means the remaining three writes have bytes 0-2 and 6-7 at zero.
        // Bytes 3-5 are zero in the first of them, then 40, 0xF1, 15, then 18, 56, 1, with 2 ms
        // and 15 ms pauses before each.
        initArray1 = new byte[8];
        sleepMillis(2L);
        sendRequest(8, initArray1);

        initArray1[3] = 40;
        initArray1[4] = -15;
        initArray1[5] = 15;
        sleepMillis(2L);
        sendRequest(8, initArray1);

        initArray1[3] = 18;
        initArray1[4] = 56;
        initArray1[5] = 1;
        sleepMillis(15L);
        sendRequest(8, initArray1);
        return initData;
    }

    @Override
    final int getChannelValue(int channel) {
        byte[] request = new byte[0];
        return sendRequest(4, request);
    }

    /**
     * Encodes count words little-endian into an 8192-byte buffer, so count must not exceed 4096,
     * adding 5 to each word except index 576; 100 becomes 105, bytes 0x69 0x00. The buffer is
     * written with vendor request 162 and value 5632, the same pair writeShortArray reads from,
     * and that read does not subtract the 5.
     */
    @Override
    final int readShortArray(short[] values, int count) {
        byte[] dataBuffer = new byte[8192];

        for (int i = 0; i < count; i++) {
            if (i != 576) {
                dataBuffer[(i * 2)] = (byte) ((values[i] & 0xffff) + 5);
                dataBuffer[(i * 2) + 1] = (byte) (((values[i] & 0xffff) + 5) >> 8);
            } else {
                dataBuffer[(i * 2)] = (byte) (values[i] & 0xffff);
                dataBuffer[(i * 2) + 1] = (byte) ((values[i] & 0xffff) >> 8);
            }
        }
        int length = count << 1;
        return controlTransfer(0, 162, 5632, dataBuffer, length, 10000);
    }

    /**
     * Scrolling fetch: measures how far the device counter has moved since scopeSettings.timestamp
     * and fetches up to one frame of new samples. It advances timestamp and offsetValue, then
     * shifts each used caller array left and appends the new samples at its end. Returns
     * readWaveform's byte count, or 0 when nothing was read.
     */
    @Override
    final int downloadBuffers(short[] channelA, short[] channelB, short[] channelC, short[] channelD, ScopeSettings scopeSettings) {
        short[][] sourceBuffers;
        int activeChannels;
        int loadedSampleCount;
        int baseOffset;

        baseOffset = scopeSettings.offsetValue;

        activeChannels = 0;
        for (int ch = 0; ch < 4; ch++) {
            if ((scopeSettings.channelMask >> ch & 1) > 0) {
                activeChannels++;
            }
        }
        // Three channels are treated as four, as in uploadBuffers; output gets arrays only for the
        // first activeChannels slots.
        if (activeChannels == 3) {
            activeChannels = 4;
        }

        short[][] output = new short[4][];
        for (int k = 0; k < activeChannels; k++) {
            output[k] = new short[scopeSettings.outputBufferSize];
        }

        sourceBuffers = new short[][]{channelA, channelB, channelC, channelD};

        int frameSize = scopeSettings.outputBufferSize;

        int start = scopeSettings.offsetValue;
        if (start == 1) {
            start = 0;
        }

        // The int cast happens before the shift, so this is bits 16-31 of the counter; a -1 from
        // readCounter becomes 65535.
        int endIndex = (int) readCounter() >> 16 & 0xffff;
        long counter = endIndex;

        long delta;
        // Elapsed count in the 16-bit counter space: timestamp 60000 and counter 1000 give 65536 +
        // 1000 - 60000 = 6536.
        if (counter >= scopeSettings.timestamp) {
            delta = counter - scopeSettings.timestamp;
        } else {
            delta = (65536 + endIndex) - scopeSettings.timestamp;
        }
        int fetchedSamples = (int) delta;

        short[][] working = new short[4][];
        int workingCount = 0;
        for (int ch = 0; ch < 4; ch++) {
            if ((scopeSettings.channelMask >> ch & 1) > 0) {
                working[workingCount] = output[ch];
                workingCount++;
            }
        }
        if (workingCount == 3) {
            workingCount = 4;
        }

        // working ends up holding the same four references as output, so readWaveform fills
        // output[0] to output[workingCount-1] directly.
        for (int i = 0; i < 4; i++) {
            working[i] = output[i];
        }

        // Rounds down to a whole number of samples per channel. A mask with no channel in bits 0-3
        // makes workingCount 0, and this % throws ArithmeticException.
        int downloadLengthRequested = fetchedSamples - (fetchedSamples % workingCount);

        if (downloadLengthRequested <= 1) {
            loadedSampleCount = 0;
        } else {
            // periodCount 1 marks a priming call: it stores the counter as the new timestamp, sets
            // periodCount to 0 and reads nothing, so the next call measures from this point.
            if (scopeSettings.periodCount != 1) {
                int downloadLength = frameSize * workingCount;
                // At most one frame per channel is read. With 2 channels, a 2048-sample frame and
                // 6536 pending, the length is capped at 4096 and endIndex becomes timestamp +
                // 4096, wrapped below 65536.
                if (downloadLengthRequested > downloadLength) {
                    endIndex = (int) (scopeSettings.timestamp + downloadLength);
                    if (endIndex > 65535) {
                        endIndex -= 65536;
                    }
                } else {
                    downloadLength = downloadLengthRequested;
                }
                int phaseOffset = downloadLength % 2;
                syncTimebase(scopeSettings.timestamp);
                // An odd length reduces the per-channel count by one and sets the stored timestamp
                // one lower.
                int totalSamplesPerChannel = (downloadLength / workingCount) - phaseOffset;
                loadedSampleCount = readWaveform(working, workingCount, totalSamplesPerChannel * workingCount);
                if (scopeSettings.timestamp > 65535) {
                    scopeSettings.timestamp -= 65535;
                }
                // The stored timestamp is endIndex minus phaseOffset, and offsetValue grows by the
                // samples read per channel, counting from 0 when it was 1.
                scopeSettings.timestamp = endIndex - phaseOffset;
                scopeSettings.offsetValue = start + totalSamplesPerChannel;
            } else {
                scopeSettings.periodCount = 0;
                scopeSettings.timestamp = counter;
                loadedSampleCount = 0;
            }
        }

        // The window scroll: with outputBufferSize 2048 and transferOffset 500, samples 500-2047
        // move to 0-1547 and the first 500 new samples fill 1548-2047. System.arraycopy copies
        // overlapping ranges as if through a temporary copy. A transferOffset above
        // outputBufferSize makes the length negative, and arraycopy throws.
        int transferOffset = scopeSettings.offsetValue - baseOffset;
        for (int ch = 0; ch < 4; ch++) {
            if (((scopeSettings.channelMask >> ch) & 1) > 0 || activeChannels == 4) {
                System.arraycopy(sourceBuffers[ch], transferOffset, sourceBuffers[ch], 0, scopeSettings.outputBufferSize - transferOffset);
            }
        }

        int outputIndex = 0;
        // New samples are taken from output in packed order, so the k-th used channel receives
        // output[k].
        for (int ch = 0; ch < 4; ch++) {
            if (((scopeSettings.channelMask >> ch) & 1) > 0 || activeChannels == 4) {
                System.arraycopy(output[outputIndex], 0, sourceBuffers[ch], scopeSettings.outputBufferSize - transferOffset, transferOffset);
                outputIndex++;
            }
        }

        return loadedSampleCount;
    }

    /**
     * Sends a length-2 request and returns the first two bytes of the next packet, little-endian;
     * a failed read leaves the buffer zero, so the result is 0.
     */
    @Override
    final int getStatusCode() {
        byte[] buffer = new byte[0];
        sendRequest(2, buffer);
        if (isHighSpeed()) {
            buffer = new byte[512];
        } else {
            buffer = new byte[64];
        }
        int nTransferred = readBulk(buffer.length, buffer);
        if (nTransferred < 0) {
            new StringBuilder().append(nTransferred);
        }

        return (buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8);
    }

    /**
     * Resets, then reads count words (2*count bytes) with vendor request 162 and value 6912 and
     * decodes them little-endian into values. A zero or negative result is returned with values
     * untouched.
     */
    @Override
    final int checkBuffer(short[] values, int count) {
        byte[] dataBuffer = new byte[8192];
        resetDevice(1);
        int nTransferred = controlTransfer(1, 162, 6912, dataBuffer, count << 1, 1000);
        if (nTransferred <= 0) {
            return nTransferred;
        }
        for (int i = 0; i < count; i++) {
            values[i] = (short) (((dataBuffer[(i * 2) + 1] & 0xff) << 8) + (255 & dataBuffer[i * 2]));
        }
        return nTransferred;
    }

    /**
     * Builds a map from the cached store: the driver version string, the FPGA version in decimal,
     * the first 5 hardware ID bytes, and store.data[34..41] as the serial. 0xFF bytes in either
     * source come out as zero characters, and both strings use the platform default charset.
     */
    @Override
    final Map getSettingsMap() {
        Map map = new HashMap();
        map.put("Driver Version", this.store.driverVersion);
        map.put("FPGA Version", String.format("%d", new Object[]{Integer.valueOf(this.store.fpgaVersion)}));

        byte[] pcbVersion = new byte[6];
        readHardwareId(pcbVersion);
        map.put("PCB Version", new String(pcbVersion, 0, 5));

        byte[] productSerialBuffer = new byte[8];
        for (int i = 0; i < 8; i++) {
            if ((this.store.data[i + 34] & 0xff) != 255) {
                productSerialBuffer[i] = this.store.data[i + 34];
            }
        }

        map.put("Product SN", new String(productSerialBuffer));
        return map;
    }
}
