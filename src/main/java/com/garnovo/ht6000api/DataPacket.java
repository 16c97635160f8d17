package com.garnovo.ht6000api;

/**
 * The device's 71-byte information block, its FPGA version and its driver version; the FPGA
 * version starts at 0.
 */
final class DataPacket {
	private float scale = 1.0f;
	public byte[] data = new byte[71];
	public int fpgaVersion;
	public String driverVersion;

	public DataPacket() {
		this.fpgaVersion = 0;
	}
}
