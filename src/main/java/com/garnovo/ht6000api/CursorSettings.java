/*
 * Holds one device's cursor state: the source it reads, whether that source is the FFT output,
 * whether it is shown, and how it measures. Only setSource checks its input. The measure type
 * starts as CROSS and the source starts at 0.
 */
package com.garnovo.ht6000api;

import com.garnovo.ht6000api.ht6000.HtCursorMeasureType;

final class CursorSettings {
	private GarnovoDevice device;
	private int source = 0;
	private boolean fftSource = false;
	private boolean enabled;
	private HtCursorMeasureType measureType;

	CursorSettings(GarnovoDevice garnovoDevice) {
		this.device = garnovoDevice;
		this.measureType = HtCursorMeasureType.CROSS;
	}

	/**
	 * Values outside 0 to 3 throw IllegalArgumentException before anything is stored, so getSource
	 * always returns a value in that range.
	 */
	final void setSource(int source) {
		if (source < 0) {
			throw new IllegalArgumentException("source cannot be less than 0");
		}
		if (source > 3) {
			throw new IllegalArgumentException("source cannot be greater than 3");
		}
		this.source = source;
	}

	public final void setMeasureType(HtCursorMeasureType htCursorMeasureType) {
		this.measureType = htCursorMeasureType;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	final int getSource() {
		return this.source;
	}

	final void setFftSource(boolean fftSource) {
		this.fftSource = fftSource;
	}

	public final HtCursorMeasureType getMeasureType() {
		return this.measureType;
	}

	final boolean isFftSource() {
		return this.fftSource;
	}
}
