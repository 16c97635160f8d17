package com.garnovo.ht6000api;

final class ScopeSettings {
	int frameCount;
	int periodCount;
	int triggerSlope;
	int triggerLevel;
	long timestamp;
	int triggerSource;
	int timeBaseIndex;
	int channelMask;
	int offsetValue;
	int inputBufferSize;
	int outputBufferSize;
	int triggerPosition;

	/**
	 * Buffer sizes of 4096 and a 50 percent trigger position are the defaults until a caller changes them.
	 */
	ScopeSettings() {
		this.inputBufferSize = 4096;
		this.outputBufferSize = 4096;
		this.triggerPosition = 50;
	}
}
