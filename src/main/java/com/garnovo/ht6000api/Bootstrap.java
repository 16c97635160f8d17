package com.garnovo.ht6000api;

/**
 * Request codes queued for the acquisition thread; they match its switch.
 */
final class Bootstrap {
	static final int SETTINGS_UPDATE = 1;
	static final int AUTOSET = 2;
	static final int SELF_CALIBRATION = 3;
	static final int CHANNEL_OFFSET = 4;
	static final int COUNTER = 5;
}
