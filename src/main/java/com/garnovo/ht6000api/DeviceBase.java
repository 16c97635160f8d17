/*
 * Base for device back ends: holds a DataPacket store and two static lookups, one scaling by time
 * base index and one mapping a version value to a product code. The rest are abstract hooks for
 * settings transfer, buffer upload and download, status reads and waits that each subclass
 * implements.
 */
package com.garnovo.ht6000api;

import java.util.Map;

abstract class DeviceBase {
	DataPacket store;

	/**
	 * Java runs this before a subclass constructor body, so store is set whenever subclass code
	 * starts.
	 */
	DeviceBase() {
		this.store = new DataPacket();
	}

	/**
	 * Time base indices up to 7 return decimation itself; 8 to 35 follow a 4, 8, 20 pattern per decade;
	 * anything else returns 1.
	 */
	static double scaleForRange(int timebaseIndex, int decimation) {
		// From index 8 the scale doubles, doubles, then grows 2.5 times, e.g. 11 gives 40 and 34
		// gives 2e9; a negative index takes the first branch and returns decimation.
		double scale;
		if (timebaseIndex <= 7) {
			return decimation;
		}
		switch (timebaseIndex) {
			case 8:
				scale = 4.0;
				break;
			case 9:
				scale = 8.0;
				break;
			case 10:
				scale = 20.0;
				break;
			case 11:
				scale = 40.0;
				break;
			case 12:
				scale = 80.0;
				break;
			case 13:
				scale = 200.0;
				break;
			case 14:
				scale = 400.0;
				break;
			case 15:
				scale = 800.0;
				break;
			case 16:
				scale = 2000.0;
				break;
			case 17:
				scale = 4000.0;
				break;
			case 18:
				scale = 8000.0;
				break;
			case 19:
				scale = 20000.0;
				break;
			case 20:
				scale = 40000.0;
				break;
			case 21:
				scale = 80000.0;
				break;
			case 22:
				scale = 200000.0;
				break;
			case 23:
				scale = 400000.0;
				break;
			case 24:
				scale = 800000.0;
				break;
			case 25:
				scale = 2000000.0;
				break;
			case 26:
				scale = 4000000.0;
				break;
			case 27:
				scale = 8000000.0;
				break;
			case 28:
				scale = 20000000.0;
				break;
			case 29:
				scale = 40000000.0;
				break;
			case 30:
				scale = 80000000.0;
				break;
			case 31:
				scale = 200000000.0;
				break;
			case 32:
				scale = 400000000.0;
				break;
			case 33:
				scale = 800000000.0;
				break;
			case 34:
				scale = 2000000000.0;
				break;
			case 35:
				scale = 4000000000.0;
				break;
			default:
				scale = 1.0;
				break;
		}
		return scale;
	}

	/**
	 * Only the low 16 bits count, e.g. 106506 masks to 40970 and gives 246; any value other than
	 * 40970 or 40971 gives 230.
	 */
	static int productCode(int fpgaVersion) {
		switch (fpgaVersion & 65535) {
			case 40970:
			case 40971:
				return 246;
			default:
				return 230;
		}
	}

	/**
	 * No defaults exist here, so each concrete device must define every one of these hooks.
	 */
	abstract int applyMeasure(ChannelSettings2 channelSettings, int timebaseIndex);

	abstract int applySettings(ScopeSettings scopeSettings, int verticalMode);

	abstract boolean compareArrays(int[] primary, int[] secondary);

	abstract int configureCapture(int timeBaseCode, int channelMask, int triggerSource, int triggerMode, int decimation);

	abstract int downloadBuffers(short[] channelA, short[] channelB, short[] channelC, short[] channelD, ScopeSettings scopeSettings);

	abstract int getChannelValue(int channel);

	abstract int getDeviceState();

	abstract Map getSettingsMap();

	abstract int getStatusCode();

	abstract boolean isConnected();

	abstract boolean isTimeout(long timeout);

	abstract int readChannelData(int value, int channel);

	abstract int readSamples(int channelMask, int timebase, short[] calibration, int[] voltsIndex, int[] levels);

	abstract int readShortArray(short[] values, int count);

	abstract int readStatus(int mode);

	abstract int transferFrame(int index, ChannelSettings2 channelSettings, ScopeSettings scopeSettings, int verticalMode);

	abstract int uploadBuffers(short[] channelA, short[] channelB, short[] channelC, short[] channelD, ScopeSettings scopeSettings);

	abstract int writeShortArray(short[] values, int count);

	abstract int writeShortValue(short triggerLevel, int offset);

	abstract int checkBuffer(short[] values, int count);

	abstract int writeBlock(short[] calibration, int voltsIndex, short level, int channel, int mode);

	abstract int writeChannelData(int value, int channel, int mode);

	abstract boolean waitForData(long timeout, int mode);
}
