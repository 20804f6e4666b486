/*
 * Classifies the top two bits of a name length byte; other values map to Unknown.
 */
package com.drabevan.app.mdns;

public enum DnsLabelType {

	Unknown(-1),
	Standard(0),
	Compressed(0xC0); 

	private final int mValue;

	DnsLabelType(int value) {
		mValue = value;
	}

	/**
	 * Compares against the masked bits, so only 0x00 and 0xC0 can match.
	 */
	public static DnsLabelType get(int value) {
		for (DnsLabelType type: values()) {
			if (type.mValue == value) {
				return type;
			}
		}
		return Unknown;
	}

	public int getValue() {
		return mValue;
	}
}
