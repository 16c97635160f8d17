package com.garnovo.ht6000api;

final class ScopeSettings {
	int frameCount;
	int periodCount;
	int maxLevel;
	int minLevel;
	long timestamp;
	int timeBaseIndex;
	int channelIndex;
	int triggerLevel;
	int offsetValue;
	int inputBufferSize;
	int outputBufferSize;
	int pollIntervalMs;

	/**
	 * Buffer sizes of 4096 and a 50 ms poll interval are the defaults until a caller changes them.
	 */
	ScopeSettings() {
		this.inputBufferSize = 4096;
		this.outputBufferSize = 4096;
		this.pollIntervalMs = 50;
	}
}
