/*
 * Plain holder of four-slot per-channel arrays plus two integer settings.
 */
package com.garnovo.ht6000api;

final class ChannelSettings2 {
    int rollCount;
    int levelIndex;
    boolean[] enabled = new boolean[4];
    int[] voltsIndex = new int[4];
    int[] couplingIndex = new int[4];
    boolean[] flags = new boolean[4];
}
