/*
 * Converts channel data to and from three formats. The CSV format has #CLOCK, #SIZE, #PROBE and
 * #VOLTDIV headers followed by one volt value per row. The text format lists channel, clock, size
 * and units headers, then volts. The binary format is little-endian: an int sample count, shorts
 * for the volts-per-division and timebase ordinals, then one short per sample. exportCsv writes
 * any channel 0 to 3, but loadCsv always loads into channel 0, and loadBinary fills the reference
 * waveform rather than a live channel. Settings are stored as enum ordinals, so reordering
 * VoltsPerDivision, AttenuationFactor or TimeBase changes how existing files decode.
 */
package com.garnovo.ht6000api;

import android.annotation.SuppressLint;

import com.garnovo.ht6000api.format.TimeBaseTable;
import com.garnovo.ht6000api.format.TimeFormatter;
import com.garnovo.ht6000api.format.VoltsScale;
import com.garnovo.ht6000api.ht6000.AttenuationFactor;
import com.garnovo.ht6000api.ht6000.TimeBase;
import com.garnovo.ht6000api.ht6000.VoltsPerDivision;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

final class WaveformFileCodec {
	private GarnovoDevice device;

	WaveformFileCodec(GarnovoDevice garnovoDevice) {
		this.device = garnovoDevice;
	}

	public final void loadCsv(byte[] data) {
		if (data == null) {
			return;
		}
		Channel channel = this.device.getChannels()[0];
		// These levels are reset before the header is checked, so even a file that is then
		// rejected leaves channel 0 and the trigger at 128.
		channel.setLevel(128);
		this.device.getTrigger().setLevel(128);
		// Splits on LF or CRLF; the bytes are decoded with the platform default charset.
		String[] lines = new String(data).split("\r?\n");
		System.out.println("lines[0]=" + lines[0]);
		if (!lines[0].startsWith("#CLOCK")) {
			return;
		}
		String[] clockParts = lines[0].split("=");
		if (clockParts.length < 2) {
			return;
		}
		// The clock value is seconds per division; a value TimeBaseTable can't map gives null and
		// ends the load.
		TimeBase timeBase = TimeBaseTable.fromSeconds(Double.parseDouble(clockParts[1]));
		if (timeBase == null) {
			return;
		}
		StringBuilder stringBuilder = new StringBuilder("timeBase=");
		stringBuilder.append(timeBase);
		this.device.setTimeBase(timeBase);
		this.device.setPreviousTimeBase(timeBase);
		String[] sizeParts = lines[1].split("=");
		if (sizeParts.length < 2) {
			return;
		}
		int size = Integer.parseInt(sizeParts[1]);
		System.out.println("size=" + size);
		// The sample count must fit channel 0's buffer; a larger size ends the load after the
		// timebase has already been applied.
		if (size > channel.getSamples().length) {
			StringBuilder stringBuilder2 = new StringBuilder("loadCsvData: size can't greater than ");
			stringBuilder2.append(channel.getSamples().length);
			return;
		}
		String[] probeParts = lines[2].split("=");
		if (probeParts.length < 2) {
			return;
		}
		int probeIndex = Integer.parseInt(probeParts[1]);
		// #PROBE is an ordinal index into AttenuationFactor.values(), the same number exportCsv
		// writes.
		AttenuationFactor attenuationFactor = AttenuationFactor.values()[probeIndex];
		StringBuilder stringBuilder3 = new StringBuilder("af=");
		stringBuilder3.append(attenuationFactor);
		channel.setAttenuationFactor(attenuationFactor);
		channel.setSavedAttenuationFactor(attenuationFactor);
		String[] voltDivParts = lines[3].split("=");
		if (voltDivParts.length < 2) {
			return;
		}
		int voltDivIndex = Integer.parseInt(voltDivParts[1]);
		VoltsPerDivision voltsPerDivision = VoltsPerDivision.values()[voltDivIndex];
		StringBuilder stringBuilder4 = new StringBuilder("voltsPerDivision=");
		stringBuilder4.append(voltsPerDivision);
		channel.setVoltsPerDivision(voltsPerDivision);
		channel.setSavedVoltsPerDivision(voltsPerDivision);
		short[] samples = new short[size];
		// Data rows start after the four headers, and the file must hold at least #SIZE of them;
		// only the first comma field is read, matching exportCsv's value,0,0 rows. With full scale
		// F volts, a value v becomes round(v*31/F + 128), so v = F/31 gives 129 and 0 V gives 128.
		for (int i = 0; i < size; ++i) {
			String[] fields = lines[i + 4].split(",");
			if (fields.length <= 0) {
				return;
			}
			// Convert volts back to raw ADC units centred on 128
			samples[i] = (short)Math.round(Double.parseDouble(fields[0]) / (VoltsScale.getFullScale(voltsPerDivision, attenuationFactor) / 31.0) + 128.0);
		}
		// The samples are filled under the samples lock and one waiter is woken, as the
		// acquisition thread does.
		synchronized (this.device.getSamplesLock()) {
			channel.fillSamples(samples);
			this.device.getSamplesLock().notify();
		}
		// Afterwards only channel 0 is enabled, the device is stopped, and updateSettings is
		// called with the loaded state.
		for (Channel otherChannel : this.device.getChannels()) {
			otherChannel.setEnabled(false);
		}
		channel.setEnabled(true);
		this.device.setRunning(false);
		this.device.updateSettings();
	}

