package com.garnovo.ht6000api;

import com.garnovo.ht6000api.format.TimeBaseTable;
import com.garnovo.ht6000api.ht6000.TimeBase;
import com.garnovo.ht6000api.ht6000.VoltsPerDivision;

/**
 * Multi-step autoset state machine driven by repeated step() calls; each call advances at most one
 * phase pass and pushes settings to the device.
 */
public final class AutosetController {
	private static final int VPP_UNIT = 31;
	private GarnovoDevice device;
	private int state;
	private boolean[] channelDone;
	private boolean[] channelMatched;
	private boolean[] signalSearched;
	private boolean[] signalFound;
	private boolean[] offsetAdjusted;
	private int[] levelOffsets;
	private int channelsWithSignal = 0;
	private TimeBase initialTimeBase = TimeBase.Tdiv2ms;
	private TimeBase fallbackTimeBase = TimeBase.Tdiv2us;

	/**
	 * With no channels the fields stay null, so any later call on this instance fails.
	 */
	AutosetController(GarnovoDevice device) {
		if (device.getChannels().length <= 0) {
			return;
		}
		this.device = device;
		state = AutosetPhase.IDLE;
		int number = device.getChannels().length;
		this.channelDone = new boolean[number];
		this.channelMatched = new boolean[number];
		this.signalSearched = new boolean[number];
		this.signalFound = new boolean[number];
		this.offsetAdjusted = new boolean[number];
		this.levelOffsets = new int[number];
	}

	/**
	 * Steps one volts-per-division entry down; at the smallest entry (Vdiv2mV) the channel is
	 * recorded as done without a match instead, since ordinal - 1 would go out of range.
	 */
	private void decreaseVoltsPerDivision(int i) {
		Channel channel = this.device.getChannels()[i];
		if (channel.getVoltsPerDivision() == VoltsPerDivision.Vdiv2mV) {
			recordRangeSearch(false, i, -1);
		} else {
			new StringBuilder("CH").append(i + 1).append("\u51cf\u5c0f1\u4e2a\u7535\u538b\u6321\u4f4d");
			int ordinal = channel.getVoltsPerDivision().ordinal();
			channel.setVoltsPerDivision(VoltsPerDivision.values()[ordinal - 1]);
		}
	}

	/**
	 * Resets per-run results, saves measure items before loading defaults, then starts every
	 * channel at 10 V/div with level and trigger at 127 so large signals are not clipped on the
	 * first look.
	 */
	private void prepareAutoset(TimeBase base) {
		int length = this.device.getChannels().length;
		for (int i = 0; i < length; i++) {
			this.channelDone[i] = false;
			this.channelMatched[i] = false;
			this.levelOffsets[i] = 0;
		}
		this.device.getAutoMeasure().saveItems();
		this.device.loadDefaultSettings();
		this.device.setFreqMeterEnabled(true);
		this.device.setCounterEnabled(false);
		for (int i2 = 0; i2 < this.device.getChannels().length; i2++) {
			this.device.getChannels()[i2].setVoltsPerDivision(VoltsPerDivision.Vdiv10V);
			this.device.getChannels()[i2].setLevel(127);
		}
		this.device.setTimeBase(base);
		this.device.getTrigger().setDelay(127);
		this.device.updateSettings();
	}

	private void recordSignalSearch(boolean found, int i) {
		StringBuilder sb = new StringBuilder("CH").append(i + 1).append("\u67e5\u627e\u5b8c\u6bd5");
		if (found) {
			sb.append("\u627e\u5230\u4e86\u4fe1\u53f7");
		} else {
			sb.append("\u6ca1\u6709\u627e\u5230\u4fe1\u53f7");
		}
		this.signalSearched[i] = true;
		this.signalFound[i] = found;
	}

	/**
	 * Marks the range search for channel i as finished; on a match the offset between measured
	 * center and channel level is kept for level placement later.
	 */
	private void recordRangeSearch(boolean z, int i, int i2) {
		StringBuilder sb = new StringBuilder("CH").append(i + 1).append("\u7535\u538b\u6321\u4f4d\u67e5\u627e\u5b8c\u6bd5");
		if (z) {
			sb.append("\u627e\u5230\u4e86\u5408\u9002\u7684");
		} else {
			sb.append("\u6ca1\u6709\u627e\u5230\u5408\u9002\u7684");
		}
		this.channelDone[i] = true;
		this.channelMatched[i] = z;
		if (z) {
			// Example: center 150 with level 127 stores an offset of 23.
			this.levelOffsets[i] = i2 - this.device.getChannels()[i].getLevel();
		}
	}

