/*
 * Runs an automatic scope setup as a state machine that the owner drives by calling start() and
 * then step() repeatedly. The signal search lowers each channel's volts per division from 10 V
 * until a trace shows or Vdiv2mV is reached. The range search then narrows it until the
 * peak-to-peak value fits a window set by how many channels carry signal, and records each matched
 * channel's centre offset. The finalize phase retries at a fallback time base, gives up with
 * defaults, or sets the trigger and then picks the time base from frequency and spaces the traces.
 */
package com.garnovo.ht6000api;

import com.garnovo.ht6000api.format.TimeBaseTable;
import com.garnovo.ht6000api.ht6000.TimeBase;
import com.garnovo.ht6000api.ht6000.VoltsPerDivision;

public final class AutosetController {
	/**
	 * Unit for the peak-to-peak and distance thresholds, in the units AutoMeasure returns; the
	 * range windows are multiples of it.
	 */
	private static final int VPP_UNIT = 31;
	private GarnovoDevice device;
	/**
	 * Holds an AutosetPhase value; step() does nothing while it is IDLE.
	 */
	private int state;
	/**
	 * Set once a channel's range search ends, with or without a match; channels without signal are
	 * set at once so they never hold up the finalize phase.
	 */
	private boolean[] channelDone;
	/**
	 * True when a fitting volts per division was found; the lowest true index becomes the trigger
	 * source.
	 */
	private boolean[] channelMatched;
	/**
	 * signalSearched marks channels whose signal search has ended and signalFound holds the
	 * result; start() clears only signalSearched, so signalFound keeps its old value until the
	 * search overwrites it.
	 */
	private boolean[] signalSearched;
	private boolean[] signalFound;
	/**
	 * Set when a trace sat far from its level, so the range search adds that distance to its
	 * peak-to-peak reading.
	 */
	private boolean[] offsetAdjusted;
	/**
	 * Measured centre minus channel level for matched channels, zero for the rest.
	 */
	private int[] levelOffsets;
	private int channelsWithSignal = 0;
	/**
	 * If no channel matches at this time base, the range search runs once more at
	 * fallbackTimeBase.
	 */
	private TimeBase initialTimeBase = TimeBase.Tdiv2ms;
	private TimeBase fallbackTimeBase = TimeBase.Tdiv2us;