	/**
	 * Returns null when the device has no volts for the channel or the array is empty; otherwise
	 * it returns the CSV format that loadCsv reads.
	 */
	@SuppressLint(value={"DefaultLocale"})
	public final byte[] exportCsv(int channelIndex) {
		if (channelIndex < 0) {
			throw new IllegalArgumentException("channel index cannot be less than 0");
		}
		if (channelIndex > 3) {
			throw new IllegalArgumentException("channel index cannot be greater than 3");
		}
		VoltsPerDivision voltsPerDivision = this.device.getChannels()[channelIndex].getVoltsPerDivision();
		AttenuationFactor attenuationFactor = this.device.getChannels()[channelIndex].getAttenuationFactor();
		StringBuilder stringBuilder = new StringBuilder();
		float[] volts = this.device.getChannelVolts(channelIndex);
		if (volts == null) {
			return null;
		}
		if (volts.length <= 0) {
			return null;
		}
		// Uses Locale.ENGLISH and nine decimals so loadCsv's Double.parseDouble can read it back;
		// 1 ms/div is written as 0.001000000.
		stringBuilder.append(String.format(Locale.ENGLISH, "#CLOCK=%.9f\n", TimeBaseTable.getSeconds(this.device.getTimeBase())));
		stringBuilder.append(String.format("#SIZE=%d\n", volts.length));
		stringBuilder.append(String.format("#PROBE=%d\n", attenuationFactor.ordinal()));
		stringBuilder.append(String.format("#VOLTDIV=%d\n", voltsPerDivision.ordinal()));
		int length = volts.length;
		for (int i = 0; i < length; ++i) {
			// Each row is the volt value with six decimals, followed by two zero columns.
			stringBuilder.append(String.format(Locale.ENGLISH, "%f,0,0\n", volts[i]));
		}
		return stringBuilder.toString().getBytes();
	}

	/**
	 * Returns true only when the stored count fits the reference buffer. The volts-per-division
	 * and timebase are applied before that check, so a false result still changes them.
	 */
	public final boolean loadBinary(byte[] data) {
		boolean loaded;
		if (data == null) {
			return false;
		}
		if (this.device == null) {
			return false;
		}
		// A wrapped ByteBuffer starts big-endian, and order(LITTLE_ENDIAN) switches it to match
		// the layout exportBinary writes.
		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
		this.device.getRef().setLevel(128);
		// The first four bytes are the sample count; bytes 10 00 00 00 give 16.
		int size = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
		short voltDivIndex = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
		// The ordinal must be within VoltsPerDivision.values(), or the array index throws.
		VoltsPerDivision voltsPerDivision = VoltsPerDivision.values()[voltDivIndex];
		this.device.getRef().setVoltsPerDivision(voltsPerDivision);
		this.device.getRef().setSavedVoltsPerDivision(voltsPerDivision);
		short timeBaseIndex = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
		TimeBase timeBase = TimeBase.values()[timeBaseIndex];
		this.device.getRef().setSavedTimebase(timeBase);
		this.device.getRef().setCurrentTimebase(timeBase);
		short[] samples = this.device.getRef().getSamples();
		// Samples are written into the array getSamples returns, and setValidLength then marks how
		// many are valid.
		if (samples.length >= size) {
			for (int i = 0; i < size; ++i) {
				samples[i] = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
			}
			this.device.getRef().setValidLength(size);
			loaded = true;
		} else {
			loaded = false;
		}
		return loaded;
	}

	/**
	 * Writes a readable listing, with four decimals per volt value formatted in the default
	 * locale. loadCsv doesn't read this format, because its first line starts with #CHANNEL rather
	 * than #CLOCK.
	 */
	@SuppressLint(value={"DefaultLocale"})
	public final byte[] exportText(int channelIndex) {
		if (channelIndex < 0) {
			throw new IllegalArgumentException("channel index cannot be less than 0");
		}
		if (channelIndex > 3) {
			throw new IllegalArgumentException("channel index cannot be greater than 3");
		}
		this.device.getChannels()[channelIndex].getVoltsPerDivision();
		this.device.getChannels()[channelIndex].getAttenuationFactor();
		StringBuilder stringBuilder = new StringBuilder();
		float[] volts = this.device.getChannelVolts(channelIndex);
		if (volts == null) {
			return null;
		}
		if (volts.length <= 0) {
			return null;
		}
		// The index is written as is, so channel 0 appears as CH0.
		stringBuilder.append(String.format("#CHANNEL:CH%d\n", channelIndex));
		stringBuilder.append(String.format("#CLOCK=%s\n", TimeFormatter.formatTime(TimeBaseTable.getSeconds(this.device.getTimeBase()))));
		stringBuilder.append(String.format("#SIZE=%d\n", volts.length));
		stringBuilder.append("#UNITS:V\n");
		int length = volts.length;
		for (int i = 0; i < length; ++i) {
			stringBuilder.append(String.format("%.4f\n", volts[i]));
		}
		return stringBuilder.toString().getBytes();
	}

	/**
	 * Out-of-range indices return null here, whereas the text exporters throw.
	 */
	public final byte[] exportBinary(int channelIndex) {
		if (channelIndex < 0) {
			return null;
		}
		if (channelIndex > 3) {
			return null;
		}
		short[] samples = this.device.copyChannelSamples(channelIndex);
		VoltsPerDivision voltsPerDivision = this.device.getChannels()[channelIndex].getVoltsPerDivision();
		TimeBase timeBase = this.device.getTimeBase();
		int level = this.device.getChannels()[channelIndex].getLevel();
		// The 8-byte header is followed by 2 bytes per sample, so 4096 samples take 8200 bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocate(samples.length * 2 + 8);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN).putInt(samples.length);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN).putShort((short)voltsPerDivision.ordinal());
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN).putShort((short)timeBase.ordinal());
		for (short sample : samples) {
			// Each sample is stored relative to the channel level; sample 150 at level 128 is
			// written as 22.
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN).putShort((short)(sample - level));
		}
		return byteBuffer.array();
	}
}
