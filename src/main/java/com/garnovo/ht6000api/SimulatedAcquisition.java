/*
 * Generates synthetic samples for a DemoDevice on its own thread, looping until the device reports
 * itself closed. Each pass first blocks while the device is paused, then handles one pending
 * callback and restarts the loop if any are queued. Only when none are queued and the device is
 * running does it fill every channel under the samples lock: even channels get a sine, odd
 * channels a square wave, built from the device's demo noise level, offset, phase and rate.
 * Derived results are then recomputed and one waiter is woken, autoset steps and listeners are
 * notified, and the thread sleeps about 100 ms.
 */
package com.garnovo.ht6000api;

import com.garnovo.ht6000api.format.TimeBaseTable;
import com.garnovo.ht6000api.format.VoltsScale;
import com.garnovo.ht6000api.ht6000.AttenuationFactor;

import java.util.Random;

final class SimulatedAcquisition extends Thread {
	private DemoDevice device;

	SimulatedAcquisition(DemoDevice device, String name) {
		super(name);
		this.device = device;
	}

	@Override
	public final void run() {
		Random random = new Random();
		random.nextInt(628);
		// A single buffer is shared by all channels; each channel's loop writes getMemoryDepth()
		// entries into it, so the memory depth must not exceed 4096.
		byte[] byteSamples = new byte[4096];
		while (true) {
			// isPaused is re-checked after every wakeup, so whoever resumes must clear the pause
			// state and notify on getPauseLock(); an interrupt is printed and the wait continues.
			synchronized (this.device.getPauseLock()) {
				while (this.device.isPaused()) {
					try {
						this.device.getPauseLock().wait();
					}
					catch (InterruptedException interruptedException) {
						interruptedException.printStackTrace();
					}
				}
			}
			synchronized (this.device.getOpenLock()) {
				if (this.device.isClosed()) {
					return;
				}
			}
			// Pending requests take priority over new samples: continue jumps back to the pause
			// check and skips the 100 ms wait, so queued requests drain back to back.
			synchronized (this.device.pendingCallbacks) {
				if (!this.device.pendingCallbacks.isEmpty()) {
					DemoDevice.handlePendingRequest(this.device);
					continue;
				}
			}
			if (this.device.isRunning()) {
				synchronized (this.device.getSamplesLock()) {
					for (int channelIndex = 0; channelIndex < this.device.getChannels().length; ++channelIndex) {
						Channel channel = this.device.getChannels()[channelIndex];
						double offsetFactor;
						double gain;
						// DC keeps both offset and signal, GND zeroes both so the trace sits at
						// the channel level, and any other coupling drops the offset but keeps the
						// signal.
						switch (channel.getInputCoupling()) {
							case DC: {
								offsetFactor = 1.0;
								gain = 1.0;
								break;
							}
							case GND: {
								offsetFactor = 0.0;
								gain = 0.0;
								break;
							}
							default: {
								offsetFactor = 0.0;
								gain = 1.0;
								break;
							}
						}
						// Converts volts to ADC counts, taking 31 counts to equal the full scale
						// of the channel's volts-per-division at X1, so amplitude and offset below
						// are in counts.
						double scale = 31.0 / VoltsScale.getFullScale(channel.getVoltsPerDivision(), AttenuationFactor.X1);
						double amplitude = this.device.demoNoiseLevel * scale;
						double offset = offsetFactor * DemoDevice.getDemoOffset(this.device) * scale;
						if (channelIndex % 2 == 0) {
							// Even channels get a sine wave
							for (int sampleIndex = 0; sampleIndex < this.device.getMemoryDepth(); ++sampleIndex) {
								// The timebase is divided by 250, which gives 250 samples per
								// division; with 1 ms/div, sample 500 lands at 2 ms.
								double time = sampleIndex * TimeBaseTable.getSeconds(this.device.getTimeBase()) / 250.0;
								double value = (Math.sin(this.device.demoSampleRate * 6.283185307179586 * time + DemoDevice.getDemoPhase(this.device)) * amplitude + offset) * gain;
								value = value + channel.getLevel();
								// Adds 0 or 1 count of noise, truncates to int and clamps to
								// 0..255 before narrowing to a byte.
								int sample = (int)(value + random.nextInt(2));
								byteSamples[sampleIndex] = (byte)Math.min(Math.max(sample, 0), 255);
							}
							channel.fillSamplesFromBytes(byteSamples);
						} else {
							// Odd channels get a square wave
							for (int sampleIndex = 0; sampleIndex < this.device.getMemoryDepth(); ++sampleIndex) {
								double time = sampleIndex * TimeBaseTable.getSeconds(this.device.getTimeBase()) / 250.0;
								double value;
								// Only the sign of the sine is used, so GND coupling (gain 0)
								// gives signum 0 and always takes the low branch, at the level.
								if (Math.signum(gain * amplitude * Math.sin(this.device.demoSampleRate * 6.283185307179586 * time + DemoDevice.getDemoPhase(this.device))) == 1.0) {
									// The high level is capped at 255 and the low branch below is
									// floored at 0, each after 0 or 1 count of noise is added.
									value = channel.getLevel() + gain * amplitude + offset;
									value = value + random.nextInt(2);
									if (value > 255.0) {
										value = 255.0;
									}
								} else {
									value = channel.getLevel() - gain * amplitude + offset;
									value = value + random.nextInt(2);
									if (value < 0.0) {
										value = 0.0;
									}
								}
								byteSamples[sampleIndex] = (byte)(int)value;
							}
							channel.fillSamplesFromBytes(byteSamples);
						}
					}
					// Measurements, math and FFT are recomputed while the lock is still held, so a
					// reader woken by notify sees samples and results from the same pass.
					this.device.getAutoMeasure().measureAll();
					this.device.getMath().compute();
					this.device.getFftSettings().computeFft();
					this.device.updateSampleRanges();
					this.device.getSamplesLock().notify();
				}
				// Autoset and the listener callback run after the samples lock is released.
				this.device.getAutosetController().step();
				this.device.notifySamplesReceived();
			}
			try {
				synchronized (this) {
					// Timed wait on the thread object itself, so a notify on this thread ends the
					// pause early.
					this.wait(100L);
				}
			}
			catch (InterruptedException interruptedException) {
				interruptedException.printStackTrace();
			}
		}
	}
}