	AutosetController(GarnovoDevice device) {
		// With no channels the constructor returns before assigning anything, leaving the device
		// and every array unset.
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
	 * Moves to the VoltsPerDivision constant declared just before the current one; at Vdiv2mV the
	 * range search ends for this channel without a match.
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
	 * Resets range results and loads a known start: every channel at 10 V per division and level
	 * 127, trigger level 127, the given time base. Signal-search flags are kept, so a retry at the
	 * fallback time base reuses the channels already found.
	 */
	private void prepareAutoset(TimeBase base) {
		int length = this.device.getChannels().length;
		for (int i = 0; i < length; i++) {
			this.channelDone[i] = false;
			this.channelMatched[i] = false;
			this.levelOffsets[i] = 0;
		}
		// Items are saved before defaults load; advanceAutoset restores them when the autoset
		// completes.
		this.device.getAutoMeasure().saveItems();
		this.device.loadDefaultSettings();
		this.device.setFreqMeterEnabled(true);
		this.device.setCounterEnabled(false);
		for (int i = 0; i < this.device.getChannels().length; i++) {
			this.device.getChannels()[i].setVoltsPerDivision(VoltsPerDivision.Vdiv10V);
			this.device.getChannels()[i].setLevel(127);
		}
		this.device.setTimeBase(base);
		this.device.getTrigger().setLevel(127);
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
	 * On a match the offset is centre minus current level, e.g. centre 140 at level 127 gives 13;
	 * otherwise the centre argument is ignored.
	 */
	private void recordRangeSearch(boolean matched, int i, int center) {
		StringBuilder sb = new StringBuilder("CH").append(i + 1).append("\u7535\u538b\u6321\u4f4d\u67e5\u627e\u5b8c\u6bd5");
		if (matched) {
			sb.append("\u627e\u5230\u4e86\u5408\u9002\u7684");
		} else {
			sb.append("\u6ca1\u6709\u627e\u5230\u5408\u9002\u7684");
		}
		this.channelDone[i] = true;
		this.channelMatched[i] = matched;
		if (matched) {
			this.levelOffsets[i] = center - this.device.getChannels()[i].getLevel();
		}
	}

	/**
	 * Scans from index 0 for the first time base where the period divided by its seconds value
	 * lies in [2, 4), or takes the next one when it lies in [4, 5]. With no hit before index 35 it
	 * uses index 15. Frequency 0 gives period 0 and frequency -1 a negative period, so both end at
	 * index 15.
	 */
	private static TimeBase timeBaseForFrequency(int frequency) {
		double period = 0.0;
		if (frequency != 0) {
			period = 1.0 / frequency;
		}
		int index = 0;
		while (true) {
			double value = period / TimeBaseTable.getSeconds(TimeBase.values()[index]);
			if (value >= 2.0 && value < 4.0) {
				break;
			} else if (value >= 4.0 && value <= 5.0) {
				index++;
				break;
			} else {
				index++;
				if (index >= 35) {
					index = 15;
					break;
				}
			}
		}
		return TimeBase.values()[index];
	}

	/**
	 * Measures each channel with signal not yet done, then accepts it or moves it to a finer volts
	 * per division; adjustTrigger then checks whether all are done.
	 */
	private void adjustChannels() {
		double minVppUnits;
		double maxVppUnits;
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
						minVppUnits = 2.3;
						maxVppUnits = 6.0;
						break;
					case 2:
						minVppUnits = 2.0;
						maxVppUnits = 5.0;
						break;
					case 3:
						minVppUnits = 1.5;
						maxVppUnits = 4.0;
						break;
					case 4:
						minVppUnits = 1.4;
						maxVppUnits = 3.0;
						break;
					default:
						minVppUnits = 2.0;
						maxVppUnits = 6.0;
						break;
				}
				// Example: VPP 80 with centre 150 and level 127 counts as 103.
				if (this.offsetAdjusted[i]) {
					int offset = Math.abs(measureCenter - channel.getLevel());
					measureVpp += offset;
					new StringBuilder("\u504f\u79fb=").append(offset);
					channel.getLevel();
				}
				// Limits are exclusive: with two channels a reading must lie strictly between 62
				// and 155, and a channel with no complete period is rejected whatever its size.
				if (measureVpp <= minVppUnits * VPP_UNIT || measureVpp >= maxVppUnits * VPP_UNIT || readPeriodCount <= 0) {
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
	 * Moves to the range search only when every channel has ended its signal search; channels with
	 * signal restart from 10 V per division.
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
			for (int i = 0; i < length; i++) {
				if (this.signalFound[i]) {
					new StringBuilder("CH").append(i + 1).append("\u6709\u4fe1\u53f7");
					this.device.getChannels()[i].setVoltsPerDivision(division);
					this.channelsWithSignal++;
				} else {
					this.channelDone[i] = true;
					new StringBuilder("CH").append(i + 1).append("\u6ca1\u6709\u4fe1\u53f7");
				}
			}
			this.state = AutosetPhase.SEARCH_RANGE;
		}
	}

	/**
	 * Once every channel is done, enables the first matched channel, sets the trigger level to its
	 * measured centre and enters FINALIZE, even when nothing matched.
	 */
	private void adjustTrigger() {
		boolean allDone = true;
		int length = this.device.getChannels().length;
		int i = 0;
		while (true) {
			if (i >= length) {
				break;
			} else if (!this.channelDone[i]) {
				allDone = false;
				break;
			} else {
				i++;
			}
		}
		if (allDone) {
			int firstMatchedChannel = firstMatchedChannel();
			if (firstMatchedChannel >= 0 && firstMatchedChannel < this.device.getChannels().length) {
				this.device.getChannels()[firstMatchedChannel].setEnabled(true);
				int level = this.device.getChannels()[firstMatchedChannel].getLevel() + this.levelOffsets[firstMatchedChannel];
				this.device.getTrigger().setLevel(level);
				this.device.updateSettings();
			}
			this.state = AutosetPhase.FINALIZE;
		}
	}

	/**
	 * Completion takes two steps when the trigger source must first be switched; the state stays
	 * FINALIZE between them.
	 */
	private void advanceAutoset() {
		// No match at the first time base: repeat the range search at the fallback.
		if (noChannelMatched() && this.device.getTimeBase() == this.initialTimeBase) {
			this.state = AutosetPhase.SEARCH_RANGE;
			prepareAutoset(this.fallbackTimeBase);
		} else if (noChannelMatched() && this.device.getTimeBase() == this.fallbackTimeBase) {
			this.device.loadDefaultSettings();
			this.device.updateSettings();
			this.state = AutosetPhase.IDLE;
			if (this.channelsWithSignal > 0) {
				for (int i = 0; i < 4; i++) {
					if (this.signalFound[i]) {
						this.device.getChannels()[i].setEnabled(true);
					} else {
						this.device.getChannels()[i].setEnabled(false);
					}
				}
				for (int i = 0; i < 4; i++) {
					if (this.signalFound[i]) {
						Channel channel = this.device.getChannels()[i];
						this.device.getTrigger().setSource(i);
						this.device.getTrigger().setLevel((channel.getMaxValue() + channel.getMinValue()) / 2);
						this.device.setTimeBase(timeBaseForFrequency(getFrequency()));
						break;
					}
				}
			}
			this.device.notifyAutosetEnded();
		} else {
			// Completes only when the trigger already follows the first matched channel; otherwise
			// the source is switched below and the next step lands here.
			boolean triggerOnFirstMatch = this.device.getTrigger().getSource() == firstMatchedChannel();
			if (triggerOnFirstMatch) {
				int frequency = getFrequency();
				TimeBase base = timeBaseForFrequency(frequency);
				new StringBuilder("\u9891\u7387").append(frequency).append("\u5bf9\u5e94\u7684\u65f6\u57fa\u4e3a\uff1a").append(base.name());
				new StringBuilder("\u901a\u9053\u662f\u5426\u89e6\u53d1\uff1a").append(this.device.isFetching());
				this.device.setTimeBase(base);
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
			this.device.getTrigger().setSource(firstMatchedChannel());
			this.device.updateSettings();
		}
	}

	/**
	 * Any device other than Ht6000Device yields -1, which timeBaseForFrequency maps to index 15.
	 */
	private int getFrequency() {
		if (this.device instanceof Ht6000Device) {
			return ((Ht6000Device) this.device).measureFrequency();
		}
		return -1;
	}

	private boolean noChannelMatched() {
		for (boolean matched : this.channelMatched) {
			if (matched) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns -1 when no channel matched.
	 */
	private int firstMatchedChannel() {
		for (int i = 0; i < this.channelMatched.length; i++) {
			if (this.channelMatched[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Enables exactly the channels where a signal was found and puts every unmatched channel at
	 * 200 mV per division.
	 */
	private void disableUnusedChannels() {
		int channelNumber;
		for (int i = 0; i < this.signalFound.length; i = channelNumber) {
			this.device.getChannels()[i].setEnabled(this.signalFound[i]);
			StringBuilder sb = new StringBuilder("\u5173\u95ed\u901a\u9053,CH");
			channelNumber = i + 1;
			sb.append(channelNumber).append("=");
			sb.append(this.signalFound[i] ? "\u6253\u5f00" : "\u5173\u95ed");
			if (!this.channelMatched[i]) {
				this.device.getChannels()[i].setVoltsPerDivision(VoltsPerDivision.Vdiv200mV);
			}
		}
	}

	/**
	 * Places matched traces in the 0 to 255 level range by the count of channels with signal.
	 * Subtracting a channel's offset from a target puts its centre there, since centre is level
	 * plus offset, e.g. offset 13 and target 128 give level 115.
	 */
	private void setChannelLevels() {
		int signalCount = 0;
		for (int i = 0; i < this.device.getChannels().length; i++) {
			if (this.signalFound[i]) {
				signalCount++;
			}
		}
		if (1 == signalCount) {
			for (int i = 0; i < this.channelMatched.length; i++) {
				if (this.channelMatched[i]) {
					this.device.getChannels()[i].setLevel(128 - this.levelOffsets[i]);
				}
			}
		} else if (2 == signalCount) {
			boolean nextIsFirst = true;
			for (int i = 0; i < this.channelMatched.length; i++) {
				if (this.channelMatched[i] && nextIsFirst) {
					int upperLevel = 192 - this.levelOffsets[i];
					// When half the trace span plus the upper level passes 255, the level drops by
					// 3.
					if (((this.device.getChannels()[i].getMaxValue() - this.device.getChannels()[i].getMinValue()) / 2) + upperLevel > 255) {
						upperLevel -= 3;
					}
					this.device.getChannels()[i].setLevel(upperLevel);
					nextIsFirst = false;
				} else if (this.channelMatched[i] && !nextIsFirst) {
					int lowerLevel = 64 - this.levelOffsets[i];
					if (lowerLevel < 0) {
						lowerLevel = 0;
					}
					this.device.getChannels()[i].setLevel(lowerLevel);
					break;
				}
			}
		} else if (3 == signalCount) {
			boolean nextIsFirst = true;
			boolean nextIsSecond = false;
			boolean nextIsThird = false;
			for (int i = 0; i < this.channelMatched.length; i++) {
				if (this.channelMatched[i] && nextIsFirst) {
					int upperLevel = 207 - this.levelOffsets[i];
					if (upperLevel < 0) {
						upperLevel = 0;
					}
					this.device.getChannels()[i].setLevel(upperLevel);
					nextIsFirst = false;
					nextIsSecond = true;
				} else if (this.channelMatched[i] && nextIsSecond) {
					int middleLevel = 128 - this.levelOffsets[i];
					if (middleLevel < 0) {
						middleLevel = 0;
					}
					this.device.getChannels()[i].setLevel(middleLevel);
					nextIsSecond = false;
					nextIsThird = true;
				} else if (this.channelMatched[i] && nextIsThird) {
					int lowerLevel = 49 - this.levelOffsets[i];
					if (lowerLevel < 0) {
						lowerLevel = 0;
					}
					this.device.getChannels()[i].setLevel(lowerLevel);
					break;
				}
			}
		} else if (4 == signalCount) {
			// Four channels use fixed indices 0 to 3 with targets 224, 160, 96 and 32.
			int ch1Level = 224 - this.levelOffsets[0];
			int halfRange = (this.device.getChannels()[0].getMaxValue() - this.device.getChannels()[0].getMinValue()) / 2;
			int traceTop = ch1Level + halfRange;
			// Example: level 224 with span 80 gives top 264, so the level falls to 215.
			if (traceTop > 255) {
				ch1Level -= traceTop - 255;
			}
			if (ch1Level < 0) {
				ch1Level = 0;
			}
			this.device.getChannels()[0].setLevel(ch1Level);
			int ch2Level = 160 - this.levelOffsets[1];
			if (ch2Level < 0) {
				ch2Level = 0;
			}
			this.device.getChannels()[1].setLevel(ch2Level);
			int ch3Level = 96 - this.levelOffsets[2];
			if (ch3Level < 0) {
				ch3Level = 0;
			}
			this.device.getChannels()[2].setLevel(ch3Level);
			int ch4Level = 32 - this.levelOffsets[3];
			if (ch4Level < 0) {
				ch4Level = 0;
			}
			this.device.getChannels()[3].setLevel(ch4Level);
		}
		int firstMatchedChannel = firstMatchedChannel();
		if (firstMatchedChannel < 0) {
			return;
		}
		int level = this.device.getChannels()[firstMatchedChannel].getLevel() + this.levelOffsets[firstMatchedChannel];
		this.device.getTrigger().setLevel(level);
	}

	/**
	 * Offsets are stored only on a match and reset in prepareAutoset, so each unmatched channel
	 * gets 128.
	 */
	private void setSamplesOffsets() {
		for (int i = 0; i < this.channelMatched.length; i++) {
			if (!this.channelMatched[i]) {
				this.device.getChannels()[i].setSamples((short) (128 - this.levelOffsets[i]));
			}
		}
	}

	/**
	 * Clears the first four signal-search and offset flags, then loads the start state at the
	 * initial time base.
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
	 * The phase is picked through AutosetSwitchMap using state minus one.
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
						// Distances of max and min from the level catch a trace far from its level
						// whose peak-to-peak reading is small.
						int maxDistance = Math.abs(channel.getMaxValue() - channel.getLevel());
						int minDistance = Math.abs(channel.getMinValue() - channel.getLevel());
						int offset = measureCenter - this.device.getChannels()[i].getLevel();
						if ((maxDistance > VPP_UNIT || minDistance > VPP_UNIT) && measureVpp != 0) {
							this.offsetAdjusted[i] = true;
						}
						// Signal is found when VPP exceeds VPP_UNIT or either distance does with
						// nonzero VPP; otherwise the next step retries one setting finer, until
						// Vdiv2mV ends the search.
						if (measureVpp > VPP_UNIT) {
							new StringBuilder("CH").append(i + 1).append("\u6709\u4fe1\u53f7");
							recordSignalSearch(true, i);
						} else if ((maxDistance > VPP_UNIT || minDistance > VPP_UNIT) && measureVpp != 0) {
							new StringBuilder("CH").append(i + 1).append("\u6709\u4fe1\u53f7,\u901a\u8fc7 Max \u6216 Min \u627e\u5230\u7684,offset=").append(offset);
							recordSignalSearch(true, i);
							this.offsetAdjusted[i] = true;
						} else {
							if (channel.getVoltsPerDivision() == VoltsPerDivision.Vdiv2mV) {
								recordSignalSearch(false, i);
							} else {
								new StringBuilder("CH").append(i + 1).append("\u51cf\u5c0f1\u4e2a\u7535\u538b\u6321\u4f4d");
								int ordinal = channel.getVoltsPerDivision().ordinal();
								channel.setVoltsPerDivision(VoltsPerDivision.values()[ordinal - 1]);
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
	 * Does nothing when idle; otherwise restores defaults and reports the end.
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