	/**
	 * Picks the first time base where the signal period spans 2 to 4 units of that base's seconds,
	 * or the next entry if it spans 4 to 5; with no hit in the first 35 entries it falls back to
	 * entry 15. A frequency of 0 gives period 0 and so the fallback.
	 */
	private static TimeBase timeBaseForFrequency(int i) {
		double d = 0.0;
		if (i != 0) {
			d = 1.0 / ((double) i);
		}
		int i2 = 0;
		while (true) {
			double value = d / TimeBaseTable.getSeconds(TimeBase.values()[i2]);
			if (value >= 2.0 && value < 4.0) {
				break;
			} else if (value >= 4.0 && value <= 5.0) {
				i2++;
				break;
			} else {
				i2++;
				if (i2 >= 35) {
					i2 = 15;
					break;
				}
			}
		}
		return TimeBase.values()[i2];
	}

	/**
	 * One range-search pass: channels without signal are closed out, the rest either accept the
	 * measured amplitude or step one division down.
	 */
	private void adjustChannels() {
		double d;
		double d2;
		int length = this.device.getChannels().length;
		for (int i = 0; i < length; i++) {
			if (!this.signalFound[i]) {
				this.channelDone[i] = true;
			}
			if (this.channelDone[i]) {
				new StringBuilder("CH").append(i + 1).append("\u627e\u5b8c\u4e86");
			} else {
				Channel channel = this.device.getChannels()[i];
				this.device.getAutoMeasure();
				AutoMeasure.updateMeasureChannel(channel, i, this.device.getTimePerSample());
				this.device.getAutoMeasure();
				int readPeriodCount = AutoMeasure.readPeriodCount(i);
				int measureVpp = this.device.getAutoMeasure().measureVpp(i);
				int measureCenter = this.device.getAutoMeasure().measureCenter(i);
				String.format("CH%d VPP=%d \u5468\u671f\u6570=%d @%s", i + 1, measureVpp, readPeriodCount, channel.getVoltsPerDivision());
				new StringBuilder("\u6709\u4fe1\u53f7\u7684\u901a\u9053\u4e2a\u6570\uff1a").append(this.channelsWithSignal);
				// Accepted peak-to-peak window, in multiples of VPP_UNIT, depends on how many channels share the screen
				switch (this.channelsWithSignal) {
					case 1:
						d = 2.3;
						d2 = 6.0;
						break;
					case 2:
						d = 2.0;
						d2 = 5.0;
						break;
					case 3:
						d = 1.5;
						d2 = 4.0;
						break;
					case 4:
						d = 1.4;
						d2 = 3.0;
						break;
					default:
						d = 2.0;
						d2 = 6.0;
						break;
				}
				// Adds the center's distance from the level so an off-center signal is judged by
				// how far it actually reaches on screen.
				if (this.offsetAdjusted[i]) {
					int abs = Math.abs(measureCenter - channel.getLevel());
					measureVpp += abs;
					new StringBuilder("\u504f\u79fb=").append(abs);
					channel.getLevel();
				}
				// A channel with no counted periods is never accepted, whatever its amplitude.
				if (measureVpp <= d * VPP_UNIT || measureVpp >= d2 * VPP_UNIT || readPeriodCount <= 0) {
					if (measureVpp < VPP_UNIT) {
						new StringBuilder("CH").append(i + 1).append("\u8bd5\u56fe\u51cf\u5c0f1\u4e2a\u7535\u538b\u6321\u4f4d");
					} else if (measureVpp == VPP_UNIT * 2) {
						continue;
					}
					decreaseVoltsPerDivision(i);
				} else {
					recordRangeSearch(true, i, measureCenter);
				}
			}
		}
		this.device.updateSettings();
		adjustTrigger();
	}

	/**
	 * Runs only once every channel has been searched; then counts channels with signal, which
	 * selects the amplitude window used in adjustChannels, and resets them to 10 V/div.
	 */
	private void finishSignalSearch() {
		int length = this.device.getChannels().length;
		boolean allSearched = true;
		for (int i = 0; i < length; i++) {
			if (!this.signalSearched[i]) {
				allSearched = false;
			}
		}
		if (allSearched) {
			VoltsPerDivision division = VoltsPerDivision.Vdiv10V;
			this.channelsWithSignal = 0;
			for (int i2 = 0; i2 < length; i2++) {
				if (this.signalFound[i2]) {
					new StringBuilder("CH").append(i2 + 1).append("\u6709\u4fe1\u53f7");
					this.device.getChannels()[i2].setVoltsPerDivision(division);
					this.channelsWithSignal++;
				} else {
					this.channelDone[i2] = true;
					new StringBuilder("CH").append(i2 + 1).append("\u6ca1\u6709\u4fe1\u53f7");
				}
			}
			this.state = AutosetPhase.SEARCH_RANGE;
		}
	}

