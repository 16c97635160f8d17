/*
 * Keeps one device's FFT options and runs the spectrum computation through the native ht_fft call.
 * computeFft reads the chosen channel's samples and valid length from the device and passes the
 * sample rate, a slow-timebase flag, the window ordinal and a decibel flag. The results go into a
 * 2048-entry spectrum array and a six-entry outputs array, both created once and reused on every
 * call. getScaleValue turns the vertical scale into a per-division number for drawing.
 */
package com.garnovo.ht6000api;

import com.garnovo.ht6000api.format.TimeBaseTable;
import com.garnovo.ht6000api.ht6000.FftUnit;
import com.garnovo.ht6000api.ht6000.FftVerticalScale;
import com.garnovo.ht6000api.ht6000.FftWindow;
import com.garnovo.ht6000api.ht6000.TimeBase;

final class FftSettings {
	private FftWindow window;
	private FftUnit unit;
	private FftVerticalScale verticalScale;
	private GarnovoDevice device;
	private boolean enabled;
	private int sourceChannel;
	private double[] spectrum;
	private double[] outputs;
	private final int channelCount = 6;
	private int fftSize = 2048;
	/**
	 * Starts at 128 and is only stored and returned here.
	 */
	private int zeroLevel;

	FftSettings(GarnovoDevice garnovoDevice) {
		this.device = garnovoDevice;
		this.outputs = new double[6];
		this.spectrum = new double[this.fftSize];
		this.enabled = false;
		this.sourceChannel = 0;
		this.window = FftWindow.Rectangle;
		this.unit = FftUnit.Vrms;
		this.verticalScale = FftVerticalScale.VerticalS1mV;
		this.zeroLevel = 128;
	}

	/**
	 * Not checked here, but computeFft uses it as an index into the device's channel array, so it
	 * must be within that array's length.
	 */
	public final void setSourceChannel(int sourceChannel) {
		this.sourceChannel = sourceChannel;
	}

	public final void setUnit(FftUnit fftUnit) {
		this.unit = fftUnit;
	}

	final void setVerticalScale(FftVerticalScale fftVerticalScale) {
		this.verticalScale = fftVerticalScale;
	}

	public final void setWindow(FftWindow fftWindow) {
		this.window = fftWindow;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final int getSourceChannel() {
		return this.sourceChannel;
	}

	public final void setZeroLevel(int zeroLevel) {
		this.zeroLevel = zeroLevel;
	}

	final void computeFft() {
		// When disabled, the spectrum array keeps whatever the last enabled run left in it.
		if (!this.enabled) {
			return;
		}
		short[] samples = this.device.getChannels()[this.sourceChannel].getSamples();
		int validLength = this.device.getChannels()[this.sourceChannel].getValidLength();
		// Is 1 only when the current timebase is strictly slower than Tdiv2us, compared in seconds
		// per division; Tdiv2us itself and anything faster give 0.
		int slowTimeBase = TimeBaseTable.getSeconds(this.device.getTimeBase()) > TimeBaseTable.getSeconds(TimeBase.Tdiv2us) ? 1 : 0;
		int useDecibels = this.unit == FftUnit.dBrms ? 1 : 0;
		// The window is sent as its enum ordinal, so reordering FftWindow changes which number
		// ht_fft receives.
		GarnovoNative.ht_fft(samples, validLength, this.device.getSampleRate(), slowTimeBase, this.spectrum, this.fftSize, this.outputs, this.window.ordinal(), useDecibels, 1.0);
	}

	/**
	 * For Vrms the result is millivolts per division, e.g. VerticalS500mV gives 500.0 and
	 * VerticalS1V gives 1000.0; for any other unit the dB scales give their dB value. A scale from
	 * the other family, such as a dB scale while the unit is Vrms, falls to default and gives 0.0.
	 */
	final double getScaleValue() {
		if (this.unit == FftUnit.Vrms) {
			switch (this.verticalScale) {
				case VerticalS1mV: {
					return 1.0;
				}
				case VerticalS2mV: {
					return 2.0;
				}
				case VerticalS5mV: {
					return 5.0;
				}
				case VerticalS10mV: {
					return 10.0;
				}
				case VerticalS20mV: {
					return 20.0;
				}
				case VerticalS50mV: {
					return 50.0;
				}
				case VerticalS100mV: {
					return 100.0;
				}
				case VerticalS200mV: {
					return 200.0;
				}
				case VerticalS500mV: {
					return 500.0;
				}
				case VerticalS1V: {
					return 1000.0;
				}
				case VerticalS2V: {
					return 2000.0;
				}
				case VerticalS5V: {
					return 5000.0;
				}
				default: {
					break;
				}
			}
			return 0.0;
		}
		switch (this.verticalScale) {
			case VerticalS1dB: {
				return 1.0;
			}
			case VerticalS2dB: {
				return 2.0;
			}
			case VerticalS5dB: {
				return 5.0;
			}
			case VerticalS10dB: {
				return 10.0;
			}
			case VerticalS20dB: {
				return 20.0;
			}
			case VerticalS50dB: {
				return 50.0;
			}
			case VerticalS100dB: {
				return 100.0;
			}
			default: {
				break;
			}
		}
		return 0.0;
	}

	/**
	 * Returns the same array that computeFft passes to ht_fft, not a copy.
	 */
	final double[] getSpectrum() {
		return this.spectrum;
	}

	public final int getFftSize() {
		return this.fftSize;
	}

	public final FftWindow getWindow() {
		return this.window;
	}

	public final FftUnit getUnit() {
		return this.unit;
	}

	final FftVerticalScale getVerticalScale() {
		return this.verticalScale;
	}

	public final int getZeroLevel() {
		return this.zeroLevel;
	}
}
