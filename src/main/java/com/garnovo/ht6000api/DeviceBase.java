package com.garnovo.ht6000api;

import java.util.Map;

abstract class DeviceBase {
	DataPacket store;

	DeviceBase() {
		this.store = new DataPacket();
	}

	/**
	 * Range indices up to 7 return i2 itself; 8 to 35 follow a 4, 8, 20 pattern per decade;
	 * anything else returns 1.
	 */
	static double scaleForRange(int i, int i2) {
		double d;
		if (i <= 7) {
			return i2;
		}
		switch (i) {
			case 8:
				d = 4.0;
				break;
			case 9:
				d = 8.0;
				break;
			case 10:
				d = 20.0;
				break;
			case 11:
				d = 40.0;
				break;
			case 12:
				d = 80.0;
				break;
			case 13:
				d = 200.0;
				break;
			case 14:
				d = 400.0;
				break;
			case 15:
				d = 800.0;
				break;
			case 16:
				d = 2000.0;
				break;
			case 17:
				d = 4000.0;
				break;
			case 18:
				d = 8000.0;
				break;
			case 19:
				d = 20000.0;
				break;
			case 20:
				d = 40000.0;
				break;
			case 21:
				d = 80000.0;
				break;
			case 22:
				d = 200000.0;
				break;
			case 23:
				d = 400000.0;
				break;
			case 24:
				d = 800000.0;
				break;
			case 25:
				d = 2000000.0;
				break;
			case 26:
				d = 4000000.0;
				break;
			case 27:
				d = 8000000.0;
				break;
			case 28:
				d = 20000000.0;
				break;
			case 29:
				d = 40000000.0;
				break;
			case 30:
				d = 80000000.0;
				break;
			case 31:
				d = 200000000.0;
				break;
			case 32:
				d = 400000000.0;
				break;
			case 33:
				d = 800000000.0;
				break;
			case 34:
				d = 2000000000.0;
				break;
			case 35:
				d = 4000000000.0;
				break;
			default:
				d = 1.0;
				break;
		}
		return d;
	}

	/**
	 * Only the low 16 bits are compared; two codes give 246 and every other value 230.
	 */
	static int productCode(int i) {
		switch (i & 65535) {
			case 40970:
			case 40971:
				return 246;
			default:
				return 230;
		}
	}

	abstract int applyMeasure(ChannelSettings2 channelSettings2, int i);

	abstract int applySettings(ScopeSettings scopeSettings, int i);

	abstract boolean compareArrays(int[] iArr, int[] iArr2);

	abstract int configureCapture(int i, int i2, int i3, int i4, int i5);

	abstract int downloadBuffers(short[] sArr, short[] sArr2, short[] sArr3, short[] sArr4, ScopeSettings scopeSettings);

	abstract int getChannelValue(int i);

	abstract int getDeviceState();

	abstract Map getSettingsMap();

	abstract int getStatusCode();

	abstract boolean isConnected();

	abstract boolean isTimeout(long j);

	abstract int readChannelData(int i, int i2);

	abstract int readSamples(int i, int i2, short[] sArr, int[] iArr, int[] iArr2);

	abstract int readShortArray(short[] sArr, int i);

	abstract int readStatus(int i);

	abstract int transferFrame(int i, ChannelSettings2 channelSettings2, ScopeSettings scopeSettings, int i2);

	abstract int uploadBuffers(short[] sArr, short[] sArr2, short[] sArr3, short[] sArr4, ScopeSettings scopeSettings);

	abstract int writeShortArray(short[] sArr, int i);

	abstract int writeShortValue(short s, int i);

	abstract int checkBuffer(short[] sArr, int i);

	abstract int writeBlock(short[] sArr, int i, short s, int i2, int i3);

	abstract int writeChannelData(int i, int i2, int i3);

	abstract boolean waitForData(long j, int i);
}
