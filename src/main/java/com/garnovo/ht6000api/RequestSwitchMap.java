package com.garnovo.ht6000api;

/**
 * Maps a queued request code (Bootstrap) to DemoDevice's case; slot code - 1, zero means no case.
 */
final class RequestSwitchMap {
	static final int[] requestTypes = new int[5];

	static {
		requestTypes[Bootstrap.AUTOSET - 1] = 1;
	}
}
