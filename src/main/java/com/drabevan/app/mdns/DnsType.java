/*
 * Maps DNS record type codes to constants; unrecognised codes become Unknown.
 */
package com.drabevan.app.mdns;

public enum DnsType {

	Unknown(-1),
	NSEC(47),
	ANY(255),

	A(1),
	AAAA(28),
	PTR(12),
	SRV(33),
	TXT(16); 

	private final int mValue;

	DnsType(int value) {
		mValue = value;
	}

	/**
	 * Does a linear search over the constants; any code not listed, such as 5, returns Unknown
	 * (-1).
	 */
	public static DnsType get(int value) {
		for (DnsType type: values()) {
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
