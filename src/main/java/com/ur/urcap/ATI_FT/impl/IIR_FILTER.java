/*
 * Lists the filter choices, each pairing an integer code with the label text shown for it;
 * toString returns that label, so a constant renders as its text wherever it is shown as a string.
 */
package com.ur.urcap.ATI_FT.impl;

public enum IIR_FILTER {
	NO_FILTER			(0x00, "None"),
	CUTOFF_3000_HZ		(0x0c, "3000 Hz"),
	CUTOFF_2500_HZ		(0x0b, "2500 Hz"),
	CUTOFF_2000_HZ		(0x0a, "2000 Hz"),
	CUTOFF_1500_HZ		(0x09, "1500 Hz"),
	CUTOFF_837_9_HZ		(0x01, "837.9 Hz"),
	CUTOFF_326_2_HZ		(0x02, "326.2 Hz"),
	CUTOFF_151_9_HZ		(0x03, "151.9 Hz"),
	CUTOFF_72_8_HZ		(0x04, "72.8 Hz"),
	CUTOFF_35_7_HZ		(0x05, "35.7 Hz"),
	CUTOFF_18_2_HZ		(0x06, "18.2 Hz"),
	CUTOFF_8_4_HZ		(0x07, "8.4 Hz"),
	CUTOFF_4_9_HZ		(0x08, "4.9 Hz");

	/**
	 * Codes do not follow declaration order, so ordinal() and idx() differ for every constant but
	 * NO_FILTER.
	 */
	private final int idx; // index
	private String value;

	IIR_FILTER(int idx, String value) {
		this.idx = idx;
		this.value = value;
	}

	public int idx() {
		return idx;
	}

	public String value() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
