/*
 * Builds the table step() indexes with state minus one: entries 1 to 3 hold 1, 2 and 3, entry 0
 * stays 0 and reaches step()'s default.
 */
package com.garnovo.ht6000api;

final class AutosetSwitchMap {
	static final int[] stateSwitchMap;

	static {
		AutosetPhase.values();
		stateSwitchMap = new int[4];
		try {
			int phase = AutosetPhase.SEARCH_SIGNAL;
			stateSwitchMap[1] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			int phase = AutosetPhase.SEARCH_RANGE;
			stateSwitchMap[2] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			int phase = AutosetPhase.FINALIZE;
			stateSwitchMap[3] = 3;
		} catch (NoSuchFieldError e) {
		}
	}
}
