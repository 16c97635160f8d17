/*
 * Stands in for a USB scope: open, capture, offsets, counter and calibration do nothing, and
 * updateSettings only calls notifySettingsChanged. generateDemoSignals starts a
 * SimulatedAcquisition thread. startAutoset queues a request in pendingCallbacks, and
 * handlePendingRequest later takes it and starts the autoset controller.
 */
package com.garnovo.ht6000api;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

public class DemoDevice extends GarnovoDevice {
	private Thread demoThread;
	double demoSampleRate = 50000.0;
	private double demoPhase = 0.0;
	double demoNoiseLevel = 0.2;
	private double demoPhaseOffset = 0.0;

	static double getDemoPhase(DemoDevice device) {
		return device.demoPhase;
	}

	static double getDemoOffset(DemoDevice device) {
		return device.demoPhaseOffset;
	}

	// Takes the oldest queued request and runs it.
	static void handlePendingRequest(DemoDevice device) {
		// The queue must not be empty, as get(0) on an empty list throws
		// IndexOutOfBoundsException.
		ValueRange request = (ValueRange) device.pendingCallbacks.get(0);
		device.pendingCallbacks.remove(0);
		// Only the type mapped to 1 starts an autoset; other requests are dropped.
		switch (RequestSwitchMap.requestTypes[request.type - 1]) {
			case 1:
				device.getAutosetController().start();
				break;
			default:
				break;
		}
	}

	@Override
	final void startCapture() {
	}

	@Override
	final void setChannelOffset(int offset, int channelIndex) {
	}

	@Override
	public void generateDemoSignals() {
		this.demoThread = new SimulatedAcquisition(this, "Demo Signals");
		this.demoThread.start();
	}

	/**
	 * ordinal plus one gives a decade and a 1, 2 or 5 digit, e.g. ordinal 10 gives 5000, so 2.5E11
	 * / 5000 = 5.0E7. Up to ordinal 7 decimation alone decides: 4 gives 2.5E8, 2 gives 5.0E8,
	 * others 1.0E9, with ordinal 7 capped at 5.0E8.
	 */
	@Override
	public double getSampleRate() {
		double stepDigit;
		int ordinal = getTimeBase().ordinal();
		int decade = (ordinal + 1) / 3;
		switch ((ordinal + 1) % 3) {
			case 0:
				stepDigit = 1.0;
				break;
			case 1:
				stepDigit = 2.0;
				break;
			default:
				stepDigit = 5.0;
				break;
		}
		double stepValue = stepDigit * Math.pow(10.0d, decade);
		int decimation = getDecimation();
		if (ordinal > 7) {
			return 2.5E11d / stepValue;
		}
		if (ordinal != 7) {
			if (decimation == 4) {
				return 2.5E8d;
			}
			return decimation != 2 ? 1.0E9d : 5.0E8d;
		}
		return decimation != 4 ? 5.0E8d : 2.5E8d;
	}

	@Override
	public void open(UsbDeviceConnection usbDeviceConnection, UsbInterface usbInterface) {
	}

	@Override
	public void startAutoset() {
		ValueRange valueRange = new ValueRange(Bootstrap.AUTOSET);
		synchronized (this.pendingCallbacks) {
			this.pendingCallbacks.add(valueRange);
		}
	}

	@Override
	public void startCounter() {
	}

	@Override
	public void startSelfCalibration(int[] channels) {
	}

	@Override
	public void updateSettings() {
		notifySettingsChanged();
	}
}
