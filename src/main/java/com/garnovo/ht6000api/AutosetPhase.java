package com.garnovo.ht6000api;

/**
 * Phases of AutosetController; 1-based, as AutosetSwitchMap reads them.
 */
final class AutosetPhase {
	static final int IDLE = 1;
	static final int SEARCH_SIGNAL = 2;
	static final int SEARCH_RANGE = 3;
	static final int FINALIZE = 4;

	static int[] values() {
		return new int[]{IDLE, SEARCH_SIGNAL, SEARCH_RANGE, FINALIZE};
	}
}