	/**
	 * Once every channel is done, sets the trigger level from the first matched channel's level
	 * plus its offset and moves to FINALIZE, even when nothing matched.
	 */
	private void adjustTrigger() {
		boolean z = true;
		int length = this.device.getChannels().length;
		int i = 0;
		while (true) {
			if (i >= length) {
				break;
			} else if (!this.channelDone[i]) {
				z = false;
				break;
			} else {
				i++;
			}
		}
		if (z) {
			int firstMatchedChannel = firstMatchedChannel();
			if (firstMatchedChannel >= 0 && firstMatchedChannel < this.device.getChannels().length) {
				this.device.getChannels()[firstMatchedChannel].setEnabled(true);
				int level = this.device.getChannels()[firstMatchedChannel].getLevel() + this.levelOffsets[firstMatchedChannel];
				this.device.getTrigger().setDelay(level);
				this.device.updateSettings();
			}
			this.state = AutosetPhase.FINALIZE;
		}
	}

	/**
	 * With no match, retries once from the fallback time base; if that also fails, restores
	 * defaults and only enables found channels and triggers on the first one. Otherwise the
	 * trigger source must first be the first matched channel, which can take one extra step.
	 */
	private void advanceAutoset() {
		if (noChannelMatched() && this.device.getTimeBase() == this.initialTimeBase) {
			this.state = AutosetPhase.SEARCH_RANGE;
			prepareAutoset(this.fallbackTimeBase);
		} else if (noChannelMatched() && this.device.getTimeBase() == this.fallbackTimeBase) {
			this.device.loadDefaultSettings();
			this.device.updateSettings();
			this.state = AutosetPhase.IDLE;
			if (this.channelsWithSignal > 0) {
				// Fixed bound of 4 assumes four channels.
				for (int i = 0; i < 4; i++) {
					if (this.signalFound[i]) {
						this.device.getChannels()[i].setEnabled(true);
					} else {
						this.device.getChannels()[i].setEnabled(false);
					}
				}
				for (int i2 = 0; i2 < 4; i2++) {
					if (this.signalFound[i2]) {
						Channel channel = this.device.getChannels()[i2];
						this.device.getTrigger().setHoldoff(i2);
						this.device.getTrigger().setDelay((channel.getMaxValue() + channel.getMinValue()) / 2);
						TimeBase base = timeBaseForFrequency(getFrequencyIndex());
						this.device.setTimeBase(base);
						break;
					}
				}
			}
			this.device.notifyAutosetEnded();
		} else {
			boolean z = this.device.getTrigger().getHoldoff() == firstMatchedChannel();
			if (z) {
				int frequencyIndex = getFrequencyIndex();
				TimeBase base2 = timeBaseForFrequency(frequencyIndex);
				new StringBuilder("\u9891\u7387").append(frequencyIndex).append("\u5bf9\u5e94\u7684\u65f6\u57fa\u4e3a\uff1a").append(base2.name());
				new StringBuilder("\u901a\u9053\u662f\u5426\u89e6\u53d1\uff1a").append(this.device.isFetching());
				this.device.setTimeBase(base2);
				disableUnusedChannels();
				setChannelLevels();
				setSamplesOffsets();
				this.device.getAutoMeasure().restoreItems();
				this.device.setFreqMeterEnabled(false);
				this.device.setCounterEnabled(false);
				this.device.updateSettings();
				this.state = AutosetPhase.IDLE;
				this.device.notifyAutosetEnded();
				return;
			}
			int firstMatchedChannel = firstMatchedChannel();
			this.device.getTrigger().setHoldoff(firstMatchedChannel);
			this.device.updateSettings();
		}
	}

	/**
	 * Yields -1 for devices other than Ht6000Device, which timeBaseForFrequency treats as a real
	 * frequency.
	 */
	private int getFrequencyIndex() {
		if (this.device instanceof Ht6000Device) {
			return ((Ht6000Device) this.device).initDefaults();
		}
		return -1;
	}

