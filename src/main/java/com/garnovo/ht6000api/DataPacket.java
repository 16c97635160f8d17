package com.garnovo.ht6000api;

/**
 * Mutable holder with a fixed 71-byte buffer; count starts at 0.
 */
final class DataPacket {
	private float scale = 1.0f;
	public byte[] data = new byte[71];
	public int count;
	public String name;

	public DataPacket() {
		this.count = 0;
	}
}