	private boolean noChannelMatched() {
		for (boolean z : this.channelMatched) {
			if (z) {
				return false;
			}
		}
		return true;
	}

	private int firstMatchedChannel() {
		for (int i = 0; i < this.channelMatched.length; i++) {
			if (this.channelMatched[i]) {
				return i;
			}
		}
		return -1;
	}

	private void disableUnusedChannels() {
		int i;
		for (int i2 = 0; i2 < this.signalFound.length; i2 = i) {
			this.device.getChannels()[i2].setEnabled(this.signalFound[i2]);
			StringBuilder sb = new StringBuilder("\u5173\u95ed\u901a\u9053,CH");
			i = i2 + 1;
			sb.append(i).append("=");
			sb.append(this.signalFound[i2] ? "\u6253\u5f00" : "\u5173\u95ed");
			if (!this.channelMatched[i2]) {
				this.device.getChannels()[i2].setVoltsPerDivision(VoltsPerDivision.Vdiv200mV);
			}
		}
	}

	/**
	 * Spreads matched channels across the 0..255 level range by how many channels had signal,
	 * subtracting each stored offset so the signal center lands on the target line, and clamping
	 * at 0.
	 */
	private void setChannelLevels() {
		int i2 = 0;
		for (int i3 = 0; i3 < this.device.getChannels().length; i3++) {
			if (this.signalFound[i3]) {
				i2++;
			}
		}
		if (1 == i2) {
			for (int i4 = 0; i4 < this.channelMatched.length; i4++) {
				if (this.channelMatched[i4]) {
					int i5 = 128 - this.levelOffsets[i4];
					this.device.getChannels()[i4].setLevel(i5);
				}
			}
		} else if (2 == i2) {
			boolean z = true;
			for (int i6 = 0; i6 < this.channelMatched.length; i6++) {
				if (this.channelMatched[i6] && z) {
					int i7 = 192 - this.levelOffsets[i6];
					// Lowers the top trace by 3 when half its span would pass 255.
					if (((this.device.getChannels()[i6].getMaxValue() - this.device.getChannels()[i6].getMinValue()) / 2) + i7 > 255) {
						i7 -= 3;
					}
					this.device.getChannels()[i6].setLevel(i7);
					z = false;
				} else if (this.channelMatched[i6] && !z) {
					int i8 = 64 - this.levelOffsets[i6];
					if (i8 < 0) {
						i8 = 0;
					}
					this.device.getChannels()[i6].setLevel(i8);
					break;
				}
			}
		} else if (3 == i2) {
			boolean z2 = true;
			boolean z3 = false;
			boolean z4 = false;
			for (int i9 = 0; i9 < this.channelMatched.length; i9++) {
				if (this.channelMatched[i9] && z2) {
					int i10 = 207 - this.levelOffsets[i9];
					if (i10 < 0) {
						i10 = 0;
					}
					this.device.getChannels()[i9].setLevel(i10);
					z2 = false;
					z3 = true;
				} else if (this.channelMatched[i9] && z3) {
					int i11 = 128 - this.levelOffsets[i9];
					if (i11 < 0) {
						i11 = 0;
					}
					this.device.getChannels()[i9].setLevel(i11);
					z3 = false;
					z4 = true;
				} else if (this.channelMatched[i9] && z4) {
					int i12 = 49 - this.levelOffsets[i9];
					if (i12 < 0) {
						i12 = 0;
					}
					this.device.getChannels()[i9].setLevel(i12);
					break;
				}
			}
		} else if (4 == i2) {
			int i13 = 224 - this.levelOffsets[0];
			int halfRange = (this.device.getChannels()[0].getMaxValue() - this.device.getChannels()[0].getMinValue()) / 2;
			int i14 = i13 + halfRange;
			// Example: target 224 with half span 40 reaches 264, so the level drops by 9 to 215.
			if (i14 > 255) {
				i13 -= i14 - 255;
			}
			if (i13 < 0) {
				i13 = 0;
			}
			this.device.getChannels()[0].setLevel(i13);
			int i15 = 160 - this.levelOffsets[1];
			if (i15 < 0) {
				i15 = 0;
			}
			this.device.getChannels()[1].setLevel(i15);
			int i16 = 96 - this.levelOffsets[2];
			if (i16 < 0) {
				i16 = 0;
			}
			this.device.getChannels()[2].setLevel(i16);
			int i17 = 32 - this.levelOffsets[3];
			if (i17 < 0) {
				i17 = 0;
			}
			this.device.getChannels()[3].setLevel(i17);
		}
		int firstMatchedChannel = firstMatchedChannel();
		if (firstMatchedChannel < 0) {
			return;
		}
		int level = this.device.getChannels()[firstMatchedChannel].getLevel() + this.levelOffsets[firstMatchedChannel];
		this.device.getTrigger().setDelay(level);
	}

	private void setSamplesOffsets() {
		for (int i = 0; i < this.channelMatched.length; i++) {
			if (!this.channelMatched[i]) {
				int i2 = 128 - this.levelOffsets[i];
				this.device.getChannels()[i].setSamples((short) i2);
			}
		}
	}

	/**
	 * Arrays are indexed to 4, so this needs at least four channels.
	 */
	public final void start() {
		this.state = AutosetPhase.SEARCH_SIGNAL;
		for (int i = 0; i < 4; i++) {
			this.signalSearched[i] = false;
			this.offsetAdjusted[i] = false;
		}
		prepareAutoset(this.initialTimeBase);
	}

	/**
	 * Does nothing while idle; the phase is mapped through AutosetSwitchMap before dispatch.
	 */
	final void step() {
		if (this.state == AutosetPhase.IDLE) {
			return;
		}
		switch (AutosetSwitchMap.stateSwitchMap[this.state - 1]) {
			case 1:
				int length = this.device.getChannels().length;
				for (int i = 0; i < length; i++) {
					if (this.signalSearched[i]) {
						new StringBuilder("CH").append(i + 1).append("\u627e\u5b8c\u4e86");
					} else {
						Channel channel = this.device.getChannels()[i];
						this.device.getAutoMeasure();
						AutoMeasure.updateMeasureChannel(channel, i, this.device.getTimePerSample());
						this.device.getAutoMeasure();
						int readPeriodCount = AutoMeasure.readPeriodCount(i);
						int measureVpp = this.device.getAutoMeasure().measureVpp(i);
						int measureCenter = this.device.getAutoMeasure().measureCenter(i);
						String.format("CH%d VPP=%d \u5468\u671f\u6570=%d @%s", i + 1, measureVpp, readPeriodCount, channel.getVoltsPerDivision());
						int abs = Math.abs(channel.getMaxValue() - channel.getLevel());
						int abs2 = Math.abs(channel.getMinValue() - channel.getLevel());
						int level = measureCenter - this.device.getChannels()[i].getLevel();
						// A signal whose max or min sits more than VPP_UNIT from the level counts
						// as found even when its peak-to-peak is small, and its offset is then
						// included in later amplitude checks.
						if ((abs > VPP_UNIT || abs2 > VPP_UNIT) && measureVpp != 0) {
							this.offsetAdjusted[i] = true;
						}
						if (measureVpp > VPP_UNIT) {
							new StringBuilder("CH").append(i + 1).append("\u6709\u4fe1\u53f7");
							recordSignalSearch(true, i);
						} else if ((abs > VPP_UNIT || abs2 > VPP_UNIT) && measureVpp != 0) {
							new StringBuilder("CH").append(i + 1).append("\u6709\u4fe1\u53f7,\u901a\u8fc7 Max \u6216 Min \u627e\u5230\u7684,offset=").append(level);
							recordSignalSearch(true, i);
							this.offsetAdjusted[i] = true;
						} else {
							Channel channel2 = this.device.getChannels()[i];
							if (channel2.getVoltsPerDivision() == VoltsPerDivision.Vdiv2mV) {
								recordSignalSearch(false, i);
							} else {
								new StringBuilder("CH").append(i + 1).append("\u51cf\u5c0f1\u4e2a\u7535\u538b\u6321\u4f4d");
								int ordinal = channel2.getVoltsPerDivision().ordinal();
								channel2.setVoltsPerDivision(VoltsPerDivision.values()[ordinal - 1]);
							}
						}
					}
				}
				this.device.updateSettings();
				finishSignalSearch();
				return;
			case 2:
				adjustChannels();
				return;
			case 3:
				advanceAutoset();
				return;
			default:
				return;
		}
	}

	final boolean isRunning() {
		return this.state != AutosetPhase.IDLE;
	}

	/**
	 * Cancelling restores default settings and still reports the end of autoset.
	 */
	final void stop() {
		if (this.state != AutosetPhase.IDLE) {
			this.state = AutosetPhase.IDLE;
			this.device.loadDefaultSettings();
			this.device.updateSettings();
			this.device.notifyAutosetEnded();
		}
	}
}
